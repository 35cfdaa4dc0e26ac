/*
 * Robolectric tests that start the app activity through WebPage, send it an app definition with
 * createApp, and check the splash, the header, each kind of navigation, back handling and a
 * definition that createApp rejects. Each test builds its own WebPage and a fresh copy of the
 * definition from the /example/app.json resource, changing one field where it needs to. The first
 * page's content arrives asynchronously: request waits for a result carrying actionType, and
 * answer sends content back through getItemsResult. Page text can therefore be asserted only after
 * answering. The helpers read text, a pixel colour and splash state from the views that result.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.blog.BlogListFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Issue 2: the start, navigation of each kind, and a createApp that isn't a valid app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	/**
	 * The \A delimiter matches only at the start of the input, so next() returns the whole
	 * resource as one string. Each call parses afresh, so a test can edit the returned objects
	 * without affecting other tests.
	 */
	static JSONObject exampleFile() throws Exception {
		InputStream in = StartTest.class.getResourceAsStream("/example/app.json");
		return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
	}

	/**
	 * Sets navigationType on a fresh app object. The tests below expect 0 to give bottom tabs, 1
	 * top tabs, 2 a list and 3 a grid.
	 */
	static JSONObject app(int navigationType) throws Exception {
		JSONObject app = exampleFile().getJSONObject("app");
		app.put("navigationType", navigationType);
		return app;
	}

	/**
	 * The first entry of content.news, used as the data that answers the news page's request.
	 */
	static JSONObject news() throws Exception {
		return exampleFile().getJSONObject("content").getJSONArray("news").getJSONObject(0);
	}

	/**
	 * The most recently shown dialog is taken as the splash; null means no dialog has been shown
	 * yet.
	 */
	private static boolean splashShowing() {
		Dialog splash = ShadowDialog.getLatestDialog();
		return splash != null && splash.isShowing();
	}

	/**
	 * Lays the view out at 100x40, draws only its background into a bitmap and samples the centre
	 * pixel at (50, 20). Masking with 0xFFFFFF drops the alpha byte, so the result compares to a
	 * plain RGB value. Drawing real pixels needs the NATIVE graphics mode set on the class. If the
	 * view has no background, getBackground returns null and this throws.
	 */
	private static int pixel(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 100, 40);
		Bitmap bitmap = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
		view.getBackground().draw(new Canvas(bitmap));
		return bitmap.getPixel(50, 20) & 0xFFFFFF;
	}

	/**
	 * Depth-first walk that appends every TextView's text followed by '|'. A Button is a TextView,
	 * so its label counts too. A tab holding one label yields "News|", and a whole header yields
	 * its texts in child order.
	 */
	private static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		if (view instanceof TextView) {
			sb.append(((TextView) view).getText()).append('|');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	@Test
	public void bottomTabsShowHeaderColoursAndFirstPage() throws Exception {
		WebPage page = new WebPage();
		// Before createApp, the splash dialog shows and the application view stays invisible.
		assertTrue(splashShowing());
		assertEquals(View.INVISIBLE, page.activity.findViewById(R.id.application).getVisibility());

		// call runs the plugin action and then idles the main looper, so the UI work the action
		// posts has run by the next assertion.
		page.call("AppManager", "createApp", app(0));

		assertFalse(splashShowing());
		View header = page.activity.findViewById(R.id.header_container);
		assertTrue(texts(header).contains("Harbour Cafe"));
		assertEquals(0x1E3A5F, pixel(header.findViewWithTag("clr_header_bg")));
		LinearLayout tabs = (LinearLayout) page.activity.findViewById(R.id.bottom_tabs_container)
				.findViewById(R.id.tabs_container);
		// One tab per page in the example definition. The first tab is selected when the app
		// starts.
		assertEquals(2, tabs.getChildCount());
		assertEquals("News|", texts(tabs.getChildAt(0)));
		assertEquals("Call|", texts(tabs.getChildAt(1)));
		assertTrue(tabs.getChildAt(0).isSelected());
		assertFalse(tabs.getChildAt(1).isSelected());
		// The first page is chosen at once: the page is asked for it and shows its entries.
		WebPage.Result request = page.request();
		assertEquals("news", request.json().getString("pageId"));
		page.answer(request, news());
		assertTrue(texts(page.activity.findViewById(R.id.app_content)).contains("New menu for the winter"));
	}

	@Test
	public void topTabsGoAboveTheContent() throws Exception {
		WebPage page = new WebPage();
		page.call("AppManager", "createApp", app(1));
		// With top tabs, the tab strip sits inside top_tabs_container and the bottom container is
		// left empty.
		assertNotNull(page.activity.findViewById(R.id.top_tabs_container).findViewById(R.id.tabs_container));
		assertEquals(0, ((ViewGroup) page.activity.findViewById(R.id.bottom_tabs_container)).getChildCount());
	}

	@Test
	public void listNavigationOpensAPageAndBackReturns() throws Exception {
		WebPage page = new WebPage();
		page.call("AppManager", "createApp", app(2));
		// Asks the adapter for fresh row views instead of reading laid-out children, so no layout
		// pass is needed.
		AbsListView list = (AbsListView) page.activity.findViewById(android.R.id.list);
		assertEquals("News|", texts(list.getAdapter().getView(0, null, list)));
		assertEquals("Call|", texts(list.getAdapter().getView(1, null, list)));

		// performItemClick with a null view still invokes the item click listener; position 0 is
		// the News entry.
		list.performItemClick(null, 0, 0);
		page.answer(page.request(), news());
		assertTrue(page.activity.getSupportFragmentManager().findFragmentById(R.id.app_content) instanceof BlogListFragment);
		assertTrue(texts(page.activity.findViewById(R.id.app_content)).contains("Open late on Fridays"));

		// The first back from the page pops the opened page and returns to the list without
		// finishing the activity.
		page.call("AppManager", "backButtonClicked", new JSONObject());
		assertNotNull(page.activity.findViewById(android.R.id.list).getParent());
		assertFalse(page.activity.getSupportFragmentManager().findFragmentById(R.id.app_content) instanceof BlogListFragment);
		assertFalse(page.activity.isFinishing());

		// A second back, with nothing left to pop, finishes the activity.
		page.call("AppManager", "backButtonClicked", new JSONObject());
		assertTrue(page.activity.isFinishing());
	}

	@Test
	public void gridNavigationOpensAPage() throws Exception {
		WebPage page = new WebPage();
		page.call("AppManager", "createApp", app(3));
		AbsListView grid = (AbsListView) page.activity.findViewById(R.id.grid_view);
		assertEquals(2, grid.getAdapter().getCount());
		assertTrue(texts(grid.getAdapter().getView(1, null, grid)).contains("Call"));

		// The request is not answered here: the fragment check shows that the page fragment is
		// placed before its content arrives.
		grid.performItemClick(null, 0, 0);
		assertEquals("news", page.request().json().getString("pageId"));
		assertTrue(page.activity.getSupportFragmentManager().findFragmentById(R.id.app_content) instanceof BlogListFragment);
	}

	@Test
	public void createAppWithoutAppLayoutAnswersAnErrorAndKeepsTheSplash() throws Exception {
		WebPage page = new WebPage();
		JSONObject app = app(0);
		// Without appLayout the definition is expected to be rejected, with the failure reported
		// on createApp's own callback.
		app.remove("appLayout");

		String id = page.call("AppManager", "createApp", app);

		// Polls for up to one second for the result that matches this call's callback id.
		WebPage.Result result = page.awaitResult(id, 1000);
		assertFalse(result.ok);
		// After the failure the splash stays up and the application view stays invisible.
		assertTrue(splashShowing());
		assertEquals(View.INVISIBLE, page.activity.findViewById(R.id.application).getVisibility());
	}

	@Test
	public void aTaggedButtonWithItsOwnBackgroundTakesTheColour() throws Exception {
		WebPage page = new WebPage();
		page.call("AppManager", "createApp", app(0));
		// A button built outside any layout but carrying the header background tag. applyColors is
		// expected to recolour the button's own background.
		Button button = new Button(page.activity);
		button.setTag("clr_header_bg");
		LayoutApplier.getInstance().applyColors(button);
		assertEquals(0x1E3A5F, pixel(button));
	}

	@Test
	public void replacementsAreTakenLiterally() throws Exception {
		LocalizationManager strings = LocalizationManager.getInstance();
		// org.json accepts single-quoted strings. The dictionary maps Price to a template with
		// {price} and {name} placeholders.
		strings.setLocalizationData(new JSONObject("{'isRtl': false, 'stringsDictionary': {'_decimalSymbol': '.',"
				+ " '_digitGroupingSymbol': ',', 'Price': 'Only {price} for {name}'}}"));
		HashMap<String, String> replacements = new HashMap<String, String>();
		// $ and backslash are special in regex replacement strings. The expected text shows both
		// inserted unchanged: {price} becomes $5, not a group reference.
		replacements.put("price", "$5");
		replacements.put("name", "C:\\cider");
		assertEquals("Only $5 for C:\\cider", strings.getTranslatedString("Price", replacements));
	}

	@Test
	public void anImageHeaderLoadedAfterTheAppHasClosedIsLeftAlone() throws Exception {
		// A 40x20 PNG in a temp file becomes the header image, loaded by a file URL. With header
		// type 1 the header is the ImageView found at header_img.
		File file = File.createTempFile("header", ".png");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		JSONObject app = app(0);
		app.put("header", new JSONObject().put("type", 1).put("content", "file://" + file.getPath()));
		WebPage page = new WebPage();
		// Pausing the loader holds the image back until the activity has been destroyed. The
		// finally block resumes it even if createApp or the lookup throws, so later tests do not
		// start with a paused loader.
		ImageLoader.getInstance().pause();
		final ImageView header;
		try {
			page.call("AppManager", "createApp", app);
			header = (ImageView) page.activity.findViewById(R.id.header_img);
			page.controller.pause().stop().destroy();
		} finally {
			ImageLoader.getInstance().resume();
		}
		// Up to 250 tries 20 ms apart, about five seconds, idling the main looper so a delivered
		// image can post its callbacks. Stops early once a drawable is set.
		for (int i = 0; i < 250 && header.getDrawable() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Expects 20, the PNG's height, as the view's minimum height after the image arrives late.
		assertEquals(20, header.getMinimumHeight());
	}
}
