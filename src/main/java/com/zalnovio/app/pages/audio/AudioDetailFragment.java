/*
 * Builds the detail view of one audio track from mEntry and mItemIndex, taken from the
 * PageDetailsFragment superclass. It picks the right-to-left or left-to-right layout, loads the
 * album image with a default cover, shows a translated, zero-padded track number and the title,
 * and hides the description and writers headings when their text is blank. Colors are applied to
 * the finished view last.
 */
package com.zalnovio.app.pages.audio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.fragments.PageDetailsFragment;
import com.zalnovio.app.layout.LayoutApplier;

import java.util.HashMap;

public class AudioDetailFragment extends PageDetailsFragment {

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		LocalizationManager lm = LocalizationManager.getInstance();
		int layoutId;
		if (AppData.getInstance().getAppLayout().getMeta().isRtl()) {
			layoutId = R.layout.audio_page_details_page_rtl;
		} else {
			layoutId = R.layout.audio_page_details_page;
		}

		View rootView = inflater.inflate(layoutId, container, false);

		AudioPageData.AudioEntry entry = (AudioPageData.AudioEntry) mEntry;

		ImageView albumImage = (ImageView) rootView
				.findViewById(R.id.audio_page_details_page_album_image);
		// getView() is still null inside onCreateView, so this AQuery rests on the activity and
		// the image view is passed directly on the next line.
		AQuery aq = new AQuery(getActivity(), getView());
		// The two booleans turn on memory and file caching, 0 keeps the image's own width, and the
		// drawable is used when no image loads.
		aq.id(albumImage).image(entry.getAlbumImageUrl(), true, true, 0,
				R.drawable.audio_album_default_cover);

		String trackNumberText;
		// Pads the track number, counted from 1, to two digits: the first track shows "01", the
		// twelfth "12".
		int trackNumber = mItemIndex + 1;
		// trackNumber / 10 is above zero from 10 upward, so 9 becomes "09" while 10 stays "10".
		if (trackNumber / 10 > 0) {
			trackNumberText = Integer.toString(trackNumber);
		} else {
			trackNumberText = "0" + Integer.toString(trackNumber);
		}

		// Set track index
		TextView trackIndex = (TextView) rootView
				.findViewById(R.id.audio_page_details_page_track_index);
		// The translated template receives the padded number under the key "number".
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("number", trackNumberText);
		String indexLabel = lm.getTranslatedString("HtmlTextAudioTrackNumber", params);
		Utils.setText(trackIndex, indexLabel);

		// Set track title
		TextView trackTitle = (TextView) rootView
				.findViewById(R.id.audio_page_details_page_track_title);
		Utils.setText(trackTitle, entry.getTitle());

		// Set details title and description
		TextView detailsTitle = (TextView) rootView
				.findViewById(R.id.audio_page_details_page_track_details_title);
		if (Utils.isBlankString(entry.getDescription())) {
			// Only the heading is hidden; the details text view is left untouched.
			detailsTitle.setVisibility(View.GONE);
		} else {
			String detailsLabel = lm.getTranslatedString("HtmlTextAudioDetails", null);
			Utils.setText(detailsTitle, detailsLabel);
			TextView detailsText = (TextView) rootView
					.findViewById(R.id.audio_page_details_page_track_details_text);
			Utils.setText(detailsText, entry.getDescription());
		}

		// Set writers title and text
		TextView writersTitle = (TextView) rootView
				.findViewById(R.id.audio_page_details_page_track_writers_title);
		// Same rule as the details heading: a blank author hides just the writers heading.
		if (Utils.isBlankString(entry.getAuthor())) {
			writersTitle.setVisibility(View.GONE);
		} else {
			String writersLabel = lm.getTranslatedString("HtmlTextAudioWriters", null);
			Utils.setText(writersTitle, writersLabel);
			TextView writersText = (TextView) rootView
					.findViewById(R.id.audio_page_details_page_track_writers_text);
			Utils.setText(writersText, entry.getAuthor());
		}

		LayoutApplier.getInstance().applyColors(rootView);

		return rootView;

	}
}
