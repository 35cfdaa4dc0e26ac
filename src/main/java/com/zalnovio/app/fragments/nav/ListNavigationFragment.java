/*
 * A list-style navigation menu. onCreate caches the page list from AppData, and onCreateView
 * builds a NavigationAdapter over it with a row layout chosen by the RTL flag. A tapped row's
 * position is passed to the hosting activity, which must implement NavigationListener or the cast
 * throws.
 */
package com.zalnovio.app.fragments.nav;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.layout.LayoutApplier;

import java.util.List;

public class ListNavigationFragment extends ListFragment {

	
	private List<BasePageData> mPages;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The list is read once here; onCreateView runs after onCreate, so the adapter always gets
		// a set list.
		mPages = AppData.getInstance().getPages();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		int layoutId;
		// RTL only changes the row layout, not the row order, so positions stay equal to page
		// indexes.
		boolean isRTL = AppData.getInstance().getAppLayout().getMeta().isRtl();
		
		if (isRTL){
			layoutId = R.layout.list_item_view_rtl;
		}else{
			layoutId = R.layout.list_item_view_ltr;
		}
		
		LinearLayout list = (LinearLayout) inflater.inflate(R.layout.list_layout,
				container, false);
		
		// LIST_PLACEMENT tells Utils which icon URL and icon size to use for list rows.
		NavigationAdapter adapter = new NavigationAdapter(getActivity(), layoutId,
				R.id.list_item_text, mPages, Utils.LIST_PLACEMENT);
		
		LayoutApplier.getInstance().applyColors(list);
		
		setListAdapter(adapter);

		return list;
	}

	/**
	 * No RTL remapping is needed here, unlike in TabsFragment, because the rows keep the page
	 * order.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		((NavigationListener) getActivity()).onPageClicked(position);
	}

}
