/*
 * Lists a tab's blog entries. onCreate reads the page layout number from BlogPageData through the
 * activity's controller and builds the layout map with parseLayouts. It then wraps a
 * BlogPageAdapter in a ListPageAdapter, which shows a loading footer while the feed has more
 * entries. The adapter chooses each row's layout and image handling from the page layout. In
 * layout 0 the first row uses layout 2 and has its own view type, so it is never recycled into an
 * ordinary row or the reverse.
 */
package com.zalnovio.app.pages.blog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.fragments.PageListFragment;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.blog.BlogPageData.BlogEntry;
import com.zalnovio.app.views.PageTabs;

import java.util.ArrayList;
import java.util.List;

public class BlogListFragment extends PageListFragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// mPageIndex must already be set by PageListFragment, and the host activity must be a
		// ConduitFragAct.
		BaseCmsPageController contoller = (BaseCmsPageController) ((ConduitFragAct) getActivity()).getController(mPageIndex);
		BlogPageData pageData = (BlogPageData) contoller.getPageData();
		// getView, getItemViewType and getViewTypeCount all read mPageLayout, so it is set before
		// the adapter exists.
		mPageLayout = pageData.getPageLayout();
		parseLayouts();
		
		// This unchecked cast relies on FeedData.parseData having built the items as an ArrayList
		// of BlogEntry.
		ArrayList<BlogEntry> listData = (ArrayList<BlogEntry>) mPageListData.getItems();
		// The text view id matters only to ArrayAdapter's own getView, which BlogPageAdapter
		// overrides.
		BlogPageAdapter adapter = new BlogPageAdapter(getActivity(), R.id.blog_item_title, listData);
		// The loading footer is added only while the feed has not reached EOF.
		mAdapter = new ListPageAdapter(getActivity(), adapter, R.layout.list_footer_loading_indicator, !mPageListData.isEOF());
		setListAdapter(mAdapter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		// The tab strip is placed into the view stub in the layout that the superclass inflated.
		PageTabs.addPageTabs(rootView.findViewById(R.id.page_tabs_view_stub), mPageIndex, getActivity(), mTabIndex);
		return rootView;
	}
	
	@Override
	protected void createLayoutsMap() {
		// Layout keys are 0 and 2 through 6, with no 1; 0 is the default, and key 2 doubles as the
		// first row's layout in layout 0.
		mDefaultLayout = 0;
		mLayouts.put(0, mIsRtl ? R.layout.blog_page_list_item_0_rtl : R.layout.blog_page_list_item_0);
		mLayouts.put(2, mIsRtl ? R.layout.blog_page_list_item_2_rtl : R.layout.blog_page_list_item_2);
		mLayouts.put(3, mIsRtl ? R.layout.blog_page_list_item_3_rtl : R.layout.blog_page_list_item_3);
		mLayouts.put(4, mIsRtl ? R.layout.blog_page_list_item_4_rtl : R.layout.blog_page_list_item_4);
		mLayouts.put(5, mIsRtl ? R.layout.blog_page_list_item_5_rtl : R.layout.blog_page_list_item_5);
		mLayouts.put(6, mIsRtl ? R.layout.blog_page_list_item_6_rtl : R.layout.blog_page_list_item_6);
	}
	
	/**
	 * The holder caches the row's child views. It is stored under its own tag key so it cannot
	 * clash with other tags on the row.
	 */
	private static class BlogViewHolder {
		TextView entryTitle;
		TextView entryDescription;
		ImageView entryImage;
		TextView entryTime;
	}
	
	private class BlogPageAdapter extends ArrayAdapter<BlogEntry> {
		
		/**
		 * TYPE_FIRST is both the mLayouts key and the view type number of the first row in layout
		 * 0.
		 */
		private static final int TYPE_FIRST	= 2;
		private AQuery mListAq;
		
		public BlogPageAdapter(Context context, int textViewResourceId, List<BlogEntry> objects) {
			super(context, textViewResourceId, objects);
			// One AQuery is shared by all rows and rebound to each row by recycle.
			mListAq = new AQuery(getContext());
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BlogViewHolder holder;
			// Local copies let the first-row override apply to this call only, without changing
			// the fields.
			int pageLayoutId = mPageLayoutId;
			int pageLayout = mPageLayout;
			
			// In layout 0 the first entry is shown with layout 2
			if (position == 0 && pageLayout == 0) {
				pageLayoutId = mLayouts.get(TYPE_FIRST);
				pageLayout = TYPE_FIRST;
			}
			
			BlogEntry entry = getItem(position);
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				convertView = inflater.inflate(pageLayoutId, null);
				holder = new BlogViewHolder();
				holder.entryTitle = (TextView) convertView.findViewById(R.id.blog_item_title);
				holder.entryDescription = (TextView) convertView.findViewById(R.id.blog_item_description);
				holder.entryImage = (ImageView) convertView.findViewById(R.id.blog_item_image);
				holder.entryTime = (TextView) convertView.findViewById(R.id.blog_item_date);
				// The else branch reads the holder back with this same key.
				convertView.setTag(R.id.blog_page_list_item_root, holder);
				LayoutApplier.getInstance().applyColors(convertView);
			} else {
				holder = (BlogViewHolder) convertView.getTag(R.id.blog_page_list_item_root);
			}

			AQuery aq = mListAq.recycle(convertView);
			aq.id(holder.entryTitle).text(entry.getTitle());
			aq.id(holder.entryDescription).text(entry.getDescription());
			aq.id(holder.entryTime).text(Utils.timeAsText(entry.getTime()));

			// When AQuery says the image should wait, as during a fast scroll, the image view gets
			// an empty bitmap at a 0.75 aspect ratio instead.
			if (aq.shouldDelay(position, convertView, parent, entry.getImageUrl())) {
				aq.id(holder.entryImage).image((Bitmap) null, 0.75f);
			} else {
				switch (pageLayout) {
				case 0:
					// In layout 0 an entry without an image collapses the image view to zero
					// width; one with an image gets back the layout's 70dp, as a recycled row may
					// have been collapsed.
					if (entry.getImageUrl() == null) {
						aq.id(holder.entryImage).width(0);
					} else {
						// This call caches in both memory and file, uses no target width, no
						// fallback or preset, and fades the image in.
						aq.id(holder.entryImage).width(70).image(entry.getImageUrl(), true, true, 0, 0, null, AQuery.FADE_IN);
					}
					break;
				case 2:
				case 3:
				case 4:
				case 5:
					aq.id(holder.entryImage).image(entry.getImageUrl(), true, true, 0, 0, null, AQuery.FADE_IN);
					break;
				// Layout 6 never loads the entry image.
				case 6:
					aq.id(holder.entryImage).image((Bitmap) null, 0.75f);
					break;
				}
			}
			
			return convertView;
		}
		
		@Override
		public int getItemViewType(int position) {
			// In layout 0, position 0 is type 2 and every other position keeps the base type. For
			// example, position 0 gives 2 and position 5 gives the default.
			return mPageLayout == 0 ? (position == 0 ? TYPE_FIRST : super.getItemViewType(position)) : super.getItemViewType(position);
		}
		
		@Override
	    public int getViewTypeCount() {
	        // The count must stay above every type returned: the first row's type is TYPE_FIRST (2).
	        return mPageLayout == 0 ? TYPE_FIRST + 1 : super.getViewTypeCount();
	    }
	}
}
