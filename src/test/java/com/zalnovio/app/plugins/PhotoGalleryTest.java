/*
 * Gives the PhotoGallery plugin three photos, builds the gallery activity from the intent it
 * launches, and walks through it. The walk checks the start index, the date text, sharing, next
 * and back, the slideshow and exit. Only the second photo has share info and the third has no
 * time; the share checks and the empty date rely on this.
 */
package com.zalnovio.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.WebPage;
import com.zalnovio.app.gallery.PhotoGalleryActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryTest {

	/**
	 * photoTime is in seconds; Kitchen is 86400 seconds, one day, after Terrace.
	 */
	private static final String PHOTOS = "[{'title': 'Terrace', 'photoTime': 1700000000, 'largeImage': 'http://example.invalid/1.jpg'},"
			+ "{'title': 'Kitchen', 'photoTime': 1700086400, 'largeImage': 'http://example.invalid/2.jpg',"
			+ " 'shareInfo': {'title': 'Share photo', 'emailSubject': 'Our kitchen', 'fbDesc': 'Where the soup is made'}},"
			+ "{'title': 'Bar', 'largeImage': 'http://example.invalid/3.jpg'}]";

	@Test
	public void startGalleryShowsPhotosAndItsButtonsWork() throws Exception {
		WebPage page = PluginApp.start();
		// Start index 1 selects the second entry, Kitchen.
		PluginApp.exec(page, "PhotoGallery", "startGallery", 1, new JSONArray(PHOTOS));
		Intent intent = shadowOf(page.activity).getNextStartedActivity();
		// Robolectric records started activities without launching them, so the captured intent is
		// used to build and set up the gallery here.
		PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class, intent).setup().get();
		TextView title = (TextView) gallery.findViewById(R.id.photo_title);
		TextView date = (TextView) gallery.findViewById(R.id.photo_date);
		assertEquals("Kitchen", title.getText().toString());
		// The seconds value times 1000 gives milliseconds, formatted with the same pattern in the
		// default time zone.
		assertEquals(new SimpleDateFormat("d/M/yyyy HH:mm:ss").format(new Date(1700086400000L)), date.getText().toString());

		// Sharing uses Kitchen's shareInfo: title goes to the chooser, emailSubject to the subject
		// and fbDesc to the text.
		gallery.findViewById(R.id.photo_gallery_share_button).performClick();
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share photo", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Our kitchen", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Where the soup is made", share.getStringExtra(Intent.EXTRA_TEXT));

		// Next moves from index 1 to Bar, which has no photoTime, so the date is empty.
		gallery.findViewById(R.id.next_button).performClick();
		assertEquals("Bar", title.getText().toString());
		assertEquals("", date.getText().toString());
		// Two backs from index 2 reach index 0, Terrace.
		gallery.findViewById(R.id.back_button).performClick();
		gallery.findViewById(R.id.back_button).performClick();
		assertEquals("Terrace", title.getText().toString());

		// The slideshow is expected to advance one photo for every 3 seconds of main looper time:
		// Terrace to Kitchen, then to Bar.
		gallery.findViewById(R.id.play_button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("Kitchen", title.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("Bar", title.getText().toString());

		// Exit must finish the gallery activity.
		gallery.findViewById(R.id.exit_button).performClick();
		assertTrue(gallery.isFinishing());
	}
}
