package com.zalnovio.app.pages.mailus;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.pages.BasePageController;

public class MailUsController extends BasePageController {

    public MailUsController(BasePageData pageData) {
        super(pageData);
    }

    @Override
    protected void renderUI(FragmentActivity activity, int tabIndex) {
        // The cast holds only for a controller built with MailUsPageData, and tabIndex must be an
        // index into its items.
        String email = ((MailUsPageData)mPageData).getTab(tabIndex).getEmail();
        // A tab without an email opens nothing.
        if (email != null) {
            // ACTION_SENDTO with a mailto: URI opens a new mail to the address in the mail app.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:" + email));
            // Devices without a mail app throw here; the tap then has no effect.
            try {
               activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                //do nothing 
            }
        }
    }

}
