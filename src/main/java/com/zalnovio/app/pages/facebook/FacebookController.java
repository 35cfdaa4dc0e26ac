/*
 * Drives a Facebook feed page: it supplies the list fragment and a FeedData for each tab, and a
 * tap on a post opens its comments. onItemClicked builds a fresh CommentsListData that shares the
 * selected tab's callback context and asks PagesManager to load it for the post's object id. It
 * then pushes FacebookDetailsFragment, which later calls getCommentPageData to get that same list
 * object. A tap must therefore come first, or the fragment gets null.
 */
package com.zalnovio.app.pages.facebook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.zalnovio.app.PagesManager;
import com.zalnovio.app.R;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.data.BaseListData;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.facebook.FacebookPageData.CommentsListData;
import com.zalnovio.app.pages.facebook.FacebookPageData.FacebookEntry;
import com.zalnovio.app.pages.facebook.FacebookPageData.FeedData;

import org.apache.cordova.api.CallbackContext;

public class FacebookController extends BaseCmsPageController {

    /**
     * Comment list of the most recently tapped post; each tap replaces it, and it is null before
     * the first tap.
     */
    private CommentsListData mCommentsList;

    public FacebookController(BasePageData pageData) {
        super(pageData);
    }

    @Override
    public Fragment getPageFragment() {
        return new FacebookListFragment();
    }

    @Override
    protected ItemData createItemData(int tabIndex) {
        return new FeedData();
    }

    public BaseListData getCommentPageData(CallbackContext callbackContext, String objectId) {
        return mCommentsList;
    }

    public void onItemClicked(FragmentActivity activity, int itemIndex) {
        FacebookEntry item = (FacebookEntry)mItemsLists.get(mSelectedTab).getItem(itemIndex);
        CallbackContext callbackContext = mItemsLists.get(mSelectedTab).getCallbackContext();
        mCommentsList = new CommentsListData();
        mCommentsList.setCallbackContext(callbackContext);
        PagesManager.getInstance().getPageSubData(mCommentsList, item.getObjectId());

        Fragment fragment = new FacebookDetailsFragment();
        Bundle arguments = new Bundle();
        // Passes the page, tab and item indices rather than the entry, so the details fragment
        // looks the post up again through the controller.
        arguments.putInt(KEY_PAGE_INDEX, mPageIndex);
        arguments.putInt(KEY_TAB_INDEX, mSelectedTab);
        arguments.putInt(KEY_ITEM_INDEX, itemIndex);
        fragment.setArguments(arguments);

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // In right-to-left layouts the slide directions are mirrored; the four animations are the
        // enter and exit pair, then the reverse pair used when Back pops the transaction.
        if (AppData.getInstance().getAppLayout().getMeta().isRtl()) {
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right 
                    , R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left 
                    , R.anim.slide_in_left, R.anim.slide_out_right);
        }
        transaction.replace(R.id.app_content, fragment);
        // Adding the transaction to the back stack lets Back return to the feed list.
        transaction.addToBackStack(null);
        transaction.commit();
    }

}
