package com.zalnovio.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.pages.BaseCmsPageController;

/**
 * Base of a details screen for one item of a page's tab, as opened by
 * BaseCmsPageController.onItemClicked.
 */
public class PageDetailsFragment extends Fragment {

	protected Object mEntry;

	protected int mItemIndex;

	/**
	 * The arguments hold page_index, tab_index and item_index; the item must already be loaded in
	 * that tab.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are required, so a fragment added without them throws here.
		Bundle args = getArguments();
		mItemIndex = args.getInt(BaseCmsPageController.KEY_ITEM_INDEX);
		// The activity must be a ConduitFragAct and the page's controller a BaseCmsPageController,
		// or the casts throw.
		BaseCmsPageController controller = (BaseCmsPageController) ((ConduitFragAct) getActivity())
				.getController(args.getInt(BaseCmsPageController.KEY_PAGE_INDEX));
		mEntry = controller.getTabData(args.getInt(BaseCmsPageController.KEY_TAB_INDEX)).getItem(mItemIndex);
	}
}
