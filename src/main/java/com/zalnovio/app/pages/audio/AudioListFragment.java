/*
 * Shows one album's tracks and keeps them in step with the page data and the audio service.
 * onCreate reads page and tab indexes from its arguments, takes that tab's list data from the
 * AudioController, converts the entries into service tracks, registers as a listener, requests the
 * album's data and binds the service. onCreateView builds a row per track and an album header when
 * there are tracks; tapping a row starts the track through the controller, and a buy button opens
 * its link. onDataChanged rebuilds tracks, rows and header on the UI thread, and onDestroy removes
 * the listener.
 */
package com.zalnovio.app.pages.audio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.PagesManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.data.BaseListData;
import com.zalnovio.app.fragments.DataObserver;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.BasePageController;

import java.util.ArrayList;

public class AudioListFragment extends Fragment implements DataObserver {
	private BaseListData mPageListData;
	private int mPageIndex;
	private int mTabIndex;
	private AQuery mAQuery;
	private View mRoot;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both keys are put into the Bundle by renderUI and onItemClicked before this fragment is
		// shown.
		mPageIndex = getArguments().getInt(BasePageController.KEY_PAGE_INDEX);
		mTabIndex = getArguments().getInt(BasePageController.KEY_TAB_INDEX);

		AudioController controller = (AudioController) ((ConduitFragAct) getActivity())
				.getController(mPageIndex);
		// The same object is later cast to AudioPageData.AudioItemData in createHeaderItem for the
		// album header.
		mPageListData = (BaseListData) controller.getTabData(mTabIndex);
		// Runs before the service is bound, so controller.setTracks returns false unless an
		// earlier bind has already connected; onDataChanged calls setTracks again.
		setTracks();
		// Registered before the request below so its result reaches onDataChanged.
		mPageListData.addListener(this);
		PagesManager.getInstance().requestPageInitialData(mTabIndex,
				controller.getPageData().getId(), mPageListData);

		bindAudioService();
	}

	private boolean bindAudioService() {
		AudioController controller = (AudioController) ((ConduitFragAct) getActivity())
				.getController(mPageIndex);
		return controller.bindAudioService(getActivity());
	}

	@SuppressWarnings("unchecked")
	private boolean setTracks() {
		AudioController controller = (AudioController) ((ConduitFragAct) getActivity())
				.getController(mPageIndex);
		ArrayList<AudioPageData.AudioEntry> listData = (ArrayList<AudioPageData.AudioEntry>) mPageListData
				.getItems();

		// Convert album tracks to audio service format
		AudioService.Track tracks[] = new AudioService.Track[listData.size()];
		// An empty list gives a zero-length array, which is still passed to the controller.
		for (int i = 0; i < listData.size(); ++i) {
			tracks[i] = new AudioService.Track();
			tracks[i].name = listData.get(i).getTitle();
			tracks[i].url = listData.get(i).getStream().getUrl();
		}

		return controller.setTracks(tracks);
	}

	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int layoutId;
		if (AppData.getInstance().getAppLayout().getMeta().isRtl()) {
			layoutId = R.layout.audio_page_list_rtl;
		} else {
			layoutId = R.layout.audio_page_list;
		}
		View rootView = inflater.inflate(layoutId, container, false);
		mRoot = rootView;
		mAQuery = new AQuery(getActivity(), rootView);
		ArrayList<AudioPageData.AudioEntry> listData = (ArrayList<AudioPageData.AudioEntry>) mPageListData
				.getItems();

		// With no tracks yet, neither rows nor header are built here; onDataChanged fills them in
		// when data arrives.
		if (listData != null && !listData.isEmpty()) {
			addTracks(listData, inflater);
			createHeaderItem();
		}
		LayoutApplier.getInstance().applyColors(rootView);

		return rootView;
	}

	private void addTracks(ArrayList<AudioPageData.AudioEntry> listData,
			LayoutInflater inflater) {
		// Populate the list
		LinearLayout tracksContainer = (LinearLayout) mRoot
				.findViewById(R.id.audio_page_list);
		// Cleared first because onDataChanged calls this again, which would otherwise duplicate
		// every row.
		tracksContainer.removeAllViews();
		final AudioController controller = (AudioController) ((ConduitFragAct) getActivity())
				.getController(mPageIndex);

		String buyText = LocalizationManager.getInstance().getTranslatedString(
				"HtmlTextPurchaseItemBuy", null);

		int layoutId;
		if (AppData.getInstance().getAppLayout().getMeta().isRtl()) {
			layoutId = R.layout.audio_page_list_item_rtl;
		} else {
			layoutId = R.layout.audio_page_list_item;
		}

		for (int i = 0; i < listData.size(); ++i) {
			// Copied to a final local so each click listener keeps its own row: the third row
			// always plays index 2.
			final int index = i;

			final View childView;
			childView = createListItem(listData.get(i), inflater, buyText,
					layoutId);

			childView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// mTabIndex is the album's index, which onTrackClick passes on to the detail
					// fragment.
					controller.onTrackClick(getActivity(), mTabIndex, index);
				}
			});

			tracksContainer.addView(childView);
		}
	}

	private void createHeaderItem() {
		ImageView image = (ImageView) mRoot
				.findViewById(R.id.audio_page_list_header_image);
		TextView author = (TextView) mRoot
				.findViewById(R.id.audio_page_list_header_author);
		TextView title = (TextView) mRoot
				.findViewById(R.id.audio_page_list_header_title);
		AudioPageData.AudioItemData metaData = (AudioPageData.AudioItemData) mPageListData;
		if (Utils.isBlankString(metaData.getAuthor())) {
			author.setVisibility(View.GONE);
		} else {
			Utils.setText(author, metaData.getAuthor());
		}
		Utils.setText(title, metaData.getDescription());
		mAQuery.id(image).image(metaData.getImageUrl(), true, true, 0,
				R.drawable.audio_album_default_cover);
	}

	private View createListItem(AudioPageData.AudioEntry item, LayoutInflater inflater,
			String buyText, int layoutId) {
		// Inflated without a parent because addTracks adds the row to its container afterwards.
		View view = inflater.inflate(layoutId, null);
		AQuery listItemAq = new AQuery(getActivity(), view);
		listItemAq.id(R.id.audio_page_list_item_track_name).text(item.getTitle());

		final String buyLink = item.getBuyLink();
		// The buy button is changed only for a non-blank link; otherwise it keeps the layout's own
		// visibility.
		if (!Utils.isBlankString(buyLink)) {
			listItemAq.id(R.id.audio_page_list_item_buy_button)
					.visible()
					.text(buyText)
					.clicked(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent viewIntent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(buyLink));
							startActivity(viewIntent);
						}
					});
		}

		return view;
	}

	@SuppressWarnings("unchecked")
	public void onDataChanged(int cookie, int result) {
		// Views are rebuilt only on the UI thread, whatever thread delivers the change.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs before rebuilding rows so the service gets the new track list and a row tap
				// plays the matching index.
				setTracks();
				ArrayList<AudioPageData.AudioEntry> listData = (ArrayList<AudioPageData.AudioEntry>) mPageListData
						.getItems();
				addTracks(listData, LayoutInflater.from(getActivity()));
				createHeaderItem();
				LayoutApplier.getInstance().applyColors(mRoot);
			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Balances addListener in onCreate so the list data stops notifying a destroyed fragment.
		mPageListData.removeListener(this);
	}
}
