package com.zalnovio.app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The picker of live_album_post_picture: shows an image with a strip of colour filters; a tapped
 * filter is applied to a copy of the image off the UI thread, and the chosen image is handed back
 * with the watermark drawn on it.
 */
public class LiveAlbumPicker extends LinearLayout {

	/**
	 * Size of the watermark text as a fraction of the image width.
	 */
	private static final float WATERMARK_TEXT_SCALE = 1f / 20;

	private Bitmap mOriginalBitmap;
	private Bitmap mSelectedBitmap;
	private ImageWaterMark mWaterMark;
	private FilterApplier mFilterApplier;

	public LiveAlbumPicker(Context context) {
		super(context);
	}

	public LiveAlbumPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Filter format: {"name": "...", "matrix": [20 numbers of a 4x5 colour matrix]}.
	 * Null for a null entry or one without a 20-number matrix.
	 */
	public static FilterData parseFilter(JSONObject json) {
		if (json == null) {
			return null;
		}
		JSONArray matrixJson = json.optJSONArray("matrix");
		// ColorMatrix takes exactly 20 values, so any other length drops the filter.
		if (matrixJson == null || matrixJson.length() != 20) {
			return null;
		}
		float[] matrix = new float[20];
		for (int i = 0; i < matrix.length; i++) {
			// A non-numeric entry becomes NaN.
			matrix[i] = (float) matrixJson.optDouble(i);
		}
		return new FilterData(json.optString("name"), matrix);
	}

	/**
	 * Watermark format: {"text": "...", "color": "#RRGGBB"} (white when no colour). Null
	 * when there is no watermark.
	 */
	public static ImageWaterMark parseWaterMark(JSONObject json) {
		if (json == null) {
			return null;
		}
		// Color.parseColor throws IllegalArgumentException on a colour it cannot read, so a bad
		// colour fails the parse. The white default applies only when "color" is missing.
		return new ImageWaterMark(json.optString("text"), Color.parseColor(json.optString("color", "#FFFFFF")));
	}

	/**
	 * Shows the image and fills the filter strip with one item per filter (null entries are
	 * skipped), each previewing its filter on the image.
	 */
	public void setLiveAlbumImage(Bitmap bitmap, List<FilterData> filters, ImageWaterMark waterMark) {
		mOriginalBitmap = bitmap;
		// Both start as the original, so the image is unfiltered until a filter is applied.
		mSelectedBitmap = bitmap;
		mWaterMark = waterMark;
		// Shown as it will be sent: with the watermark.
		((ImageView) findViewById(R.id.live_album_image)).setImageBitmap(bitmap == null ? null : getselectedBitmap());

		ViewGroup filtersContainer = (ViewGroup) findViewById(R.id.live_album_image_filters_container);
		// Items from an earlier image are removed so repeated calls do not stack strips.
		filtersContainer.removeAllViews();
		// Without an image (LiveAlbum passes null when it failed to load) there is nothing to filter.
		if (filters == null || bitmap == null) {
			return;
		}
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (final FilterData filter : filters) {
			if (filter == null) {
				continue;
			}
			View item = inflater.inflate(R.layout.live_album_filter_image, filtersContainer, false);
			ImageView preview = (ImageView) item.findViewById(R.id.live_album_filter_image_filter_image);
			preview.setImageBitmap(bitmap);
			// The preview filters the full image at draw time, with no copy.
			preview.setColorFilter(new ColorMatrixColorFilter(filter.mMatrix));
			((TextView) item.findViewById(R.id.live_album_filter_image_filter_name)).setText(filter.mName);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap during an earlier filter drops it, so only the last tapped filter is
					// shown.
					cancelCurrnetFilterApplier();
					mFilterApplier = new FilterApplier(filter);
					mFilterApplier.execute();
				}
			});
			filtersContainer.addView(item);
		}
	}

	/**
	 * Stops the filter being applied, if any; its result is dropped.
	 */
	public void cancelCurrnetFilterApplier() {
		if (mFilterApplier != null) {
			// A cancelled AsyncTask never reaches onPostExecute, so its bitmap is never shown.
			mFilterApplier.cancel(true);
			mFilterApplier = null;
		}
	}

	/**
	 * A copy of the shown image (the last applied filter, or the original) with the watermark
	 * text drawn at its bottom right. A missing image (null in setLiveAlbumImage) throws here,
	 * which LiveAlbum reports as an error.
	 */
	public Bitmap getselectedBitmap() {
		// A copy, so the watermark never lands on mSelectedBitmap and each call draws it only
		// once.
		Bitmap result = mSelectedBitmap.copy(Bitmap.Config.ARGB_8888, true);
		if (mWaterMark != null) {
			Canvas canvas = new Canvas(result);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(mWaterMark.mColor);
			// E.g. an 800 px wide image gets 40 px text, drawn 20 px in from the right and bottom
			// edges.
			paint.setTextSize(result.getWidth() * WATERMARK_TEXT_SCALE);
			paint.setTextAlign(Paint.Align.RIGHT);
			float margin = paint.getTextSize() / 2;
			canvas.drawText(mWaterMark.mText, result.getWidth() - margin, result.getHeight() - margin, paint);
		}
		return result;
	}

	/**
	 * Draws the original image through a filter into a new bitmap, then shows it as the selected
	 * image.
	 */
	private class FilterApplier extends AsyncTask<Void, Void, Bitmap> {
		private final FilterData mFilter;

		FilterApplier(FilterData filter) {
			mFilter = filter;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// Always drawn from the original, so filters replace each other instead of stacking.
			Bitmap filtered = Bitmap.createBitmap(mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Paint paint = new Paint();
			paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(mFilter.mMatrix)));
			new Canvas(filtered).drawBitmap(mOriginalBitmap, 0, 0, paint);
			return filtered;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			mSelectedBitmap = result;
			((ImageView) findViewById(R.id.live_album_image)).setImageBitmap(getselectedBitmap());
			mFilterApplier = null;
		}
	}

	/**
	 * A named 4x5 colour matrix (ColorMatrix layout).
	 */
	public static class FilterData {
		private final String mName;
		private final float[] mMatrix;

		FilterData(String name, float[] matrix) {
			mName = name;
			mMatrix = matrix;
		}
	}

	/**
	 * Text drawn on the chosen image, in one colour.
	 */
	public static class ImageWaterMark {
		private final String mText;
		private final int mColor;

		ImageWaterMark(String text, int color) {
			mText = text;
			mColor = color;
		}
	}
}
