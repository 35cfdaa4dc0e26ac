package com.zalnovio.app.views;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.BasePageController;

import java.util.ArrayList;

/**
 * The tab bar of a page with several tabs, shown above the page's list.
 */
public class PageTabs {

	/**
	 * For a page with more than one tab title, inflates page_tabs into the stub with one item per
	 * title and tabIndex selected; a tap on an item selects that tab through the page's
	 * controller. Otherwise the stub stays as it is.
	 */
	public static void addPageTabs(View viewStub, int pageIndex, final FragmentActivity activity, int tabIndex) {
		// The activity must be a ConduitFragAct, or the cast throws.
		final BasePageController controller = ((ConduitFragAct) activity).getController(pageIndex);
		ArrayList<String> titles = controller.getPageData().getPageTabsTitles();
		// One tab or none gets no bar, and the stub stays uninflated.
		if (titles.size() < 2) {
			return;
		}

		// Must be a ViewStub that is still in its parent. A second inflate throws, since an
		// inflated stub has left its parent.
		ViewStub stub = (ViewStub) viewStub;
		stub.setLayoutResource(R.layout.page_tabs);
		View tabs = stub.inflate();
		ViewGroup container = (ViewGroup) tabs.findViewById(R.id.page_tabs_container);
		LayoutInflater inflater = LayoutInflater.from(activity);

		for (int i = 0; i < titles.size(); i++) {
			View item = inflater.inflate(R.layout.page_tab_item, container, false);
			((TextView) item.findViewById(R.id.page_tab_item_text)).setText(titles.get(i));
			// Selecting the item selects its children too, so the text can follow the tab's state.
			item.setSelected(i == tabIndex);
			// A final copy for the listener, as i keeps changing.
			final int tab = i;
			item.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					controller.selectTab(activity, tab);
				}
			});
			container.addView(item);
		}

		// Runs after all items are added, so they get the colours too.
		LayoutApplier.getInstance().applyColors(tabs);
	}
}
