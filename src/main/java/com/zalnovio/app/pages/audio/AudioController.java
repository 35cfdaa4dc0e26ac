/*
 * Controls an audio page whose ItemData list holds one entry per album, not per tab, and links the
 * page's fragments to a bound AudioService. Selecting a tab only refreshes data already fetched;
 * an album's first request comes from onAlbumClick, which then opens its track list through
 * onItemClicked. The service connection callbacks set or clear mBinder, and setTracks, playTrack
 * and onTrackClick go through that binder. Tapping a track starts playback, shows the track detail
 * on the back stack and adds the audio panel if it is absent.
 */
package com.zalnovio.app.pages.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.zalnovio.app.PagesManager;
import com.zalnovio.app.R;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;
import com.zalnovio.app.pages.BaseCmsPageController;

import java.util.ArrayList;

public class AudioController extends BaseCmsPageController {
	/**
	 * Set by onServiceConnected, cleared on disconnect or unbind; null while a bind is still
	 * pending.
	 */
	private AudioService.LocalBinder mBinder;
	/**
	 * True from a successful bindService call until unbindAudioService, even before the connection
	 * callback arrives.
	 */
	private boolean mBound;
	public AudioController(BasePageData pd) {
		super(pd);
		// Replaces the per-tab list the superclass constructor built, so entries follow the album
		// count: with two tab titles and five albums the list ends with five entries.
		mItemsLists = new ArrayList<ItemData>();
		int albumCount = ((AudioPageData)pd).getItems().size();
		for (int i = 0; i < albumCount;i++)
		{
			mItemsLists.add(i,createItemData(i));
		}
	}
	
	@Override
	protected ItemData createItemData(int tabIndex) {
		return new AudioPageData.AudioItemData();
	}
	
	@Override
	public Fragment getPageFragment()
	{
		AudioPageData apd = (AudioPageData)mPageData;
		// More than one album shows the album page; one or no album goes straight to the track
		// list.
		if (apd.getItems().size() > 1)
		{
			return new AudioPageFragment();
		}else
		{
			return new AudioListFragment();
		}
	}
	
	@Override
	public void selectTab(FragmentActivity activity, int tabNumber) {
		if (mItemsLists.size() > tabNumber)
		{
			ItemData pageTabData = getTabData(tabNumber);
			// Never requests initial data here; a tab is only refreshed once it has a callback
			// context and asks for a refresh.
			if (pageTabData != null && pageTabData.getCallbackContext() != null && pageTabData.isRefreshNeeded())
			{
				PagesManager.getInstance().refreshPageTab(pageTabData.getCallbackContext(), pageTabData);
			}
			renderUI(activity,tabNumber);
		}
	}
	
	public Fragment getPageDetailFragment()
	{
		return new AudioListFragment();
	}
	
	public void onAlbumClick(FragmentActivity activity,int tabNumber)
	{
		PagesManager.getInstance().requestPageInitialData(tabNumber, mPageData.getId(), mItemsLists.get(tabNumber));
		// Set before onItemClicked, whose Bundle takes the tab index from mSelectedTab when
		// animation is true, so it names this album.
		mSelectedTab = tabNumber;
		onItemClicked(activity,tabNumber,true);
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		 // Called when the connection with the service disconnects unexpectedly
		    public void onServiceDisconnected(ComponentName className) {
		        mBinder = null;
		    }
		    
		    public void onServiceConnected(ComponentName className, IBinder service) {
		    	mBinder = (AudioService.LocalBinder) service;
		    }
	};
	
	public boolean bindAudioService(FragmentActivity activity) {
		// With a binder already present, returns true without binding again.
		if (mBinder == null) {
			Intent intent = new Intent(activity, AudioService.class);
			// BIND_AUTO_CREATE creates the service if needed; a false result leaves mBound
			// unchanged.
			if (!activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
				return false;
			}
			mBound = true;
		}

		return true;
	}

	public void unbindAudioService(FragmentActivity activity) {
		// A bind still waiting for its connection is released too.
		if (mBound) {
			activity.unbindService(mConnection);
			mBound = false;
			mBinder = null;
		}
	}

	public boolean playTrack(int index) {
		// Requires a connected service, since mBinder is used without a check.
		return mBinder.play(index);
	}

	public boolean setTracks(AudioService.Track[] tracks) {
		if (mBinder != null) {
			return mBinder.setTracks(tracks);
		} else {
			// Before the connection arrives the tracks are not handed over and the caller gets
			// false.
			return false;
		}
	}
	
	 public void onTrackClick(FragmentActivity activity,int tabIndex,int itemIndex)
	 {
		 mBinder.play(itemIndex);
		 
		Fragment detailFragment = new AudioDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_PAGE_INDEX, mPageIndex);
		bundle.putInt(KEY_TAB_INDEX, tabIndex);
		bundle.putInt(KEY_ITEM_INDEX, itemIndex);
		detailFragment.setArguments(bundle);
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		if (AppData.getInstance().getAppLayout().getMeta().isRtl()) {
			ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right,
					R.anim.slide_in_right, R.anim.slide_out_left);
		} else {
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
					R.anim.slide_in_left, R.anim.slide_out_right);
		}
		ft.replace(R.id.app_content, detailFragment);
		ft.addToBackStack(null);
		ft.commit();

		// Add the audio panel if it doesn't exist
		Fragment audioPanelFragment = activity.getSupportFragmentManager()
				.findFragmentById(R.id.music_layout_container);
		// The panel goes in its own transaction outside the back stack, so going back from the
		// detail leaves the panel in place.
		if (audioPanelFragment == null) {
			FragmentTransaction panelTransaction = activity
					.getSupportFragmentManager().beginTransaction();
			audioPanelFragment = new AudioPanelFragment();
			panelTransaction.replace(R.id.music_layout_container, audioPanelFragment);
			panelTransaction.commit();
		}
	 }
}
