/*
 * Gives the base page controller one ItemData per tab, built in the constructor through the
 * subclass hook createItemData. Selecting a tab asks PagesManager for initial data when the tab
 * has no callback context yet, or for a refresh when it has one and reports isRefreshNeeded, and
 * then renders the page. Clicking an item opens the fragment from getPageDetailFragment over
 * app_content, passing page, tab and item indexes in a Bundle and pushing the change on the back
 * stack.
 */
package com.zalnovio.app.pages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.zalnovio.app.PagesManager;
import com.zalnovio.app.R;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseCmsPageController extends BasePageController{
	public static final String KEY_CALL_BACK_ID = "call_back_id";
	
	public static final String KEY_ITEM_INDEX = "item_index";
	
	protected List<ItemData> mItemsLists = new ArrayList<ItemData>();
	
	/**
	 * Called from this class's constructor, before any subclass field initializer has run, so an
	 * override must not depend on subclass fields.
	 */
	protected abstract ItemData createItemData(int tabIndex);
	
	public BaseCmsPageController(BasePageData pageData) {
		super(pageData);
		int tabCount = pageData.getPageTabsTitles().size();
		for (int i = 0; i < tabCount;i++)
		{
			// One entry per tab title: with three titles, indexes 0, 1 and 2 each get their own
			// ItemData.
			mItemsLists.add(i,createItemData(i));
		}
		
	}
	
	@Override
	public void selectTab(FragmentActivity activity, int tabNumber) {
		// A tab number at or past the list size does nothing: no data request and no render.
		if (mItemsLists.size() > tabNumber)
		{
			ItemData pageTabData = getTabData(tabNumber);
			//fetch only if never fetched or has items that need refreshing
			if (pageTabData == null || pageTabData.getCallbackContext() == null)
			{
				PagesManager.getInstance().requestPageInitialData(tabNumber,mPageData.getId(),mItemsLists.get(tabNumber));
			}else if (pageTabData.isRefreshNeeded()) {
				PagesManager.getInstance().refreshPageTab(pageTabData.getCallbackContext(), pageTabData);
			}
			renderUI(activity,tabNumber);
		}
	}
	public ItemData getTabData(int index)
	{
		return mItemsLists.get(index);
	}
	
	public void onItemClicked(FragmentActivity activity,int position,boolean animation)
	{
		Fragment detailsFragment = getPageDetailFragment();
		if (detailsFragment != null)
		{
			Bundle bundle = new Bundle();
			bundle.putInt(KEY_PAGE_INDEX, mPageIndex);
			// -1 as tab index marks a click made without animation; otherwise the currently
			// selected tab is passed.
			bundle.putInt(KEY_TAB_INDEX, animation?mSelectedTab:-1);
			bundle.putInt(KEY_ITEM_INDEX, position);
			detailsFragment.setArguments(bundle);
			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
			// Right-to-left layouts mirror the slide directions, so the detail page enters from
			// the left and the back transition reverses it.
			if (AppData.getInstance().getAppLayout().getMeta().isRtl())
			{
				ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right,
						R.anim.slide_in_right, R.anim.slide_out_left);
			}else
			{
				ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
						R.anim.slide_in_left, R.anim.slide_out_right);
			}
			ft.replace(R.id.app_content,detailsFragment);
			ft.addToBackStack(null);
			ft.commit();
		}
	}
	
	/**
	 * Returning null makes onItemClicked do nothing; subclasses return the fragment to open.
	 */
	public Fragment getPageDetailFragment()
	{
		return null;
	}

}
