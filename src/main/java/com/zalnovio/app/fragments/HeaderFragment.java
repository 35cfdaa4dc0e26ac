/*
 * Builds the app header from AppData and manages the refresh and home buttons placed in it.
 * Depending on the header type, onCreateView shows either a text label or an image loaded through
 * ImageLoader, then applies the layout colours. It also keeps the AQuery that the add and remove
 * methods use, so those methods only work after the view exists. The refresh button goes to the
 * trailing side (right, or left for right-to-left layouts) and the home button to the leading
 * side. Each remove method looks up that same side again and clears the stored reference.
 */
package com.zalnovio.app.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

/**
 * Manages the header section.
 */
public class HeaderFragment extends Fragment {
	
	private static final float HEADER_TEXT_SIZE = 20;
	/**
	 * Wraps the header root; set in onCreateView and used to find the side containers.
	 */
	private AQuery aq;
	/**
	 * Null when no refresh button is shown, in which case removeRefreshButton does nothing.
	 */
	private AQuery mRefreshButton = null;
	private AQuery mHomeButton = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.header, container, false);
		aq = new AQuery(getActivity(), view);

		AQuery headerLabel = aq.find(R.id.header_text);
		AQuery headerImage = aq.find(R.id.header_img);
		
		// Any header type other than text or image leaves both views as the layout defines them.
		AppData.header headerData = AppData.getInstance().getHeader();
		// Held in a final local so the async load callback can set the bitmap after onCreateView
		// has returned.
		final ImageView headerIv = headerImage.getImageView();
		// 0 = text header, 1 = image header
		switch (headerData.getType()) {
		case AppData.header.HEADER_TYPE_TEXT:
			headerImage.invisible();
			headerLabel.visible().text(headerData.getContent()).textSize(HEADER_TEXT_SIZE);
			break;
		case AppData.header.HEADER_TYPE_IMAGE:
			headerLabel.invisible();
			headerImage.visible();
			    // The image arrives later; until then the view is visible but has no bitmap set by
			    // this code.
			    ImageLoader.getInstance().loadImage(headerData.getContent(), 
			            new SimpleImageLoadingListener() {
			        @Override
			        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			        	// Bitmap pixel sizes are treated as dp; for example a 100 px tall image on
			        	// a 2.0 density screen sets a minimum height of 200 px.
			        	// The view's resources stay at hand after the fragment has been detached.
			        	headerIv.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, loadedImage.getHeight(), headerIv.getResources().getDisplayMetrics()));
			        	headerIv.setMinimumWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, loadedImage.getWidth(), headerIv.getResources().getDisplayMetrics()));			        	headerIv.setImageBitmap(loadedImage);
			        }
			    });
			
			break;
		}
		
		LayoutApplier layoutApplier = LayoutApplier.getInstance();
		layoutApplier.applyColors(view);
		
		return view;
	}
	
	public void addRefreshButton(final View.OnClickListener onClickListener) {
		
		boolean isRtl = AppData.getInstance().getAppLayout().getMeta().isRtl();
		// Example: in a right-to-left layout the button goes into header_left_layout, otherwise
		// into header_right_layout.
		int layoutId = isRtl ? R.id.header_left_layout : R.id.header_right_layout;
		
		LinearLayout container = (LinearLayout) aq.find(layoutId).getView();
		
		mRefreshButton = new AQuery(new ImageView(getActivity()));
		mRefreshButton.image(R.drawable.refresh).clicked(onClickListener);
		
		container.addView(mRefreshButton.getView());
	}
	
	public void removeRefreshButton() {
		// Remove the refresh button
		if (mRefreshButton != null) {
			boolean isRtl = AppData.getInstance().getAppLayout().getMeta().isRtl();
			int layoutId = isRtl ? R.id.header_left_layout : R.id.header_right_layout;
			
			LinearLayout container = (LinearLayout) aq.find(layoutId).getView();
			container.removeView(mRefreshButton.getView());
			mRefreshButton = null;
		}
	}
	
	public void addHomeButton(final View.OnClickListener onClickListener) {
		
		// Only grid and list navigation get a home button, with a matching grid or list icon;
		// other types add nothing and leave mHomeButton as it was.
		int navType = AppData.getInstance().getNavigationType();
		boolean isRtl;
		switch (navType) {
		
		case AppData.NAV_GRID:
		case AppData.NAV_LIST:
			isRtl = AppData.getInstance().getAppLayout().getMeta().isRtl();
			int layoutId = isRtl ? R.id.header_right_layout : R.id.header_left_layout;
			
			LinearLayout container = (LinearLayout) aq.find(layoutId).getView();
			
			mHomeButton = new AQuery(new ImageView(getActivity()));
			int iconId = navType == AppData.NAV_GRID ? R.drawable.grid : R.drawable.list;
			mHomeButton.image(iconId).clicked(onClickListener);
			
			container.addView(mHomeButton.getView());
			break;
		}
		
	}
	
	public void removeHomeButton() {
		// Remove the back to list button
		if (mHomeButton != null) {
			boolean isRtl = AppData.getInstance().getAppLayout().getMeta().isRtl();
			// Must pick the same side as addHomeButton, which is the opposite of the refresh
			// button's side.
			int layoutId = isRtl ? R.id.header_right_layout : R.id.header_left_layout;
			
			LinearLayout container = (LinearLayout) aq.find(layoutId).getView();
			container.removeView(mHomeButton.getView());
			mHomeButton = null;
		}
	}

}
