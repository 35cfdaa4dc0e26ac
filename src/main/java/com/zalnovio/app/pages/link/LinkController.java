/*
 * Opens the chosen tab's link in the app's internal browser. renderUI looks the tab up in the page
 * data and needs the activity to be a ConduitFragAct.
 */
package com.zalnovio.app.pages.link;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.pages.BasePageController;

public class LinkController extends BasePageController {

    public LinkController(BasePageData pageData) {
        super(pageData);
    }

    @Override
    protected void renderUI(FragmentActivity activity, int index) {
        String link = ((LinkPageData) mPageData).getTab(index).getLink();
        // A tab whose link is null opens nothing.
        if (link != null) {
            ((ConduitFragAct) activity).openInternalBrowser(link, false);
        }
    }

}
