/*
 * Base controller for one app page, holding its page data, its position in the app's page list and
 * the selected tab. selectPage removes the header refresh button and selects the default tab, and
 * selectTab renders it. renderUI empties the back stack, records the tab and, when getPageFragment
 * returns a fragment, swaps it into app_content with the tab and page indexes as arguments. The
 * activity passed to these methods must be a ConduitFragAct, since they cast it.
 */
package com.zalnovio.app.pages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.data.BasePageData;

public class BasePageController {
	
	public static final String KEY_PAGE_INDEX = "page_index";
	
	public static final String KEY_TAB_INDEX = "tab_index";
	
	public BasePageController(BasePageData pd)
	{
		mPageData = pd;
		// indexOf yields -1 when the page data is not in the app's page list, and that value then
		// reaches fragments as their page index.
		mPageIndex = AppData.getInstance().getPages().indexOf(mPageData);
		mSelectedTab = mPageData.getDefaultTabIndex();
	}
	
	protected BasePageData mPageData;
	
	protected int mPageIndex;
	
	protected int mSelectedTab;
	
	public void selectPage(FragmentActivity activity)
	{	
		((ConduitFragAct)activity).getHeaderFrag().removeRefreshButton();
		selectTab(activity,mPageData.getDefaultTabIndex());
	}
	
	public void selectTab(FragmentActivity activity,int tabNumber)
	{
		renderUI(activity,tabNumber);
	}
	
	/**
	 * With null, renderUI still clears the back stack and hides the map but skips the fragment
	 * transaction; subclasses supply the page's fragment.
	 */
	public Fragment getPageFragment(){
		return null;
	}

	public String getControllerType() {
		return mPageData.getType();
	}

	public BasePageData getPageData() {
		return mPageData;
	}
	
	protected void renderUI(FragmentActivity activity, int tabIndex)
	{
		// Emptied before the new page is shown, so each render starts from fresh history; in grid
		// or list navigation the new page then becomes the only entry.
		clearBackStack(activity);
		mSelectedTab = tabIndex;
		ConduitFragAct ca = (ConduitFragAct)activity;
		ca.hideMap();
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		Fragment fr = getPageFragment();
		if (fr != null)
		{
			Bundle bundle = new Bundle();
			bundle.putInt(KEY_TAB_INDEX, tabIndex);
			bundle.putInt(KEY_PAGE_INDEX, mPageIndex);
			fr.setArguments(bundle);
			activity.findViewById(R.id.app_content).setVisibility(View.VISIBLE);

			Utils.UI.setTransactionAnimByNav(ft);
			
			int curNavType = AppData.getInstance().getNavigationType();
			// For list and grid navigation the page goes on the back stack; for the others the web
			// view fragment is hidden instead, since it shares the screen with app_content.
			if (curNavType == AppData.NAV_GRID || curNavType == AppData.NAV_LIST)
			{
				ft.addToBackStack(null);
			}else
			{
				if (ca.getWebViewFrag().isVisible())
				{
					ft.hide(ca.getWebViewFrag());
					activity.findViewById(R.id.webview_container).setVisibility(View.GONE);
				}
			}
			ft.replace(R.id.app_content, fr);
			ft.commit();
		}
	}
	
	protected void clearBackStack(FragmentActivity activity)
	{
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry; the pop itself runs
		// asynchronously.
		activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}


}
