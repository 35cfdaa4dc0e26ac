/*
 * Connects JavaScript ad requests to the native screen. displayAd reads an ad's type and its text
 * or image URL, then passes them on the UI thread to the AdsListener held by the application. It
 * keeps that call's callback open so that onAdClicked can later report clicks through it.
 * loadFullAd preloads a full-screen image through ImageLoader and reports only whether the load
 * worked. displayFullAd gives the activity an image URL and duration to show. The static instance
 * lets native code reach the plugin to report clicks.
 */
package com.zalnovio.app.cplugins;

import android.graphics.Bitmap;
import android.view.View;
import android.util.Log;

import com.zalnovio.app.ConduitApp;
import com.zalnovio.app.ConduitFragAct;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ads extends CordovaPlugin {
	private static final String TAG = Ads.class.getName();
	
	/**
	 * Key in the ad JSON whose integer value is one of the three DISPLAY_TYPE codes below.
	 */
	public static String DISPLAY_TYPE = "displayType";
	public static final int DISPLAY_TYPE_NONE = 0;
	public static final int DISPLAY_TYPE_TEXT = 1;
	public static final int DISPLAY_TYPE_IMG = 2;
	
	public static final String ARG_ADS_CONTENT = "content";
	
	private static final String DISPLAY_AD = "displayAd";
	private static final String DISPLAY_FULL_AD = "displayFullAd";
	
	private static final String LOAD_FULL_AD = "loadFullScreenAd";
	private static final String KEY_IMAGE_URL = "imageUrl";
	private static final String KEY_DURATION = "duration";
	
	private static final String KEY_TEXT = "text";
	
	public interface AdsListener {
		void onNewAd(int adType, String adsContent);
	}
	
	private CallbackContext mAdClickedCallbackCtx;
	/**
	 * Set by the constructor, so it holds the most recently constructed plugin and stays null
	 * until Cordova builds one.
	 */
	private static Ads instance;
	
	public Ads(){
		instance = this;
	}
	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		
		// Stays false for an action this plugin doesn't know, which lets Cordova treat it as
		// unhandled.
		boolean result = false;
		
		try {
			
			if (action.equals(DISPLAY_AD)){
				result = true;
				displayAd(args.getJSONObject(0), callbackContext);
			}else if (action.equals(LOAD_FULL_AD)){
				result = true;
				loadFullAd(args.getString(0), callbackContext);
			}else if (action.equals(DISPLAY_FULL_AD)){
				result = true;
				displayFullAd(args.getJSONObject(0), callbackContext);
			}
			
		} catch (Exception e) {
			// A missing argument, or a JSONException from displayFullAd, ends here, and the action
			// still counts as handled.
			callbackContext.error("Illegal arguments");
			result = true;
		}
		
		return result;
	}
	
	private void displayFullAd(JSONObject adJson, final CallbackContext callbackContext) throws JSONException {
		
		// Both keys are required, and a missing one throws before any UI work is queued.
		final long duration = adJson.getLong(KEY_DURATION);
		final String imageUrl = adJson.getString(KEY_IMAGE_URL);
		
		cordova.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The cast assumes the host activity is a ConduitFragAct.
				ConduitFragAct activity = (ConduitFragAct) cordova.getActivity();
				activity.showFullScreenAd(imageUrl, duration, callbackContext);
			}
		});
		
	}

	private void loadFullAd(String adUrl, final CallbackContext callbackContext) {
		
		ImageLoader imageLoader = ImageLoader.getInstance();
		// The load runs asynchronously, and only its outcome is sent back; the bitmap itself never
		// reaches JavaScript.
		imageLoader.loadImage(adUrl, new SimpleImageLoadingListener(){
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				callbackContext.success();
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				// UIL 1.8's FailReason is a class; its type is the enum that 1.7 passed.
				callbackContext.error(failReason.getType().toString());
			}
		});
	}

	public static Ads getInstance(){
		return instance;
	}
	
	private void displayAd(JSONObject adInfo, CallbackContext callbackContext){
		
		try {
			
			// When the activity is closing, the method returns without sending any result on the
			// callback.
			if (cordova.getActivity().isFinishing()){
				return;
			}
			
			// Stored before parsing so that sendNoResult and later onAdClicked calls use this
			// context; each displayAd call replaces the previous one.
			mAdClickedCallbackCtx = callbackContext;
			
			final int adType = adInfo.getInt(DISPLAY_TYPE);
			
			// A type-0 ad is answered at once; there is nothing to show.
			if (adType == DISPLAY_TYPE_NONE){
				callbackContext.success();
				return;
			}
			
			String adsContent = null;
			if (adType == DISPLAY_TYPE_TEXT){
				adsContent = adInfo.getString(KEY_TEXT);
			}else{
				// Every type other than text and none, such as image, reads "imageUrl".
				adsContent = adInfo.getString(KEY_IMAGE_URL);
			}
			final String content = adsContent;
			final AdsListener adsListener = ((ConduitApp)cordova.getActivity().getApplicationContext()).getAdsListener();
			if (adsListener != null){
				cordova.getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						adsListener.onNewAd(adType, content);
					}
				});
			}else{
				callbackContext.error("no ads listener");
			}
			
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			callbackContext.error("Illegal arguments");
			return;
		}
		
		// NO_RESULT with keepCallback leaves the JavaScript callback open so that a later click
		// can still deliver OK on it.
		sendNoResult();
	}

	/**
	 * Requires an earlier displayAd to have stored a context; keepCallback lets repeated clicks
	 * reach the same callback.
	 */
	public void onAdClicked() {
		PluginResult pr = new PluginResult(PluginResult.Status.OK);
		pr.setKeepCallback(true);
		mAdClickedCallbackCtx.sendPluginResult(pr);
	}
	
	private void sendNoResult() {
		PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
		pr.setKeepCallback(true);
		mAdClickedCallbackCtx.sendPluginResult(pr);
	}
}
