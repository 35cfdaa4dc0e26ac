/*
 * Runs the LiveAlbum upload dialog on a real 400×300 red PNG with one colour filter and a green
 * text watermark. It checks the preview pixels, the filter button, the JPEG written on Send and
 * the failure answer on Cancel. The RealMedia shadow, with the Media reflector interface, lets
 * MediaStore load the actual file. Native graphics mode makes pixel reads on these bitmaps real.
 */
package com.zalnovio.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Dialog;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.WebPage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * The Config line installs RealMedia for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LiveAlbumTest.RealMedia.class)
public class LiveAlbumTest {

	/** Robolectric's MediaStore gives a blank picture for any URI; this reads the file as Android does. */
	@Implements(MediaStore.Images.Media.class)
	public static class RealMedia {
		/**
		 * Replaces MediaStore.Images.Media.getBitmap; calling through the reflector's Direct
		 * method runs the real framework code instead of looping back into this shadow.
		 */
		@Implementation
		protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) {
			return reflector(Media.class).getBitmap(resolver, uri);
		}
	}

	/**
	 * ForType binds this interface to MediaStore.Images.Media, and Static with Direct make the
	 * call reach the real static method.
	 */
	@ForType(MediaStore.Images.Media.class)
	interface Media {
		@Static
		@Direct
		Bitmap getBitmap(ContentResolver resolver, Uri uri);
	}

	/** Swaps red and blue. */
	private static final String FILTERS = "[{'name': 'Swap', 'matrix': [0,0,1,0,0, 0,1,0,0,0, 1,0,0,0,0, 0,0,0,1,0]}]";

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	private JSONObject args() throws Exception {
		Bitmap red = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		File file = mTemp.newFile();
		FileOutputStream out = new FileOutputStream(file);
		red.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return new JSONObject("{'quality': 90, 'extraOptions': {'okTitle': 'Send', 'cancelTitle': 'Cancel',"
				+ " 'filters': " + FILTERS + ", 'watermark': {'text': 'HARBOUR', 'color': '#00FF00'}}}")
				.put("imageURI", "file://" + file.getPath());
	}

	/**
	 * Reads the bitmap currently in the preview view; the cast fails if the view holds any
	 * drawable other than a BitmapDrawable.
	 */
	private static Bitmap shown(Dialog dialog) {
		return ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.live_album_image)).getDrawable()).getBitmap();
	}

	/** Whether the bottom right corner, where the watermark goes, has a green pixel. */
	private static boolean watermarked(Bitmap bitmap) {
		// x 300–399 and y 270–299 is the bottom-right 100×30 area of the 400×300 image.
		for (int x = 300; x < 400; x++) {
			for (int y = 270; y < 300; y++) {
				int c = bitmap.getPixel(x, y);
				// The thresholds accept the #00FF00 watermark even after JPEG loss, but reject the
				// red background (red at or above 100) and the blue it turns into after the swap.
				if (Color.green(c) > 200 && Color.red(c) < 100 && Color.blue(c) < 100) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void uploadDialogFiltersSendsAndCancels() throws Exception {
		WebPage page = PluginApp.start();
		String id = page.call("LiveAlbum", "uploadImageDialog", args());
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Pixel (10,10) is far from the watermark corner, so it shows only the background.
		assertEquals(Color.RED, shown(dialog).getPixel(10, 10));
		assertTrue(watermarked(shown(dialog)));
		ViewGroup filters = (ViewGroup) dialog.findViewById(R.id.live_album_image_filters_container);
		assertEquals(1, filters.getChildCount());
		assertEquals("Swap", ((TextView) filters.getChildAt(0).findViewById(R.id.live_album_filter_image_filter_name)).getText().toString());

		// In the matrix, new red takes old blue, green stays, new blue takes old red and alpha
		// stays, so the red background becomes Color.BLUE while the green watermark is unchanged.
		filters.getChildAt(0).performClick();
		// The test waits because the filtered preview need not be in place when the click returns.
		page.waitFor(new WebPage.Condition() {
			public boolean holds() {
				return shown(dialog).getPixel(10, 10) == Color.BLUE;
			}
		});
		((EditText) dialog.findViewById(R.id.live_album_message)).setText("Lunch on the terrace");
		dialog.findViewById(R.id.live_album_send_image).performClick();

		JSONObject sent = page.awaitResult(id, 1000).json();
		assertEquals("Lunch on the terrace", sent.getString("textMessage"));
		byte[] file = Files.readAllBytes(new File(sent.getString("imageURI")).toPath());
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap jpeg = BitmapFactory.decodeByteArray(file, 0, file.length, options);
		assertEquals("image/jpeg", options.outMimeType);
		// The test checks blue above 200 rather than an exact colour, because JPEG compression at
		// quality 90 shifts the values.
		assertTrue(Color.blue(jpeg.getPixel(10, 10)) > 200);
		assertTrue(watermarked(jpeg));
		assertFalse(dialog.isShowing());

		id = page.call("LiveAlbum", "uploadImageDialog", args());
		ShadowDialog.getLatestDialog().findViewById(R.id.live_album_send_cancel).performClick();
		// Cancel must answer the call with a failure.
		assertFalse(page.awaitResult(id, 1000).ok);
	}
}
