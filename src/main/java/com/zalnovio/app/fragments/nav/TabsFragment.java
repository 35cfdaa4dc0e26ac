/*
 * A horizontally scrolling tab bar with one tab per page. In RTL the pages are added in reverse,
 * so a tab's child index mirrors its page position; the click listener and selectPage convert
 * between the two. onCreateView builds the tabs and at once reports page 0 to the activity.
 * onActivityCreated then scrolls RTL bars to their right end, where the first page sits. The
 * highlighted tab is tracked in a static field.
 */
package com.zalnovio.app.fragments.nav;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.layout.LayoutApplier;

import java.util.List;

public class TabsFragment extends Fragment{

	/**
	 * Holds a child index, not a page position, with -1 meaning none yet. Being static, it is
	 * shared by all instances and outlives the views.
	 */
	private static int mLastSelectedPage = -1;
	
	private AQuery mAQuery;
	private LinearLayout mTabsContainer;
	private HorizontalScrollView mRoot;
	
	private static final int TAB_HEIGHT_DP = 64;
	
	private View.OnClickListener mTabClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			int position;
			
			//If the layout direction is LTR return index as is
			if (!AppData.getInstance().getAppLayout().getMeta().isRtl()){
				
				position = mTabsContainer.indexOfChild(v);
			
			//If the layout direction is RTL return reversed index
			}else{
				
				// Example: with 5 tabs in RTL, child 0 gives 5 - 1 - 0 = 4, the last page.
				position = mTabsContainer.getChildCount() - 1 - mTabsContainer.indexOfChild(v);
			}
			
			((NavigationListener) getActivity()).onPageClicked(position);
		}
	};
	
	private View createTabItem(View root, BasePageData item){
		
		//Set text
		TextView text = (TextView) root.findViewById(R.id.tabsText);
		text.setText(item.getLabel());
		// An empty label hides the text; the label must not be null for length() to be called.
		text.setVisibility(item.getLabel().length() == 0 ? View.GONE : View.VISIBLE);

		//Set icon
		View iconView = root.findViewById(R.id.tabsIcon);
		// mAQuery is set in onCreateView before any tab is built, so it is ready here.
		mAQuery.id(iconView).image(Utils.getIconUrl(Utils.TAB_PLACEMENT, item.getIcon()));
		Utils.setIconSize(iconView, Utils.TAB_PLACEMENT);
		
		return root;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRoot = (HorizontalScrollView) inflater.inflate(R.layout.tabs_layout, container, false);
		
		mAQuery = new AQuery(getActivity(), mRoot);
		
		mTabsContainer = (LinearLayout) mRoot.findViewById(R.id.tabs_container);
		
		final float scale = mTabsContainer.getContext().getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel; at density 1.5, 64 * 1.5 + 0.5 = 96.5 truncates
		// to 96.
		int pixels = (int) (TAB_HEIGHT_DP * scale + 0.5f);
		
		// Weight 1 lets the tabs share any spare width of the container equally.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixels, 1);
		
		boolean isRTL = AppData.getInstance().getAppLayout().getMeta().isRtl();
		
		List<BasePageData> pages = AppData.getInstance().getPages();
		
		for (int i = 0 ; i < pages.size() ; i++){
			
			// Example: with 3 pages in RTL, i = 0 takes pages[2], so the first page ends up
			// rightmost.
			BasePageData item = pages.get(isRTL ? pages.size() - i - 1 : i);
			
			View tabItem = inflater.inflate(R.layout.tab_view_item, mTabsContainer, false);
			tabItem = createTabItem(tabItem, item);
			tabItem.setOnClickListener(mTabClickListener);
			
			// One params object serves every tab, since all tabs share the same size.
			mTabsContainer.addView(tabItem, params);
			
		}
		
		//Go to the first page
		((NavigationListener) getActivity()).onPageClicked(0);
			
		LayoutApplier.getInstance().applyColors(mRoot);
		
		return mRoot;
	}
	
	public void selectPage(int index){
		
		// The activity must be a ConduitFragAct; a page it reports as not selectable leaves the
		// highlight unchanged.
		if (((ConduitFragAct)getActivity()).isSelectable(index)){
			
			//If the layout direction is RTL use the reversed index
			if (AppData.getInstance().getAppLayout().getMeta().isRtl()){
				// Converts the page position into the child index that mLastSelectedPage stores.
				index = mTabsContainer.getChildCount() - 1 - index;
			}
			
			if (mLastSelectedPage != index){
			
				// The -1 check skips deselecting on the first call, when no tab has been
				// highlighted.
				if (mLastSelectedPage != -1){ //check against first time use
					mTabsContainer.getChildAt(mLastSelectedPage).setSelected(false);
				}
				mLastSelectedPage = index;
			}
			
			// Selection is reapplied even when the index is unchanged.
			mTabsContainer.getChildAt(index).setSelected(true);
		}
			
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (AppData.getInstance().getAppLayout().getMeta().isRtl()){
		
			//Scroll to end (When RTL)
			mRoot.post(new Runnable() {
		        public void run() {
		        	mRoot.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
		        }
		    });
		}
	}
	
}
