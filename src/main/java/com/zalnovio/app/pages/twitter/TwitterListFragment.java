/*
 * Shows a list of tweets, used both for the tabs of a Twitter page and for drill-down lists opened
 * from "@user" or "#query" links, which carry tab index -1. onCreate takes the page's layout
 * style, and onCreateView adds tabs only for real tabs. It also adds a header that is not
 * selectable, wraps the row adapter with a loading footer, and for drill-downs asks PagesManager
 * to load the link's tweets. The header is filled when the view is created and again on every data
 * change. onDestroy tells the controller to pop its drill-down stack, matching the push made in
 * onLinkPressed.
 */
package com.zalnovio.app.pages.twitter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.PagesManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.fragments.PageListFragment;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.LinkedText;
import com.zalnovio.app.pages.twitter.TwitterPageData.TweetsListData;
import com.zalnovio.app.pages.twitter.TwitterPageData.TwitterEntry;
import com.zalnovio.app.views.PageTabs;

import java.util.ArrayList;
import java.util.List;

public class TwitterListFragment extends PageListFragment {


	/**
	 * These values are compared with mPageLayout. Both map to the same resource in
	 * createLayoutsMap and differ only in the color tags and padding set in getView.
	 */
	private static final int LAYOUT_BUBBLE = 0;
	private static final int LAYOUT_CLASSIC = 1;

	/**
	 * Set in createHeader, which onCreateView runs before onViewCreated, so setHeaderData can rely
	 * on it.
	 */
	private AQuery mHeaderAq;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        BaseCmsPageController controller = (BaseCmsPageController)((ConduitFragAct)getActivity()).getController(mPageIndex);
        TwitterPageData pageData = (TwitterPageData)controller.getPageData();
		// getView compares mPageLayout with LAYOUT_BUBBLE to pick the row styling.
		mPageLayout = pageData.getPageLayout();		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		// Drill-down lists have no tab bar.
		if (mTabIndex != -1) {
			PageTabs.addPageTabs(view.findViewById(R.id.page_tabs_view_stub),mPageIndex,getActivity(), mTabIndex);
		}
		// The header is added before setListAdapter, because older Android versions reject
		// addHeaderView once an adapter is set.
		createHeader(inflater);
		
		ArrayList<TwitterEntry> listData = (ArrayList<TwitterEntry>) mPageListData.getItems();
		TwitterPageAdapter adapter = new TwitterPageAdapter(getActivity(),
				R.id.twitter_list_item_screen_name, listData);
		// The loading footer is enabled only while the list data has not reached EOF.
		mAdapter = new ListPageAdapter(getActivity(), adapter, 
				R.layout.list_footer_loading_indicator, !mPageListData.isEOF());
		setListAdapter(mAdapter);
		
		// a drill-down list (no tab) loads the tweets for the link it was opened with
		if (getArguments().getInt(BaseCmsPageController.KEY_TAB_INDEX) == -1) {
			String link = getArguments().getString(TwitterController.KEY_LINK);
			PagesManager.getInstance().openNewPage(mPageListData, link);
		}
		
		return view;
	}

	
	private void createHeader(LayoutInflater inflater) {
		TweetsListData tweetListData = (TweetsListData) mPageListData;
		
		int layoutResourceId = 0;
		
		
		if (tweetListData.getType() == TweetsListData.TYPE_USER) {
			// Only the user header has an RTL variant; the query header uses a single layout.
			layoutResourceId = AppData.getInstance().getAppLayout().getMeta().isRtl()? 
					R.layout.twitter_user_list_header_rtl : R.layout.twitter_user_list_header;
		}else {
			layoutResourceId = R.layout.twitter_query_list_header;
		}

		View headerView = inflater.inflate(layoutResourceId, null);
		if (headerView != null) {
			mHeaderAq = new AQuery(getActivity(), headerView);
			LayoutApplier.getInstance().applyColors(headerView);
			// Passing false for isSelectable keeps the header from reacting to taps. It still
			// occupies list position 0.
			mList.getRefreshableView().addHeaderView(headerView, null, false);
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		setHeaderData();
		super.onViewCreated(view, savedInstanceState);
	}
	
	private void setHeaderData() {
		TweetsListData tweetListData = (TweetsListData) mPageListData;
		
		
		// Metadata can be null before loading finishes, in which case the header stays empty until
		// onDataChanged calls this again.
		if (tweetListData.getType() == TweetsListData.TYPE_USER) {
			final TweetsListData.UserMetaData userMetaData = tweetListData.getUserMetaData();
			if (userMetaData != null) {
				TextView tweetsStr = mHeaderAq.id(R.id.twitter_list_header_tweets_string).getTextView();
				tweetsStr.setText(LocalizationManager.getInstance().getTranslatedString("HtmlTextTwitterTweets", null));
				
				TextView followersStr = mHeaderAq.id(R.id.twitter_list_header_followers_string).getTextView();				
				followersStr.setText(LocalizationManager.getInstance().getTranslatedString("HtmlTextTwitterFollowers", null));

				
				(mHeaderAq.id(R.id.twitter_list_header_user_follow_btn).clicked(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						TwitterController controller = (TwitterController) ((ConduitFragAct) getActivity()).getController(mPageIndex);
						controller.onFollowPressed(getActivity(),userMetaData.getUser().getUserName());						
					}
				})).text(LocalizationManager.getInstance().getTranslatedString("HtmlTextTwitterFollowButton", null));
			
				(mHeaderAq.id(R.id.twitter_list_header_screen_name)).text(userMetaData.getUser().getDisplayName());
				(mHeaderAq.id(R.id.twitter_list_header_user_name)).text("@" + userMetaData.getUser().getUserName());				
				(mHeaderAq.id(R.id.twitter_list_header_tweets_number)).text(LocalizationManager.getInstance().formatNumber(userMetaData.getUser().getTotalStatuses()));
				(mHeaderAq.id(R.id.twitter_list_header_followers_number)).text(LocalizationManager.getInstance().formatNumber(userMetaData.getUser().getTotalFollowers()));
					
				String imageUrl = userMetaData.getUser().getImageUrl();
				Utils.setImage(mHeaderAq.id(R.id.twitter_list_header_user_image).getImageView(),
								imageUrl, 4);
			}
		}else {
			TweetsListData.QueryMetaData queryMetaData = tweetListData.getQueryMetaData();
			if (queryMetaData != null) {
				(mHeaderAq.id(R.id.twitter_list_header_query)).text("#" + queryMetaData.getQuery());
			}	
		}
		

	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Tab lists keep the base behaviour. Drill-down lists call the controller directly and
		// pass false as the third argument.
		if (getArguments().getInt(BaseCmsPageController.KEY_TAB_INDEX) != -1) {
			super.onListItemClick(l, v, position, id);
		}else {
			// position is shifted by one because of the list header
			BaseCmsPageController controller = (BaseCmsPageController) ((ConduitFragAct)getActivity()).getController(mPageIndex);
			// With the header at position 0, the first tweet arrives as position 1 and maps to
			// item index 0.
			controller.onItemClicked(getActivity(),position-1,false);					
		}
	}
	
	@Override
	public void onDestroy() {
		TwitterController controller = (TwitterController) ((ConduitFragAct)getActivity()).getController(mPageIndex);
		// listOnDestroy pops the top drill-down list if the stack has one, undoing the push made
		// when this list was opened.
		controller.listOnDestroy();
		super.onDestroy();
	}


	@Override
	protected void createLayoutsMap() {
		// Bubble is the default style when none is chosen.
		mDefaultLayout = LAYOUT_BUBBLE;
		mLayouts.put(LAYOUT_BUBBLE, R.layout.twitter_page_list_item);
		mLayouts.put(LAYOUT_CLASSIC, R.layout.twitter_page_list_item);
		
	}
	
	@Override
	public void onDataChanged(int resultType, int requestType) {
		// The header update is posted to the UI thread because it changes views. The base call
		// below still runs on the caller's thread.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				setHeaderData();
			}
		});
		
		super.onDataChanged(resultType, requestType);
	}
	
	
	/**
	 * Caches the row's child views so recycled rows skip the findViewById calls.
	 */
	private static class TwitterViewHolder{
		ImageView tweetImage;
		TextView screenName;
		TextView userName;
		TextView description;
		TextView time;
		TextView retwitterName;
		LinearLayout retwitterNameContainer;
	}
	
	private class TwitterPageAdapter extends ArrayAdapter<TwitterEntry> {

		public TwitterPageAdapter(Context context, int textViewResourceId,
				List<TwitterEntry> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final TwitterPageData.TwitterEntry twitterEntry = getItem(position);

			TwitterViewHolder twitterViewHolder = null;

			// A row is inflated and styled only when no recycled view is supplied.
			if (convertView == null) {
				LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
				convertView = layoutInflater.inflate(AppData.getInstance().getAppLayout().getMeta().isRtl()? 
						R.layout.twitter_page_list_item_rtl : R.layout.twitter_page_list_item, parent, false);
				twitterViewHolder = new TwitterViewHolder();
				// The holder is stored under a resource id key, and read back with the same key at
				// the recycling branch.
				convertView.setTag(R.id.twitter_list_item_root, twitterViewHolder);

				twitterViewHolder.tweetImage = (ImageView) convertView.findViewById(R.id.twitter_list_item_icon);
				twitterViewHolder.screenName = (TextView) convertView.findViewById(R.id.twitter_list_item_screen_name);
				twitterViewHolder.userName = (TextView) convertView.findViewById(R.id.twitter_list_item_user_name);
				twitterViewHolder.description = (TextView) convertView.findViewById(R.id.twitter_list_item_description);
				twitterViewHolder.time = (TextView) convertView.findViewById(R.id.twitter_list_item_time);
				twitterViewHolder.retwitterName = (TextView) convertView.findViewById(R.id.retweeter_name);
				twitterViewHolder.retwitterNameContainer = (LinearLayout) convertView.findViewById(R.id.retweeter_name_container);
				
				
				ViewGroup convertViewVg = (ViewGroup) convertView;
				// The string tags name the color classes that applyColors uses on the row's first
				// child. Classic rows also drop their padding. Styling happens only at inflate
				// time, and recycled rows keep it.
				if (mPageLayout == LAYOUT_BUBBLE) {
					convertViewVg.getChildAt(0).setTag("clr_contTypeB_bubbleItem_bg clr_contTypeB_bubbleItem_brdr");
				} else {

					convertView.setPadding(0, 0, 0, 0);
					convertViewVg.getChildAt(0).setTag("clr_contTypeB_headerItem_bg clr_contTypeB_classicBrdr");
				}
				LayoutApplier.getInstance().applyColors(convertView);
			}else {
				twitterViewHolder = (TwitterViewHolder) convertView.getTag(R.id.twitter_list_item_root);
			}

			((LinearLayout)convertView).setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
			// The listener is replaced on every bind because the captured position changes when a
			// row is recycled.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					TwitterController controller = (TwitterController) ((ConduitFragAct)getActivity()).getController(mPageIndex);
					// The last argument is true for tab lists and false for drill-down lists.
					controller.onItemClicked(getActivity(),position,getArguments().getInt(BaseCmsPageController.KEY_TAB_INDEX) != -1);			
				}
			});

			Utils.setText(twitterViewHolder.screenName, twitterEntry.getUser().getDisplayName());
			// Links get TwitterLinkedText spans, and the factory's spans open the tweet like a row
			// tap. Its updateDrawState only clears the typeface and does not call super, so no
			// link color or underline is drawn.
			Utils.setTextLinks(twitterViewHolder.description, 
							   twitterEntry.getDescription(), 
							   new TwitterLinkedText(), 
							   convertView,
							   new Utils.ClickableSpanFactory(){
								   @Override
								   public ClickableSpan createClickableSpan() {
									   return new ClickableSpan() {				
										   @Override
										   public void updateDrawState(TextPaint ds) {
											   ds.setTypeface(null);
										   }

										   @Override
										   public void onClick(View widget) {
											   TwitterController controller = (TwitterController) ((ConduitFragAct)getActivity()).getController(mPageIndex);
											   controller.onItemClicked(getActivity(),position,
													   getArguments().getInt(BaseCmsPageController.KEY_TAB_INDEX) != -1);												
										   }
									   };	
								   }
							   });  
			
			Utils.setText(twitterViewHolder.userName, twitterEntry.getUser().getUserName());
			Utils.setText(twitterViewHolder.time, twitterEntry.getTime());
			
			String imageUrl = twitterEntry.getIcon();
			// If the entry has no icon, the author's image is used instead, when the author is
			// present.
			if (imageUrl == null) {
				if (twitterEntry.getUser() != null) {
					imageUrl = twitterEntry.getUser().getImageUrl();
				}				
			}
			Utils.setImage(twitterViewHolder.tweetImage, imageUrl, 4);
			
			// The container is set back to GONE explicitly, so a recycled row cannot keep showing
			// an earlier tweet's retweeter.
			String retwitterName = twitterEntry.getFormattedRetweeterName();
			if (!Utils.isBlankString(retwitterName)) {
				Utils.setText(twitterViewHolder.retwitterName, retwitterName);
				twitterViewHolder.retwitterNameContainer.setVisibility(View.VISIBLE);
			}else {
				twitterViewHolder.retwitterNameContainer.setVisibility(View.GONE);
			}
			
			return convertView;
		}
	}
	
	/**
	 * A link span for list rows. It sends mLink and this fragment's tab index to onLinkPressed, so
	 * nested lists chain from the current list.
	 */
	private class TwitterLinkedText extends LinkedText {
		
		@Override
		public void onClick(View widget) {
			// A tap reaches this handler once, so every click opens the link.
			TwitterController controller = (TwitterController) ((ConduitFragAct)getActivity()).getController(mPageIndex);
			controller.onLinkPressed(getActivity(),mLink,getArguments().getInt(BaseCmsPageController.KEY_TAB_INDEX));
		}
		@Override
		public LinkedText newInstance() {
			return new TwitterLinkedText();
		}
	}
}
