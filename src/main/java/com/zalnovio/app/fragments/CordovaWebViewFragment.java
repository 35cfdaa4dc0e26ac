/*
 * Hosts a Cordova web view inside a fragment and acts as its CordovaInterface. onCreateView builds
 * a new web view from the arguments (URL, optional button binding, optional transparent
 * background) and loads the URL. onPause and onDestroy pass lifecycle events on to the web view.
 * The hosting activity must be a ConduitFragAct: its header fragment loses the home button when
 * this fragment is destroyed and the refresh button when this fragment is hidden. The
 * activity-result and message hooks are empty, so plugins get no activity results or message
 * replies through this fragment.
 */
package com.zalnovio.app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;

/**
 * A cordova webView fragment that load web context.
 */
public class CordovaWebViewFragment extends Fragment implements
		CordovaInterface {

	public static final String ARG_URL = "ArgUrl";
	public static final String ARG_BIND_BUTTONS = "ArgBindButtons";
	public static final String ARG_TANSPARENT_BG = "ArgTransBg";

	CordovaWebView mCordovaWebView;
	/**
	 * One cached pool per fragment instance, handed to plugins through getThreadPool.
	 */
	private final ExecutorService mThreadPool = Executors.newCachedThreadPool();

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The view can be recreated for the same fragment instance, so the previous web view is
		// destroyed before it is replaced.
		if (mCordovaWebView != null) {
			mCordovaWebView.destroy();
		}
		mCordovaWebView = (CordovaWebView) inflater.inflate(
				R.layout.cordova_webview, null);

		if (getArguments().getBoolean(ARG_BIND_BUTTONS, false) == true) {
			mCordovaWebView.bindButton(true);
		}
		
		if (getArguments().getBoolean(ARG_TANSPARENT_BG, false) == true) {
			mCordovaWebView.setBackgroundColor(Color.TRANSPARENT);
			// setLayerType exists only from Honeycomb on, so older devices keep just the
			// transparent background colour.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mCordovaWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}
		
		mCordovaWebView.loadUrl(getArguments().getString(ARG_URL));
		return mCordovaWebView;
	}

	@Override
	public void onPause() {
		super.onPause();
		mCordovaWebView.handlePause(true);
	}

	@Deprecated
	@Override
	public void cancelLoadUrl() {
	}

	@Deprecated
	@Override
	public Context getContext() {
		// Returns null while the fragment is not attached.
		return getActivity();
	}

	@Override
	public ExecutorService getThreadPool() {
		return mThreadPool;
	}

	@Override
	public Object onMessage(String id, Object data) {
		return null;
	}

	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {

	}

	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent,
			int requestCode) {

	}

	@Override
	public void onDestroy() {
		// Remove the back to list button
		HeaderFragment headerFrag = ((ConduitFragAct) getActivity()).getHeaderFrag();
		if (headerFrag != null) {
			headerFrag.removeHomeButton();
		}
		mCordovaWebView.handleDestroy();
		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
        if (hidden) {
        	// remove the refresh button from the header
        	FragmentActivity activity = getActivity();
        	// The hidden state can change while the fragment is detached, when there is no
        	// activity through which to reach the header.
        	if (activity != null) {
	        	HeaderFragment headerFrag = ((ConduitFragAct) activity).getHeaderFrag();
	        	if (headerFrag != null) {
	        		headerFrag.removeRefreshButton();
	        	}
        	}
        }
	}

}
