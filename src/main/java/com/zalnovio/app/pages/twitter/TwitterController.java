/*
 * Runs a Twitter page: it supplies the list and detail fragments, and it keeps a stack of
 * drill-down tweet lists opened from "@user" and "#query" links. A link press pushes a new list
 * data that reuses its parent's callback context. It then replaces the content with a list
 * fragment whose tab index is -1, and that fragment pops the stack again through listOnDestroy
 * when it is destroyed. Everywhere, tab index -1 means the top of this stack rather than a real
 * tab. Any other link goes to PagesManager as a new page.
 */
package com.zalnovio.app.pages.twitter;

import android.content.Intent;
import android.net.Uri;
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
import com.zalnovio.app.pages.twitter.TwitterPageData.TwitterEntry;

import java.util.Stack;

import org.apache.cordova.api.CallbackContext;

public class TwitterController extends BaseCmsPageController {
	
	public static final String KEY_LINK = "link";
	
	/**
	 * The top of the stack is the list shown by the newest drill-down fragment. It is pushed in
	 * onLinkPressed, popped in listOnDestroy and emptied in selectTab.
	 */
	private Stack<TwitterPageData.TweetsListData> mTweetLists = new Stack<TwitterPageData.TweetsListData>();
	
	/**
	 * Constructor
	 * @param data the page data
	 */
	public TwitterController(BasePageData data) {
		super(data);
	}
	
	
	@Override
	public Fragment getPageFragment() {
		return new TwitterListFragment();
	}

	@Override
	public Fragment getPageDetailFragment() {
		return new TwitterDetailsFragment();
	}

	public TwitterPageData.TwitterEntry getTwitterEntry(int entryIndex) {
		// Reads from the top drill-down list only, so it is meant for fragments opened with tab
		// index -1. Stack.peek throws EmptyStackException when no drill-down is open.
		return (TwitterEntry) mTweetLists.peek().getItem(entryIndex);
	}	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void selectTab(FragmentActivity act, int tabIndex) {
		// Drill-down lists belong to the tab they were opened from, so they are dropped before
		// switching tabs.
		mTweetLists.clear();
		super.selectTab(act,tabIndex);
	}
	
	public void listOnDestroy() {
		// The guard keeps a destroy that comes after selectTab has already cleared the stack from
		// throwing on pop.
		if (mTweetLists.size()>0) {
			mTweetLists.pop();
		}
	}

	@Override
	public BaseListData getTabData(int tabIndex) {
		// tab index -1 refers to the most recently opened drill-down list
		return (tabIndex == -1) ? mTweetLists.peek() : (BaseListData) super.getTabData(tabIndex);	
	}

	public void onFollowPressed(FragmentActivity activity, String userName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/" + userName));
		activity.startActivity(intent);
	}

	/**
	 * "@user" and "#query" links open a nested tweet list; any other link opens as a new page.
	 */
	public void onLinkPressed(FragmentActivity activity, String link, int tabIndex) {
		if (link.startsWith("@") || link.startsWith("#")) {
			
			TwitterListFragment fragment = new TwitterListFragment();
			
			TwitterPageData.TweetsListData listData = new TwitterPageData.TweetsListData();
			listData.setType(link.startsWith("@") ? TwitterPageData.TweetsListData.TYPE_USER : TwitterPageData.TweetsListData.TYPE_QUERY);
			CallbackContext callback;
			// A nested list takes its callback context from the list it was opened from: the top
			// drill-down for tab -1, otherwise the tab's item list.
			if (tabIndex == -1) {
				callback = mTweetLists.peek().getCallbackContext();
			}else {
				callback = mItemsLists.get(tabIndex).getCallbackContext();
			}
			
			listData.setCallbackContext(callback);
			// The list is pushed before the transaction is committed, so it is the stack top when
			// the new fragment asks for tab -1.
			mTweetLists.add(listData);
			
			Bundle args = new Bundle();
			args.putString(TwitterController.KEY_LINK, link);
			args.putInt(KEY_PAGE_INDEX, mPageIndex);
			args.putInt(KEY_TAB_INDEX, -1);
			fragment.setArguments(args);					
			
			FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
			// In RTL layouts the enter, exit and pop animations are mirrored so the new list
			// slides in from the opposite side.
			if (AppData.getInstance().getAppLayout().getMeta().isRtl()) {
				transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, 
						R.anim.slide_in_right, R.anim.slide_out_left);
			}else {
				transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, 
						R.anim.slide_in_left, R.anim.slide_out_right);	
			}
			transaction.replace(R.id.app_content, fragment);
			// The back stack entry lets Back remove the fragment, and its onDestroy pops the
			// matching stack entry.
			transaction.addToBackStack(null);
			transaction.commit();
		}
		else if (link != null) {
			// The current list data, found by the same tab index rule, is passed along with the
			// link.
			PagesManager.getInstance().openNewPage(getTabData(tabIndex), link);			
		}

	}
	
	@Override
	protected ItemData createItemData(int tabIndex) {
		TwitterPageData.TweetsListData itemData = new TwitterPageData.TweetsListData();
		// The page is looked up by mPageIndex; tabIndex picks the feed within that page.
		TwitterPageData pageData = (TwitterPageData) AppData.getInstance().getPages().get(mPageIndex);
		itemData.setType(pageData.getItemType(tabIndex));		
		return itemData;
	}
	
}
