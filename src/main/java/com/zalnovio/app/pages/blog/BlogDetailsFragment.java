/*
 * Shows one blog entry on its own screen. onCreate finds the entry from the fragment arguments
 * (page, tab and item index) through the activity's page controller. onCreateView then fills the
 * title, date, HTML body, original-post link, map and share controls from that entry. onCreate
 * must therefore run before onCreateView, since mEntry stays null until setData runs.
 */
package com.zalnovio.app.pages.blog;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.blog.BlogPageData.BlogEntry;

public class BlogDetailsFragment extends Fragment {
	
	private BlogEntry mEntry = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must carry the page, tab and item indexes; Bundle.getInt yields 0 for any
		// key that is missing.
		setData(getArguments());
	}
	
	private void setData(Bundle data) {
		int pageIndex = data.getInt(BaseCmsPageController.KEY_PAGE_INDEX);
		int tabIndex = data.getInt(BaseCmsPageController.KEY_TAB_INDEX);
		int itemIndex = data.getInt(BaseCmsPageController.KEY_ITEM_INDEX);
		// The host activity must be a ConduitFragAct and the controller at pageIndex a
		// BaseCmsPageController, or these casts throw ClassCastException.
		BaseCmsPageController contoller = (BaseCmsPageController) ((ConduitFragAct) getActivity()).getController(pageIndex);
		// The tab's items must be BlogEntry objects, as FeedData.parseData builds them.
		mEntry = (BlogEntry) contoller.getTabData(tabIndex).getItem(itemIndex);
	}

	@SuppressLint("NewApi") @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		boolean isRtl = AppData.getInstance().getAppLayout().getMeta().isRtl();
		View rootView = inflater.inflate(
				isRtl ? R.layout.blog_page_details_view_rtl : R.layout.blog_page_details_view, container, false);
		AQuery aq = new AQuery(getActivity(), rootView);
		aq.id(R.id.blog_detail_page_title).text(mEntry.getTitle());
		aq.id(R.id.blog_detail_page_date).text(Utils.timeAsText(mEntry.getTime()));
		
		WebView wv = aq.id(R.id.blog_detail_page_description).getWebView();
		wv.setHorizontalScrollBarEnabled(false);
		// The cache and history are cleared before loading, so earlier content is neither reused
		// nor reachable by going back.
		wv.clearCache(true);
		wv.clearHistory();
		wv.getSettings().setFixedFontFamily("DroidSansHebrew.ttf");
		// With no base URL, relative links in the entry's HTML have nothing to resolve against.
		wv.loadDataWithBaseURL(null, mEntry.getManipulatedHtml(), "text/html", "UTF-8", null);
		// A transparent background lets the colours that LayoutApplier applies to the root show
		// behind the text.
		wv.setBackgroundColor(Color.TRANSPARENT);
		// setLayerType exists only from Honeycomb on, hence the version check and the NewApi
		// suppression.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            rootView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
		AQuery linkAq = aq.id(R.id.blog_detail_page_url_link);
		
		// The link row is shown only for a non-blank http or https URL; in any other case the row
		// is removed with gone().
		if ( Utils.isBlankString(mEntry.getLink()) == false && URLUtil.isNetworkUrl(mEntry.getLink())) {			
			String viewOriginalPost = LocalizationManager.getInstance().getTranslatedString("HtmlTextBlogViewOriginalPost", null); 
			linkAq.text(viewOriginalPost).clicked(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent nativeBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mEntry.getLink()));
					startActivity(nativeBrowserIntent);
				}
			});			
		}
		else {
			linkAq.gone();
		}

		// The map and share controls come from the entry's geo and social info, and Utils.UI sets
		// them up.
		Utils.UI.addShowOnMap(mEntry.getGeo(), (ConduitFragAct) getActivity(), aq, mEntry.getTitle());
		Utils.UI.addShareButton(mEntry.getSocialInfo(), aq, getActivity());
		// Colours are applied last so they reach every view set up above.
		LayoutApplier.getInstance().applyColors(rootView);
		return rootView;
	}

}
