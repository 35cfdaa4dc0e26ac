/*
 * Shows one tweet in full: the author header with a follow button, the linkified text, the time, a
 * share button and an optional retweeter line. onCreate resolves the entry from the fragment
 * arguments through the TwitterController registered for the page index. A tab index of -1 reads
 * from the top of the controller's drill-down stack, and any other value reads from that tab's
 * list. Every click is sent back to the controller, so follow, link and retweeter taps reuse its
 * navigation. For drill-down tweets the tweet and follower counters are hidden.
 */
package com.zalnovio.app.pages.twitter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.data.BaseListData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.LinkedText;
import com.zalnovio.app.pages.twitter.TwitterPageData.TwitterEntry;

public class TwitterDetailsFragment extends Fragment{
	private TwitterPageData.TwitterEntry mEntry;
	/**
	 * This is set only in setData when the tab index is -1, and onCreateView then hides the
	 * counters.
	 */
	private boolean mIsDrillDown = false;			
	private int mPageIndex;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mEntry has to be resolved here, because onCreateView dereferences it without a null
		// check.
		setData(getArguments());
	}
	
	private void setData(Bundle args) {
		mPageIndex = args.getInt(BaseCmsPageController.KEY_PAGE_INDEX);
		int contentIndex = args.getInt(BaseCmsPageController.KEY_ITEM_INDEX);
		
		// The activity must be a ConduitFragAct. The controller is looked up by page index rather
		// than kept as a field.
		TwitterController controller = (TwitterController) ((ConduitFragAct)getActivity()).getController(mPageIndex);
		int tabIndex = args.getInt(BaseCmsPageController.KEY_TAB_INDEX);
		// -1 is the tab index that onLinkPressed puts into the arguments of drill-down fragments.
		if (tabIndex == -1) {
			mEntry = controller.getTwitterEntry(contentIndex);
			mIsDrillDown = true;
		}else {
			BaseListData listData = controller.getTabData(tabIndex);
			mEntry = (TwitterEntry) listData.getItem(contentIndex);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layout = R.layout.twitter_page_details_view;
		// The RTL variant is a separate layout resource, not a mirrored copy of the same one.
		if (AppData.getInstance().getAppLayout().getMeta().isRtl()) {
			layout = R.layout.twitter_page_details_view_rtl;
		}
		View root = inflater.inflate(layout, container,false);
		
		AQuery aq = new AQuery(getActivity(), root);
		ImageView imgView = (ImageView)root.findViewById(R.id.twitter_list_header_user_image);
		Utils.setImage(imgView, mEntry.getIcon(), 4);
		
		(aq.id(R.id.twitter_list_header_screen_name)).text(mEntry.getUser().getDisplayName());
		(aq.id(R.id.twitter_list_header_user_name)).text("@" + mEntry.getUser().getUserName());
		
		(aq.id(R.id.twitter_list_header_user_follow_btn).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The controller is fetched again at click time, which uses whatever activity the
				// fragment is attached to then.
				TwitterController controller = (TwitterController) ((ConduitFragAct) getActivity()).getController(mPageIndex);
				controller.onFollowPressed(getActivity(),mEntry.getUser().getUserName());
			}
		})).text(LocalizationManager.getInstance().getTranslatedString("HtmlTextTwitterFollowButton", null));
		
		// Drill-down entries show only the name and handle. The non-drill-down branch fills both
		// counters through LocalizationManager.formatNumber.
		if (mIsDrillDown) {			
			(aq.id(R.id.twitter_list_header_tweets_number)).gone();
			(aq.id(R.id.twitter_list_header_followers_number)).gone();
			
			(aq.id(R.id.twitter_list_header_tweets_string)).gone();
			(aq.id(R.id.twitter_list_header_followers_string)).gone();
		}else {			
			(aq.id(R.id.twitter_list_header_tweets_string)).text(LocalizationManager.getInstance().getTranslatedString("HtmlTextTwitterTweets", null));
			(aq.id(R.id.twitter_list_header_followers_string)).text(LocalizationManager.getInstance().getTranslatedString("HtmlTextTwitterFollowers", null));
			
			(aq.id(R.id.twitter_list_header_tweets_number)).text(LocalizationManager.getInstance().formatNumber(mEntry.getUser().getTotalStatuses()));
			(aq.id(R.id.twitter_list_header_followers_number)).text(LocalizationManager.getInstance().formatNumber(mEntry.getUser().getTotalFollowers()));			
		}
		

		// Tapped links become TwitterLinkedText spans. Null is passed where the list rows pass a
		// span factory that opens the tweet, because here the tweet is already open.
		Utils.setTextLinks(aq.id(R.id.twitter_details_page_description).getTextView(),mEntry.getDescription(),
				new TwitterLinkedText(),
				aq.id(R.id.twitter_description_container).getView(),null);
		
		(aq.id(R.id.twitter_details_page_time)).text(mEntry.getTime());

		Utils.UI.addShareButton(mEntry.getSocialInfo(), aq, getActivity());

		// This is declared final so the click listener below can capture it.
		final TwitterPageData.Retweeter retwitter = mEntry.getRetweeter();
		
		// The retweeter row is made visible only when a retweeter exists and its name is not
		// blank.
		if (retwitter != null && !Utils.isBlankString(retwitter.getName())) {
			(aq.id(R.id.twitter_details_retweeter_container)).visible();
			(aq.id(R.id.twitter_details_retweeter_text)).text(LocalizationManager.getInstance().getTranslatedString("HtmlTextTwitterRetweetDetails", null));
			(aq.id(R.id.twitter_details_retweeter_name).text(retwitter.getName())).clicked(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					TwitterController controller = (TwitterController) ((ConduitFragAct) getActivity()).getController(mPageIndex);
					// The "@" prefix makes onLinkPressed treat the name as a user link and open a
					// nested list. This fragment's own tab index decides which list supplies the
					// callback context.
					controller.onLinkPressed(getActivity(),"@" + retwitter.getName(), getArguments().getInt(BaseCmsPageController.KEY_TAB_INDEX));
				}
			});
		}
		
		// Colors are applied last so they reach every view set up above.
		LayoutApplier.getInstance().applyColors(root);
		return root;
	}
	
	/**
	 * As in the list version, every click opens the link.
	 */
	private class TwitterLinkedText extends LinkedText {

		@Override
		public void onClick(View widget) {
			TwitterController controller = (TwitterController) ((ConduitFragAct) getActivity()).getController(mPageIndex);
			controller.onLinkPressed(getActivity(), mLink,getArguments().getInt(BaseCmsPageController.KEY_TAB_INDEX));
		}
		
		@Override
		public LinkedText newInstance() {
			// Returns a fresh object, so each link in the text can get its own instance.
			return new TwitterLinkedText();
		}
		
	}
}
