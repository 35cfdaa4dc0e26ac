/*
 * Shows one ad, either text or image, inside a frame inflated from ad_layout. onCreate reads the
 * display type and the content from the fragment arguments. onCreateView inflates the frame and
 * calls onNewAd, which shows one child view and hides the other. A click anywhere on the frame is
 * reported to the Ads singleton, and onNewAd can be called again later to swap the ad in the same
 * frame.
 */
package com.zalnovio.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.cplugins.Ads;

public class AdsFragment extends Fragment {
	
	private int mAdsType;
	private String mAdsContent;
	private FrameLayout mAdContainer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		
		// A missing type becomes -1, which matches neither case in onNewAd, so neither child view
		// is changed.
		mAdsType = args.getInt(Ads.DISPLAY_TYPE, -1);
		mAdsContent = args.getString(Ads.ARG_ADS_CONTENT);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		container.setVisibility(View.VISIBLE);
		
		// The frame is not attached here; the fragment manager adds the returned view to the
		// container.
		mAdContainer =  (FrameLayout) inflater.inflate(R.layout.ad_layout, container, false);
		
		onNewAd(mAdsType, mAdsContent);
		
		mAdContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Ads.getInstance().onAdClicked();
			}
		});
		
		return mAdContainer;
	}
	
	private void showImageAd(String content) {
		ImageView image = (ImageView) mAdContainer.findViewById(R.id.imageAd);
		// The content string is handed to AQuery as the image source.
		AQuery aq = new AQuery(getActivity());
		aq.id(image).image(content);
		image.setVisibility(View.VISIBLE);
		
		mAdContainer.findViewById(R.id.textAdLayout).setVisibility(View.GONE);
	}
	
	private void showTextAd(String content) {
		mAdContainer.findViewById(R.id.imageAd).setVisibility(View.GONE);
		
		LinearLayout textLayout = (LinearLayout) mAdContainer.findViewById(R.id.textAdLayout);
		TextView text = (TextView)textLayout.findViewById(R.id.textAdText);
		text.setText(content);
		textLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Must run after onCreateView, since both show methods look up children of mAdContainer.
	 */
	public void onNewAd(int type, String content) {
		// 1 = text ad, 2 = image ad
		switch (type) {
		case Ads.DISPLAY_TYPE_TEXT :
			showTextAd(content);
			break;
		case Ads.DISPLAY_TYPE_IMG :
			showImageAd(content);
			break;
		}
	}
}
