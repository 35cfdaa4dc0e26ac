/*
 * Shows a web-module tab by loading its link into a new CordovaWebViewFragment in the app content
 * area. renderUI resets the back stack, records the tab, hides the map and sets the header home
 * button to pop the back stack. It then replaces app_content with the fragment, whose URL comes
 * from the matching WebModulePageData tab.
 */
package com.zalnovio.app.pages.webmodule;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.fragments.CordovaWebViewFragment;
import com.zalnovio.app.fragments.HeaderFragment;
import com.zalnovio.app.pages.BasePageController;

public class WebModuleController extends BasePageController {
	
	public WebModuleController(BasePageData data) {
		super(data);
	}

	@Override
	public Fragment getPageFragment() {
		return new CordovaWebViewFragment();
	}
	
	@Override
	protected void renderUI(final FragmentActivity activity, int tabIndex) {
		// Clearing the back stack first means that, under grid or list navigation, the home
		// button's single pop undoes only this transaction.
		clearBackStack(activity);
		
		mSelectedTab = tabIndex;
		ConduitFragAct main = (ConduitFragAct) activity;
		main.hideMap();
		HeaderFragment header = main.getHeaderFrag();
		header.addHomeButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.getSupportFragmentManager().popBackStack();
			}
		});

		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		Fragment contentFragment = getPageFragment();

		if (contentFragment != null) {
			// mPageData must be a WebModulePageData and tabIndex a valid tab index; otherwise the
			// cast or getTab throws.
			WebModulePageData.WebModuleTab tabData = ((WebModulePageData) mPageData).getTab(tabIndex);
			
            Bundle args = new Bundle();
            args.putString(CordovaWebViewFragment.ARG_URL, tabData.getLink());
			contentFragment.setArguments(args);
			
			activity.findViewById(R.id.app_content).setVisibility(View.VISIBLE);
			Utils.UI.setTransactionAnimByNav(ft);
            int navType = AppData.getInstance().getNavigationType();
            // grid and list navigation keep the page on the back stack
            if (navType == AppData.NAV_GRID || navType == AppData.NAV_LIST) {
            	ft.addToBackStack(null);	
            } else if (main.getWebViewFrag().isVisible()) {
            	ft.hide(main.getWebViewFrag());
        		activity.findViewById(R.id.webview_container).setVisibility(View.GONE);
            }
            ft.replace(R.id.app_content, contentFragment);
			ft.commit();
		}
	}
}
