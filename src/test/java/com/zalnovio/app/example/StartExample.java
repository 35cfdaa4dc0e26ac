/*
 * Loads the example app from test resources, creates it through the web page's AppManager call,
 * and answers each content request from the file's "content" object, picking the array for the
 * page id and the entry for the tab. Once the looper settles, it lays out the root view at
 * 480x800, prints every visible non-empty text depth first and writes the drawn screen as a PNG.
 */
package com.zalnovio.app.example;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.WebPage;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the web page's part for the app in example/app.json, prints what the screen
 * shows and writes target/start-screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		InputStream in = getClass().getResourceAsStream("/example/app.json");
		// The "\\A" delimiter matches only at the start of input, so next() returns the whole
		// stream as one token.
		JSONObject file = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		JSONObject app = file.getJSONObject("app");
		JSONObject content = file.getJSONObject("content");

		WebPage page = new WebPage();
		page.call("AppManager", "createApp", app);
		// The first page is selected by the navigation; answer every request from the file.
		for (int i = 0; i < 5; i++) {
			WebPage.Result request;
			try {
				request = page.request();
			} catch (AssertionError none) {
				break;
			}
			JSONObject message = request.json();
			String pageId = message.optString("pageId");
			// optInt gives 0 when the message has no tabIndex, so such a request gets the first
			// entry of its page's array.
			int tab = message.optInt("tabIndex");
			System.out.println("page asks: " + message);
			// A request for a page id that is not in content is printed but gets no answer.
			if (content.has(pageId)) {
				page.answer(request, content.getJSONArray(pageId).getJSONObject(tab));
			}
		}
		page.idle();

		View root = page.activity.findViewById(R.id.application);
		// The layout must come before print: an unlaid view has a bottom of 0, so print would
		// return at the root and show nothing.
		root.getRootView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.getRootView().layout(0, 0, 480, 800);
		System.out.println("The screen shows:");
		print(root);
		Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.getRootView().draw(new android.graphics.Canvas(shot));
		FileOutputStream out = new FileOutputStream("target/start-screenshot.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/start-screenshot.png");
	}

	private static void print(View view) {
		// Views that are hidden or laid out off the screen (the pull-to-refresh header) aren't shown.
		if (view.getVisibility() != View.VISIBLE || view.getBottom() <= 0) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
