package com.zalnovio.app.plugins;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zalnovio.app.WebPage;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/** Starts the app of plugins/app.json and calls plugins with several arguments, as the page does. */
final class PluginApp {

	private static int sNextId;

	static JSONObject app() throws Exception {
		InputStream in = PluginApp.class.getResourceAsStream("/plugins/app.json");
		// "\\A" matches only at the start of input, so next() returns the whole file as one token.
		return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
	}

	static WebPage start(JSONObject app) {
		WebPage page = new WebPage();
		page.call("AppManager", "createApp", app);
		return page;
	}

	static WebPage start() throws Exception {
		return start(app());
	}

	/** Runs an action with the given arguments; returns its callback id. */
	static String exec(WebPage page, String service, String action, Object... args) {
		JSONArray array = new JSONArray();
		for (Object arg : args) {
			array.put(arg);
		}
		// sNextId is static, so ids stay unique across pages and tests in one run, e.g.
		// "xPushNotification1", then "xPushNotification2".
		String id = "x" + service + (++sNextId);
		page.webView().exec(service, action, id, array.toString());
		// Lets the action's queued work finish before the caller checks it.
		page.idle();
		return id;
	}

	/** A finger's tap on the middle of a laid out view. */
	static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// The view must be laid out; unlaid, its size is 0 and the tap lands at 0,0.
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
