/*
 * Shows a map tab by passing its center, header and text to ConduitFragAct.showMap. A tab with no
 * center is shown at latitude 0 and longitude 0.
 */
package com.zalnovio.app.pages.map;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.pages.BasePageController;

public class MapPageController extends BasePageController {

    public MapPageController(BasePageData pageData) {
        super(pageData);
    }

    @Override
    protected void renderUI(FragmentActivity activity, int index) {
        // The casts require the page data to be MapPageData and the activity a ConduitFragAct; if
        // either differs, a ClassCastException is thrown.
        MapPageData.MapTab tabData = ((MapPageData) mPageData).getTab(index);
        ConduitFragAct conduitFragAct = (ConduitFragAct) activity;
        MapPageData.MapCenter center = tabData.getCenter();
        if (center != null) {
            conduitFragAct.showMap(center.getLat(), center.getLng(), tabData.getHeader(), tabData.getText(), true);
        } else {
            conduitFragAct.showMap(0, 0, tabData.getHeader(), tabData.getText(), true);
        }
    }

}
