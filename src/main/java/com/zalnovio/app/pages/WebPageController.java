package com.zalnovio.app.pages;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.PagesManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.fragments.CordovaWebViewFragment;

/**
 * Controller for pages shown in the shared Cordova web view fragment instead of in app_content.
 */
public class WebPageController extends BasePageController {

	public WebPageController(BasePageData pd) {
		super(pd);
	}
	
	
	@Override
	public void selectPage(FragmentActivity activity)
	{
		clearBackStack(activity);
		ConduitFragAct ca = (ConduitFragAct)activity;
		ca.hideMap();
		// No ItemData is passed, so the result is not stored on a tab object.
		PagesManager.getInstance().requestPageInitialData(mPageData.getDefaultTabIndex(),mPageData.getId(),null);
		CordovaWebViewFragment cwvf = ca.getWebViewFrag();
		// search for the current visible fragment
		Fragment curActiveFrag = activity.getSupportFragmentManager()
				.findFragmentById(R.id.app_content);
		// start transaction that sets animations of the active page
		FragmentTransaction ft = activity.getSupportFragmentManager()
				.beginTransaction();
		int curNavType = AppData.getInstance().getNavigationType();
		// Same list and grid navigation types that BasePageController.renderUI puts on the back stack.
		boolean addToBackStack = (curNavType == AppData.NAV_GRID || curNavType == AppData.NAV_LIST);
		Utils.UI.setTransactionAnimByNav(ft);

		//hide current active frag in case its visible
		if (curActiveFrag != null && curActiveFrag.isVisible())
			ft.hide(curActiveFrag);

		// The web view container view is made visible as well, because renderUI sets it to GONE
		// when it hides the fragment.
		if (cwvf.isHidden()) {
			activity.findViewById(R.id.webview_container).setVisibility(View.VISIBLE);
			ft.show(cwvf);
		}
		if (addToBackStack)
		{
			ft.addToBackStack(null);
		}else
		{
			// Without the back stack, app_content is gone entirely so only the web view remains
			// visible.
			activity.findViewById(R.id.app_content).setVisibility(View.GONE);
		}
		ft.commit();
	}
}
