package com.zalnovio.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.zalnovio.app.fragments.nav.TabsFragment;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the web page's part: calls the plugins through the Cordova bridge and reads back what the
 * native side queues for the page.
 */
public class WebPage {

	/**
	 * Groups: callback id, success flag, status, message as JSON, keep-callback flag. Lines that
	 * don't match are kept in statements.
	 */
	private static final Pattern CALLBACK = Pattern.compile(
			"cordova\\.callbackFromNative\\('([^']*)',(true|false),(\\d+),(.*),(true|false)\\);");

	/** One result the native side sent to a page callback. */
	public static class Result {
		public String callbackId;
		public boolean ok;
		public int status;
		public Object message;
		public boolean keep;

		/**
		 * Only valid for results whose message is a JSON object; anything else throws
		 * ClassCastException.
		 */
		public JSONObject json() {
			return (JSONObject) message;
		}
	}

	public final ActivityController<ConduitFragAct> controller;
	public final ConduitFragAct activity;
	public final List<Result> results = new ArrayList<Result>();
	public final List<String> statements = new ArrayList<String>();
	/**
	 * Makes each call's callback id unique within this page, e.g. "AppManager1", then
	 * "AppManager2".
	 */
	private int mNextId;

	public WebPage() {
		this(Robolectric.buildActivity(ConduitFragAct.class));
	}

	/**
	 * The reset must come before setup(), because setup creates and resumes the activity and its
	 * tabs.
	 */
	public WebPage(ActivityController<ConduitFragAct> controller) {
		// A new process starts with no tab selected; the static selection outlives each test here.
		try {
			java.lang.reflect.Field selected = TabsFragment.class.getDeclaredField("mLastSelectedPage");
			selected.setAccessible(true);
			selected.setInt(null, -1);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		this.controller = controller.setup();
		activity = this.controller.get();
	}

	public CordovaWebView webView() {
		// Expects the web view to be the first child of the web view fragment's view.
		return (CordovaWebView) ((ViewGroup) activity.getWebViewFrag().getView()).getChildAt(0);
	}

	/** Runs one plugin action with a single argument and returns the callback id it used. */
	public String call(String service, String action, Object arg) {
		String id = service + (++mNextId);
		JSONArray args = new JSONArray();
		// The plugin gets a one-element argument array holding arg.
		args.put(arg);
		webView().exec(service, action, id, args.toString());
		// Idles so that results queued during exec are already in results when the id is returned.
		idle();
		return id;
	}

	/** Runs the looper and lays the screen out at 480x800. */
	public void show() {
		idle();
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		idle();
	}

	/** Runs the main looper and collects what the native side queued. */
	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		// Takes every queued message at once; the lines are split on newlines below.
		String queued = webView().retrieveJsMessages();
		if (queued == null || queued.isEmpty()) {
			return;
		}
		for (String line : queued.split("\n")) {
			Matcher m = CALLBACK.matcher(line);
			if (!m.matches()) {
				statements.add(line);
				continue;
			}
			Result r = new Result();
			r.callbackId = m.group(1);
			r.ok = Boolean.parseBoolean(m.group(2));
			r.status = Integer.parseInt(m.group(3));
			try {
				// A message that is not valid JSON fails the test, naming the whole line.
				r.message = new JSONTokener(m.group(4)).nextValue();
			} catch (JSONException e) {
				throw new AssertionError(line);
			}
			r.keep = Boolean.parseBoolean(m.group(5));
			results.add(r);
		}
	}

	/** Waits, running the main looper, until a result arrives on the callback; null if none does. */
	public Result awaitResult(String callbackId, long timeoutMs) {
		// The do-while runs one full pass even with a timeout of 0. A zero timeout therefore
		// checks only what is already queued.
		long end = System.currentTimeMillis() + timeoutMs;
		do {
			idle();
			for (int i = 0; i < results.size(); i++) {
				if (results.get(i).callbackId.equals(callbackId)) {
					// Removes the result so a later wait cannot return it again.
					return results.remove(i);
				}
			}
			sleep(10);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** Waits for the next content request (a result carrying actionType) on any callback. */
	public Result request() {
		// Takes the first queued content request in order of arrival, whatever its callback.
		long end = System.currentTimeMillis() + 5000;
		do {
			idle();
			for (int i = 0; i < results.size(); i++) {
				Object message = results.get(i).message;
				if (message instanceof JSONObject && ((JSONObject) message).has("actionType")) {
					return results.remove(i);
				}
			}
			sleep(10);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("no content request");
	}

	/** Answers a content request with getItemsResult; returns that call's callback id. */
	public String answer(Result request, JSONObject data) throws JSONException {
		return answer(request, data, 1);
	}

	/**
	 * The tests answer with resultType 0 and null data for a failed load.
	 */
	public String answer(Result request, JSONObject data, int resultType) throws JSONException {
		JSONObject answer = new JSONObject();
		// The requestId ties the answer to the request it came from.
		answer.put("requestId", request.json().getInt("requestId"));
		answer.put("resultType", resultType);
		answer.put("data", data);
		return call("AppManager", "getItemsResult", answer);
	}

	/** Runs the looper until the condition holds or five seconds pass. */
	public void waitFor(Condition condition) {
		long end = System.currentTimeMillis() + 5000;
		// The condition is checked before the first idle, so one that already holds returns at
		// once.
		while (!condition.holds()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			sleep(10);
		}
	}

	public interface Condition {
		boolean holds();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that Thread.sleep cleared.
			Thread.currentThread().interrupt();
		}
	}
}
