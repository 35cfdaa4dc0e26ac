/*
 * Opens or closes a link for the web layer. openLink either hands the URL to an outside app
 * through a VIEW intent or asks the hosting ConduitFragAct to show it in its own browser, and
 * closeLink asks that activity to close it. Both actions report success right after dispatch, and
 * any other action returns false.
 */
package com.zalnovio.app.cplugins;

import android.content.Intent;
import android.net.Uri;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.Utils;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternalBrowserPlugin extends CordovaPlugin {

	private static final String KEY_URL = "url";
	private static final String KEY_USE_EXTERNAL = "useExternalBrowser";
	private static final String ACTION_OPEN_LINK = "openLink";
	private static final String ACTION_CLOSE_LINK = "closeLink";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean retVal = false;
		
		if (action.equals(ACTION_OPEN_LINK)){
			// A missing url key throws JSONException out of execute before success is sent; a
			// blank url opens nothing but still reports success.
			openLink(args.getJSONObject(0), callbackContext);
			callbackContext.success();
			retVal = true;
		}
		else if (action.equals(ACTION_CLOSE_LINK)){
			// Closing is posted to the UI thread, so success is reported before the browser
			// actually closes.
			cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((ConduitFragAct)cordova.getActivity()).closeInternalBrowser();
				}
			});
			callbackContext.success();
			retVal = true;
		}
		
		return retVal;
	}
	
	private void openLink(JSONObject args, CallbackContext callbackContext) throws JSONException{
		String url = args.getString(KEY_URL);
		if (!Utils.isBlankString(url))
		{
			// The external-browser flag defaults to false when the key is absent.
			boolean useExternalBrowser = args.optBoolean(KEY_USE_EXTERNAL, false);
			if (useExternalBrowser){
				Intent nativeBrowserIntent =
					new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				cordova.getActivity().startActivity(nativeBrowserIntent);
			}
			else{
				ConduitFragAct conduitActivity = (ConduitFragAct)cordova.getActivity();
				conduitActivity.openInternalBrowser(url, false);
			}
		}
	}
	
}
