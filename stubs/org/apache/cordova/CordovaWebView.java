// Stand-in for Cordova 2.x's CordovaWebView: a WebView with a small bridge between its page and the
// plugins listed in res/xml/config.xml.
package org.apache.cordova;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalnovio.app.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The page calls plugins with exec and polls retrieveJsMessages for the statements queued for it
 * (callback results and sendJavascript), each on its own line. Its context must be the hosting
 * activity, a CordovaInterface.
 */
public class CordovaWebView extends WebView {

	/** The page reaches exec and retrieveJsMessages as window.cordovaBridge. */
	private static final String BRIDGE_NAME = "cordovaBridge";

	/** Service name to plugin class name, from res/xml/config.xml. */
	private final HashMap<String, String> mPluginClasses = new HashMap<String, String>();
	/** Plugins made so far, by service name. */
	private final HashMap<String, CordovaPlugin> mPlugins = new HashMap<String, CordovaPlugin>();
	/** Statements waiting for the page. */
	private final List<String> mMessages = new ArrayList<String>();
	private boolean mBound;

	public CordovaWebView(Context context) {
		super(context);
		init();
	}

	public CordovaWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		getSettings().setJavaScriptEnabled(true);
		// Keeps the page's own navigation inside this view.
		setWebViewClient(new WebViewClient());
		addJavascriptInterface(this, BRIDGE_NAME);

		XmlResourceParser xml = getResources().getXml(R.xml.config);
		try {
			for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				if (event == XmlPullParser.START_TAG && "plugin".equals(xml.getName())) {
					mPluginClasses.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
				}
			}
		} catch (XmlPullParserException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			xml.close();
		}
	}

	/**
	 * Called by the page: runs the service's action on the calling thread. An unknown service gets
	 * CLASS_NOT_FOUND_EXCEPTION, an unknown action INVALID_ACTION, bad JSON JSON_EXCEPTION.
	 */
	@JavascriptInterface
	public void exec(String service, String action, String callbackId, String argsJson) {
		CallbackContext callbackContext = new CallbackContext(callbackId, this);
		CordovaPlugin plugin = getPlugin(service);
		if (plugin == null) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
			return;
		}
		try {
			if (!plugin.execute(action, new JSONArray(argsJson), callbackContext)) {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
			}
		} catch (JSONException e) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
		}
	}

	/** Called by the page: every queued statement, joined by newlines; empties the queue. */
	@JavascriptInterface
	public String retrieveJsMessages() {
		synchronized (mMessages) {
			String messages = TextUtils.join("\n", mMessages);
			mMessages.clear();
			return messages;
		}
	}

	/** Queues a statement for the page. */
	public void sendJavascript(String statement) {
		synchronized (mMessages) {
			mMessages.add(statement);
		}
	}

	/** The service's plugin, made on its first call; null if config.xml lacks it or it can't be made. */
	private CordovaPlugin getPlugin(String service) {
		synchronized (mPlugins) {
			CordovaPlugin plugin = mPlugins.get(service);
			String className = mPluginClasses.get(service);
			if (plugin == null && className != null) {
				try {
					plugin = (CordovaPlugin) Class.forName(className).newInstance();
				} catch (ReflectiveOperationException e) {
					return null;
				}
				// Fields are set directly and initialize is never called, unlike Cordova, which
				// calls initialize(cordova, webView) on each new plugin.
				plugin.cordova = (CordovaInterface) getContext();
				plugin.webView = this;
				mPlugins.put(service, plugin);
			}
			return plugin;
		}
	}

	/** When bound, BACK reaching this view goes to the page as its backbutton event. */
	public void bindButton(boolean bound) {
		mBound = bound;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (!mBound || event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
			return super.dispatchKeyEvent(event);
		}
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
			sendJavascript("cordova.fireDocumentEvent('backbutton');");
		}
		return true;
	}

	/** Unless keepRunning, the view's timers stop while paused. */
	public void handlePause(boolean keepRunning) {
		// Plugins' onPause isn't called and no pause event reaches the page, unlike Cordova, which
		// does both.
		if (!keepRunning) {
			pauseTimers();
		}
	}

	/** Plugins' onDestroy, then the view is destroyed. */
	public void handleDestroy() {
		synchronized (mPlugins) {
			for (CordovaPlugin plugin : mPlugins.values()) {
				plugin.onDestroy();
			}
		}
		destroy();
	}
}
