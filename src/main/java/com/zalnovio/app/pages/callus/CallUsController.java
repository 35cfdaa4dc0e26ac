/*
 * Turns a call-us tab into a phone dial: renderUI reads the tab's number from CallUsPageData and
 * opens the dialer with a tel: URI. It does nothing when the number is missing or no dialer app is
 * installed.
 */
package com.zalnovio.app.pages.callus;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.pages.BasePageController;

public class CallUsController extends BasePageController {

    public CallUsController(BasePageData pageData) {
        super(pageData);
    }

    @Override
    protected void renderUI(FragmentActivity activity, int tabIndex) {
        // Casts the page data to CallUsPageData; getTab throws if tabIndex is outside the parsed
        // item list.
        String phone = ((CallUsPageData)mPageData).getTab(tabIndex).getPhone();
        if (phone != null) {
            // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call
            // to the user.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phone));
            try {
               activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                //do nothing 
            }
        }
    }

}
