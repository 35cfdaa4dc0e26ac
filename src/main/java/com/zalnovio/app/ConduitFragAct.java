/*
 * Main activity of the app. It shows a splash dialog, configures the image loader and adds a
 * hidden Cordova web view fragment that loads the bundled index.html. When showApplication is
 * called, it removes the splash, builds the header, colors, background and navigation fragments,
 * and creates one page controller per AppData page; navigation clicks are then routed to those
 * controllers by index. It also implements CordovaInterface, forwarding plugin calls to the web
 * view fragment and routing activity results by request code. It launches the map, gallery and
 * internal browser activities, and showApplication must run before any method that indexes
 * mPageControllers.
 */
package com.zalnovio.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.zalnovio.app.cplugins.Ads;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.fragments.AdsFragment;
import com.zalnovio.app.fragments.CordovaWebViewFragment;
import com.zalnovio.app.fragments.HeaderFragment;
import com.zalnovio.app.fragments.nav.GridFragment;
import com.zalnovio.app.fragments.nav.ListNavigationFragment;
import com.zalnovio.app.fragments.nav.NavigationListener;
import com.zalnovio.app.fragments.nav.PageControllersFactory;
import com.zalnovio.app.fragments.nav.TabsFragment;
import com.zalnovio.app.gallery.PhotoGalleryActivity;
import com.zalnovio.app.internalbrowser.InternalBrowserActivity;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.audio.AudioController;
import com.zalnovio.app.pages.audio.AudioPanelFragment;
import com.zalnovio.app.pages.facebook.FacebookRequest;
import com.zalnovio.app.pages.map.MapsActivity;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;

public class ConduitFragAct extends FragmentActivity implements Ads.AdsListener, NavigationListener, CordovaInterface {

	/**
	 * Results carrying this request code are handed to FacebookRequest in onActivityResult rather
	 * than to a Cordova plugin.
	 */
	public static final int FACEBOOK_ACTIVITY_CODE = 32665;
	/**
	 * Request codes passed to startActivityForResult, so that finishActivity can later close the
	 * map or browser from here.
	 */
	private static final int MAP_ACTIVITY_CODE = 1;
	private static final int INTERNAL_BROWSER_ACTIVITY_CODE = 2;
	private Dialog mSplashDialog;
	/**
	 * The Cordova plugin waiting for an activity result. It is set by setActivityResultCallback or
	 * startActivityForResult(CordovaPlugin, ...) and receives every result not handled by an
	 * explicit request-code branch.
	 */
	private CordovaPlugin mActivityResultCallback;
	/**
	 * Kept in AppData page order, so navigation index i selects both page i and its controller;
	 * null until showApplication runs.
	 */
	private ArrayList<BasePageController> mPageControllers;// the pages to
															// display
	private CordovaWebViewFragment mCordovaWvFragment;
	/**
	 * True from the moment MapsActivity is started until hideMap or a back result clears it, so
	 * showMap can close an earlier map first.
	 */
	private boolean isMapShowing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Utils.init(this);
		
		ConduitApp app = (ConduitApp) getApplication();
		// Registering this activity as the app-wide ads listener lets other components reach
		// onNewAd through ConduitApp.
		app.setAdsListener(this);

		setContentView(R.layout.main);

		// Image loader with a 2 MB memory cache (2 * 1024 * 1024 bytes), MD5-named disc cache
		// files and LIFO task order, so the most recently requested image loads first. It must be
		// initialised before displayImage is used, as in showFullScreenAd.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).threadPriority(3).memoryCacheSize(2 * 1024 * 1024)
																				.denyCacheImageMultipleSizesInMemory()
																				.discCacheFileNameGenerator(
																						new Md5FileNameGenerator())
																				.imageDownloader(
																						new BaseImageDownloader(getApplicationContext()))
																				.tasksProcessingOrder(
																						QueueProcessingType.LIFO)
																				.enableLogging() // Not necessary
																									// in
																									// common
																				.build();

		ImageLoader.getInstance().init(config);

		// The splash stays up until showApplication or closeApp removes it.
		showSplashScreen();

		mCordovaWvFragment = new CordovaWebViewFragment();

		// creates the initial argument for the webview (the file to load)
		Bundle args = new Bundle();
		// TODO load correct 'index.html'?
		args.putString(CordovaWebViewFragment.ARG_URL, "file:///android_asset/www/index.html");
		args.putBoolean(CordovaWebViewFragment.ARG_TANSPARENT_BG, true);
		args.putBoolean(CordovaWebViewFragment.ARG_BIND_BUTTONS, true);

		mCordovaWvFragment.setArguments(args);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		// adds the webview
		transaction.add(R.id.webview_container, mCordovaWvFragment);
		// Adding and then hiding in the same transaction lets the fragment build its web view now
		// while keeping it off screen; onActivityResult later checks this visibility.
		transaction.hide(mCordovaWvFragment); // let the fragment create the
												// webview an hide it
		transaction.commit();

	}
	
	public void closeApp(){
		// The splash dialog is dismissed first, so its window is not left open while the activity
		// finishes.
		removeSplashScreen();
		finish();
	}

	/**
	 * Shows the Splash screen over the full Activity
	 */
	private void showSplashScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		LinearLayout root = new LinearLayout(this);
		// Setting the minimum size to the display size makes the splash cover the whole screen
		// inside the dialog.
		root.setMinimumHeight(display.getHeight());
		root.setMinimumWidth(display.getWidth());
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.BLACK);
		root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 0.0F));
		root.setBackgroundResource(R.drawable.splash_screen);
		mSplashDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		// The dialog copies the activity's fullscreen flag, so the status bar does not appear or
		// vanish while the splash is shown.
		if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
			mSplashDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		mSplashDialog.setContentView(root);
		// Cancelling the splash with BACK closes the whole app rather than skipping to the
		// content.
		mSplashDialog.setCancelable(true);
		mSplashDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				closeApp();
			}
		});
		mSplashDialog.show();
	}

	/**
	 * Removes the Dialog that displays the splash screen
	 */
	private void removeSplashScreen() {
		if (mSplashDialog != null && mSplashDialog.isShowing()) {
			mSplashDialog.dismiss();
			// Nulling the field makes any later call a no-op.
			mSplashDialog = null;
		}
	}

	private void showMusicControls() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		Fragment f = new AudioPanelFragment();
		// Using replace keeps at most one audio panel in the container.
		transaction.replace(R.id.music_layout_container, f);
		transaction.commit();
	}

	/*
	 * Creates a controller for each page of the app data
	 */
	private void createPageControllers() {
		mPageControllers = new ArrayList<BasePageController>();
		// The list order is kept, so controller i serves page i.
		List<BasePageData> pages = AppData.getInstance().getPages();
		for (BasePageData cur : pages) {
			mPageControllers.add(PageControllersFactory.createPageController(cur));
		}
	}

	@SuppressWarnings("incomplete-switch")
	private void setNavigationView() {
		int navType = AppData.getInstance().getNavigationType();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		Fragment frag = null;
		// Tab types add a TabsFragment to a top or bottom container in their own transaction. List
		// and grid put their fragment into app_content. Any other type sets up no navigation, and
		// the transaction here is committed only when frag was set.
		switch (navType) {
		case AppData.NAV_TOP_TAB:
			setTabsNavigation(R.id.top_tabs_container);
			break;
		case AppData.NAV_TAB: // BOTTOM_TABS
			setTabsNavigation(R.id.bottom_tabs_container);
			break;
		case AppData.NAV_LIST:
			frag = new ListNavigationFragment();
			break;
		case AppData.NAV_GRID:
			frag = new GridFragment();
			break;
		}
		if (frag != null) {
			transaction.replace(R.id.app_content, frag);
			transaction.commit();
		}
	}

	private void setTabsNavigation(int container) {
		TabsFragment f = new TabsFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(container, f);
		transaction.commit();
	}

	private void setBackgroundImage() {
		AQuery aq = new AQuery(this);
		// AQuery loads the background image URL from the app layout into the background view
		// asynchronously.
		aq.id(findViewById(R.id.background_img)).image(AppData.getInstance().getAppLayout().getBackgroundImage());
	}

	@Override
	public void onNewAd(int adDisplayType, String url) {
		// Only one ads fragment lives in the container: an existing one is updated in place, and
		// otherwise a new one is created with the display type and URL as arguments.
		Fragment oldFrag = getSupportFragmentManager().findFragmentById(R.id.ads_container);
		if (oldFrag != null) {
			((AdsFragment) oldFrag).onNewAd(adDisplayType, url);
		} else {
			Bundle args = new Bundle();
			args.putInt(Ads.DISPLAY_TYPE, adDisplayType);
			args.putString(Ads.ARG_ADS_CONTENT, url);
			Fragment newFrag = new AdsFragment();
			newFrag.setArguments(args);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.ads_container, newFrag); // TODO tag
			transaction.commit();
		}

	}

	@Override
	protected void onDestroy() {
		// Audio services are unbound before the activity goes away, so the audio controllers keep
		// no binding to it.
		unBindAudio();
		super.onDestroy();
	}

	/**
	 * Not calling super also means fragment state is not saved, so a recreated activity rebuilds
	 * its fragments from onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		// Intentionally left empty: no instance state is saved.
	}

	private void unBindAudio() {

		// Null before showApplication, so destroying the activity during the splash unbinds
		// nothing; only controllers of type TYPE_AUDIO are cast and unbound.
		if (mPageControllers != null) {
			for (BasePageController curController : mPageControllers) {
				if (curController.getControllerType().equals(AppData.TYPE_AUDIO)) {
					((AudioController) curController).unbindAudioService(this);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// populate the menu from xml
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.menu, menu);

		// Returning true makes the inflated menu show.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.menu_settings:
			Intent settingsScreenIntent = new Intent(ConduitFragAct.this, SettingsScreen.class);
			// The settings screen receives the EULA URL from AppData under KEY_EULA_URL.
			settingsScreenIntent.putExtra(SettingsScreen.KEY_EULA_URL, AppData.getInstance().getEulaUrl());

			startActivity(settingsScreenIntent);

			handled = true;
			break;
		default:
			// Any other item falls back to the default handling and its result.
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Each array is passed as its own extra under a fixed key, together with the index the gallery
	 * opens at.
	 */
	public void showGallery(int selectedImageIndex, String[] imageUrls, String[] titles, String[] timesArr, String[] shareInfoTitles, String[] shareInfoSubjects, String[] shareInfoTexts) {
		Intent ImageGalleryIntent = new Intent(ConduitFragAct.this, PhotoGalleryActivity.class);
		ImageGalleryIntent.putExtra("SelectedImageIndex", selectedImageIndex);
		ImageGalleryIntent.putExtra("ImageUrls", imageUrls);
		ImageGalleryIntent.putExtra("Titles", titles);
		ImageGalleryIntent.putExtra("TimesArr", timesArr);
		ImageGalleryIntent.putExtra("ShareInfoTitles", shareInfoTitles);
		ImageGalleryIntent.putExtra("ShareInfoSubjects", shareInfoSubjects);
		ImageGalleryIntent.putExtra("ShareInfoTexts", shareInfoTexts);

		startActivity(ImageGalleryIntent);

	}

	public void openInternalBrowser(String url, boolean isHideNavBar) {
		Intent intentInternalBrowser = new Intent(ConduitFragAct.this, InternalBrowserActivity.class);
		intentInternalBrowser.putExtra("url", url);
		intentInternalBrowser.putExtra("is_hide_nav_bar", isHideNavBar);
		// Started for a result so that closeInternalBrowser can close it with finishActivity and
		// the same request code.
		startActivityForResult(intentInternalBrowser, INTERNAL_BROWSER_ACTIVITY_CODE);

	}

	public void closeInternalBrowser() {
		finishActivity(INTERNAL_BROWSER_ACTIVITY_CODE);
	}

	public BasePageController getController(int currentPageIndex) {
		// Works only after showApplication and with an index within the AppData pages list.
		return mPageControllers.get(currentPageIndex);
	}

	public boolean isSelectable(int index) {
		BasePageController controller = mPageControllers.get(index);
		String controllerType = controller.getControllerType();
		// Returns false only for call-us, mail-us and link controllers; for example, a TYPE_LINK
		// page gives false and any other type gives true.
		return !AppData.TYPE_CALL_US.equals(controllerType)
				&& !AppData.TYPE_MAIL_US.equals(controllerType)
				&& !AppData.TYPE_LINK.equals(controllerType);
	}

	public void showMap(double latitude, double longitude, String title, String address) {
		// Defaults isPageInNav to false, which always picks the slide transition.
		showMap(latitude, longitude, title, address, false);
	}

	public void showMap(double latitude, double longitude, String title, String address, boolean isPageInNav) {
		// Only one map runs at a time: a map that is already showing is finished before the new
		// one starts.
		if (isMapShowing) {
			hideMap();
		}

		Intent intent = new Intent(ConduitFragAct.this, MapsActivity.class);
		intent.putExtra(MapsActivity.POINT_KEY, new double[] { latitude, longitude });
		if (title != null) {
			intent.putExtra(MapsActivity.POINT_TITLE_KEY, title);
		}

		if (address != null) {
			intent.putExtra(MapsActivity.POINT_ADDRESS_KEY, address);
		}

		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int headerHeight = getHeaderHeight();
		int footerHeight = getFooterHeight();
		// Sent to MapsActivity in this order: header height, footer height, then the top of the
		// visible window frame.
		int[] dimensionsArr = new int[]{headerHeight, footerHeight, frame.top};
		intent.putExtra(MapsActivity.FOOTER_AND_HEADER_SIZE_KEY, dimensionsArr);
		// -1 means no transition. It stays -1 only when the map is opened from navigation that is
		// neither list nor grid, such as tabs.
		int transitionIn = -1;
		int transitionOut = -1;
		int navType = AppData.getInstance().getNavigationType();
		if (isPageInNav){
			switch (navType) {
			case AppData.NAV_LIST:
				boolean isRtl = AppData.getInstance().getAppLayout().getMeta().isRtl();
				// RTL layouts slide in from the left and others from the right; the out animation
				// uses the same side.
				transitionIn = isRtl ? R.anim.slide_in_left : R.anim.slide_in_right;
				transitionOut = isRtl ? R.anim.slide_out_left : R.anim.slide_out_right;
				break;
			case AppData.NAV_GRID:
				transitionIn = R.anim.fade_in;
				transitionOut = R.anim.fade_out;
				break;
			}
		}else{
			// Btn in webview or row in map page
			boolean isRtl = AppData.getInstance().getAppLayout().getMeta().isRtl();
			transitionIn = isRtl ? R.anim.slide_in_left : R.anim.slide_in_right;
			transitionOut = isRtl ? R.anim.slide_out_left : R.anim.slide_out_right;
		}
		
		if(transitionIn != -1){
			// The matching out animation is passed along under EXTRA_BACK_TRANSITION for
			// MapsActivity to use on the way back.
			intent.putExtra(MapsActivity.EXTRA_BACK_TRANSITION, transitionOut);
		}

		startActivityForResult(intent, MAP_ACTIVITY_CODE);
		if(transitionIn != -1){
			// Called right after starting the activity so it applies to that launch; an exit
			// animation of 0 gives this activity none.
			overridePendingTransition(transitionIn, 0);
		}
		// Set even if the map was already showing; hideMap or a back result clears it.
		isMapShowing = true;
	}

	private int getFooterHeight() {

		// Sum of the bottom tabs and ads heights. For example, 48 px tabs and 50 px ads give 98,
		// and with neither fragment present the result is 0.
		int footerHeight = 0;

		Fragment navFrag = getSupportFragmentManager().findFragmentById(R.id.bottom_tabs_container);
		if (navFrag != null) {
			// Measured heights stay 0 until the view has been through layout.
			footerHeight += navFrag.getView().getMeasuredHeight();
		}

		Fragment adsFrag = getSupportFragmentManager().findFragmentById(R.id.ads_container);
		if (adsFrag != null) {
			footerHeight += adsFrag.getView().getMeasuredHeight();
		}

		return footerHeight;
	}

	/**
	 * Returns the height of the header area of this activity TODO can be cached
	 * 
	 * @return the height of the header
	 */
	private int getHeaderHeight() {
		// Needs the header fragment added by showApplication, with its view created.
		return getHeaderFrag().getView().getMeasuredHeight();
	}

	@Override
	@Deprecated
	public void cancelLoadUrl() {
		// Cordova calls are forwarded to the web view fragment created in onCreate.
		mCordovaWvFragment.cancelLoadUrl();
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	@Deprecated
	public Context getContext() {
		return this;
	}

	@Override
	public Object onMessage(String id, Object data) {
		return mCordovaWvFragment.onMessage(id, data);
	}

	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
		mActivityResultCallback = plugin;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Results are routed by request code: the FacebookRequest code goes to FacebookRequest, a
		// map back result is handled here, and everything else goes to the remembered plugin.
		if (requestCode == FACEBOOK_ACTIVITY_CODE) {
			FacebookRequest.getInstance().onAuthrizationDone(requestCode, resultCode, intent);
		} else if (requestCode == MAP_ACTIVITY_CODE && resultCode == MapsActivity.BACK_BUTTON_PRESSED) {
			// Only when the web view is hidden is BACK replayed through dispatchKeyEvent, so this
			// activity's own back handling runs.
			if (!mCordovaWvFragment.isVisible()) {
				// Cordova move stuff around itself so we need to 'connect' all
				// the special handlers
				KeyEvent ev = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				this.dispatchKeyEvent(ev);
			}

			isMapShowing = false;
		} else {
			// Reached for any other code, including MAP_ACTIVITY_CODE with a result other than
			// BACK_BUTTON_PRESSED, which leaves isMapShowing true.
			CordovaPlugin callback = mActivityResultCallback;
			if (callback != null) {
				try {
					// Exceptions thrown by the plugin are caught and dropped, so they do not
					// escape onActivityResult.
					callback.onActivityResult(requestCode, resultCode, intent);
				} catch (final Exception e) {
					// what to do here
				}
			}
		}
	}

	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		// The plugin is remembered before starting, so the result reaches it in onActivityResult;
		// a later call replaces it.
		mActivityResultCallback = command;
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onPageClicked(int index) {
		// For tab navigation the tab strip is also updated; for example, NAV_TOP_TAB picks
		// top_tabs_container. List and grid leave -1, so only the controller is selected.
		int tabsContainerId = -1;
		int navType = AppData.getInstance().getNavigationType();
		if (navType == AppData.NAV_TOP_TAB) {
			tabsContainerId = R.id.top_tabs_container;
		} else if (navType == AppData.NAV_TAB) {
			tabsContainerId = R.id.bottom_tabs_container;
		}

		if (tabsContainerId != -1) {
			// In both top and bottom, we attached tabs fragment.
			TabsFragment tabsFrag = (TabsFragment) getSupportFragmentManager().findFragmentById(tabsContainerId);
			tabsFrag.selectPage(index);
		}

		// The controller performs the actual page switch and is given this activity to work with.
		mPageControllers.get(index).selectPage(this);
	}

	public void showApplication(){
		// The splash is dismissed before the content is built. Page controllers are created last,
		// so getController, isSelectable and onPageClicked work only once this method has run.
		removeSplashScreen();
		showHeader();

		// applyColors is given the application root view, which is made visible below.
		LayoutApplier.getInstance().applyColors(findViewById(R.id.application));

		setBackgroundImage();
		setNavigationView();
		findViewById(R.id.application).setVisibility(View.VISIBLE);
		// A boolean extra named "some" on the launching intent decides whether the audio panel is
		// shown; it defaults to false.
		boolean isMusicIntent = getIntent().getBooleanExtra("some", false);
		if (isMusicIntent) {
			showMusicControls();
		}
		createPageControllers();
	}

	private void showHeader() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment headerFrag = new HeaderFragment();
		// Using replace keeps one header, which getHeaderFrag finds by this container id.
		ft.replace(R.id.header_container, headerFrag);
		ft.commit();
	}

	public HeaderFragment getHeaderFrag() {
		return (HeaderFragment) getSupportFragmentManager().findFragmentById(R.id.header_container);
	}

	@Override
	public ExecutorService getThreadPool() {
		return mCordovaWvFragment.getThreadPool();

	}

	public void backButtonClicked() {
		// handle back
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		} else {
			finish();
		}
	}

	public CordovaWebViewFragment getWebViewFrag() {
		return mCordovaWvFragment;
	}

	public void hideMap() {
		if(isMapShowing){
			// Closes the map started with MAP_ACTIVITY_CODE; when no map is showing, nothing
			// happens.
			finishActivity(MAP_ACTIVITY_CODE);
			isMapShowing = false;
		}
	}
	
	/**
	 * Shows the ad image from url in a full-screen dialog, reports taps through callbackContext,
	 * and dismisses the dialog after duration milliseconds.
	 */
	public void showFullScreenAd(String url,final long duration, final CallbackContext callbackContext) {
		Display display = getWindowManager().getDefaultDisplay();
		LinearLayout root = new LinearLayout(this);
		root.setMinimumHeight(display.getHeight());
		root.setMinimumWidth(display.getWidth());
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.BLACK);
		root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 0.0F));
		
		ImageView imageView = new ImageView(this);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 0.0F));
		root.addView(imageView);
		
		// A tap reports success but leaves the dialog open; only BACK or the timer closes it.
		root.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The user clicked on the ad
				callbackContext.success();
				
			}
		});
		
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(url, imageView);
		final Dialog fullScreenAdDlg = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
			fullScreenAdDlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		fullScreenAdDlg.setContentView(root);
		// BACK cancels and so closes only the ad.
		fullScreenAdDlg.setCancelable(true);
		fullScreenAdDlg.show();
		
		// The Handler is bound to this thread's looper, so the dismiss runs on the UI thread after
		// duration ms; for example, 5000 closes the ad after five seconds. Dismissing a dialog
		// already closed by BACK has no effect.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				fullScreenAdDlg.dismiss();
				
			}
		}, duration);
		
	}
}
