/*
 * Application object that holds the shared AppData and the ads listener for other components. It
 * keeps a static reference to itself so that getFilesDirStat can reach the files directory without
 * being passed a Context.
 */
package com.zalnovio.app;

import android.app.Application;

import com.zalnovio.app.cplugins.Ads;
import com.zalnovio.app.data.AppData;

import java.io.File;

public class ConduitApp extends Application {

	private static ConduitApp s_this;

	private AppData m_appData;
	private Ads.AdsListener mAdsListener;
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Application.onCreate runs before any activity starts, so getFilesDirStat works from then
		// on.
		s_this = this;
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();

		s_this = null;
	}
	
	public AppData getAppData() {
		return m_appData;
	}
	
	public void setAppData(AppData appData) {
		m_appData = appData;
	}
	
	/*
	 * general Android context data
	 */
	public static File getFilesDirStat() {
		return s_this.getFilesDir();
	}

	public Ads.AdsListener getAdsListener() {
		return mAdsListener;
	}

	public void setAdsListener(Ads.AdsListener mAdsListener) {
		this.mAdsListener = mAdsListener;
	}
}
