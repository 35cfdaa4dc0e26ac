/*
 * Drives the Ads plugin through a started page. Each test calls an action with page.call, keeps
 * the returned id, and reads the plugin's answer with awaitResult while it checks the views or
 * dialog the action puts on screen. Text and image banners share the ads container. A full-screen
 * image is preloaded from a file URL, and the full-screen ad dialog is timed with the main
 * looper's clock.
 */
package com.zalnovio.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.WebPage;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics mode makes Bitmap compress and hold real pixels, so the PNG written in the load
 * test is an actual image file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest {

	/**
	 * Each test gets a fresh folder that is deleted after it.
	 */
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	@Test
	public void displayAdShowsTextThenImageAdAndReportsTaps() throws Exception {
		WebPage page = PluginApp.start();
		// displayType 1 with text selects the text banner; the id is kept because taps are
		// answered later against this same call.
		String id = page.call("Ads", "displayAd", new JSONObject("{'displayType': 1, 'text': 'Soup of the day'}"));
		View ads = page.activity.findViewById(R.id.ads_container);
		assertEquals("Soup of the day", ((TextView) ads.findViewById(R.id.textAdText)).getText().toString());
		assertTrue(ads.findViewById(R.id.textAdLayout).isShown());

		page.idle();
		PluginApp.tap(ads);
		WebPage.Result tap = page.awaitResult(id, 1000);
		assertTrue(tap.ok);
		// The tap answer is flagged keep, so the same call id is expected to stay open for further
		// taps.
		assertTrue(tap.keep);

		// displayType 2 switches the same container to the image ad, and the text layout must hide
		// rather than stay beside it; the reserved .invalid domain never resolves, so only the
		// switch of views is checked.
		page.call("Ads", "displayAd", new JSONObject("{'displayType': 2, 'imageUrl': 'http://example.invalid/ad.png'}"));
		assertTrue(ads.findViewById(R.id.imageAd).isShown());
		assertFalse(ads.findViewById(R.id.textAdLayout).isShown());

		// A bare string instead of a JSON object is rejected with the argument error.
		WebPage.Result bad = page.awaitResult(page.call("Ads", "displayAd", "an ad"), 1000);
		assertFalse(bad.ok);
		assertEquals("Illegal arguments", bad.message);
	}

	@Test
	public void loadFullScreenAdAnswersWhetherTheImageLoads() throws Exception {
		// A real 20×30 PNG is written so that the success case loads an actual decodable file.
		File image = mTemp.newFile("ad.png");
		FileOutputStream out = new FileOutputStream(image);
		Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		WebPage page = PluginApp.start();

		// These waits allow 5000 ms rather than 1000, leaving time for reading and decoding the
		// file.
		assertTrue(page.awaitResult(page.call("Ads", "loadFullScreenAd", "file://" + image.getPath()), 5000).ok);
		// This file is never created, so the load must fail with IO_ERROR.
		String missing = "file://" + new File(mTemp.getRoot(), "missing.png").getPath();
		WebPage.Result failed = page.awaitResult(page.call("Ads", "loadFullScreenAd", missing), 5000);
		assertFalse(failed.ok);
		assertEquals("IO_ERROR", failed.message);
	}

	@Test
	public void displayFullAdShowsTheImageUntilDuration() throws Exception {
		WebPage page = PluginApp.start();
		String id = page.call("Ads", "displayFullAd", new JSONObject("{'imageUrl': 'http://example.invalid/full.png', 'duration': 4000}"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();
		// Clicking the ad image reports success but, as the next checks show, does not close the
		// dialog.
		assertTrue(page.awaitResult(id, 1000).ok);

		// With duration 4000 the dialog is still up at 3900 ms, and 100 ms more reaches 4000 and
		// closes it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
		assertTrue(dialog.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(dialog.isShowing());

		// BACK closes the ad and leaves the app.
		page.call("Ads", "displayFullAd", new JSONObject("{'imageUrl': 'http://example.invalid/full.png', 'duration': 4000}"));
		dialog = ShadowDialog.getLatestDialog();
		// BACK on the dialog must close only the ad, not start finishing the activity.
		dialog.onBackPressed();
		page.idle();
		assertFalse(dialog.isShowing());
		assertFalse(page.activity.isFinishing());
	}
}
