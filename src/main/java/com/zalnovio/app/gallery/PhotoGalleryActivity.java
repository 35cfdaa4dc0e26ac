package com.zalnovio.app.gallery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

/**
 * Full-screen pager over the photos that ConduitFragAct.showGallery passes in. The title and date
 * follow the shown page; back/next move, play advances by itself, share sends the photo's share
 * texts and exit closes the gallery.
 */
public class PhotoGalleryActivity extends Activity {

	/**
	 * Milliseconds each photo stays while playing.
	 */
	private static final int PLAY_DELAY = 3000;

	private ViewPager mPager;
	private TextView mTitleView;
	private TextView mDateView;
	private View mShareButton;
	private String[] mImageUrls;
	private String[] mTitles;
	private String[] mTimes;
	private String[] mShareInfoTitles;
	private String[] mShareInfoSubjects;
	private String[] mShareInfoTexts;
	/**
	 * Made on the main thread along with the activity, so mPlayStep runs on the UI thread and may
	 * touch the pager.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Moves to the next photo and posts itself again until the last photo is shown.
	 */
	private final Runnable mPlayStep = new Runnable() {
		@Override
		public void run() {
			int next = mPager.getCurrentItem() + 1;
			mPager.setCurrentItem(next);
			// Posts again only while next is before the last photo. With 5 photos, the step that
			// shows index 4 is the last one.
			if (next < mImageUrls.length - 1) {
				mHandler.postDelayed(this, PLAY_DELAY);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_gallery_act);

		Intent intent = getIntent();
		// Every array is indexed by pager position, so each must be as long as mImageUrls.
		mImageUrls = intent.getStringArrayExtra("ImageUrls");
		mTitles = intent.getStringArrayExtra("Titles");
		// The times arrive already formatted (PhotoGallery's date format, or "").
		mTimes = intent.getStringArrayExtra("TimesArr");
		mShareInfoTitles = intent.getStringArrayExtra("ShareInfoTitles");
		mShareInfoSubjects = intent.getStringArrayExtra("ShareInfoSubjects");
		mShareInfoTexts = intent.getStringArrayExtra("ShareInfoTexts");

		mTitleView = (TextView) findViewById(R.id.photo_title);
		mDateView = (TextView) findViewById(R.id.photo_date);
		mShareButton = findViewById(R.id.photo_gallery_share_button);

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new PhotoPagerAdapter());
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPageInfo(position);
			}
		});
		int selected = intent.getIntExtra("SelectedImageIndex", 0);
		// ViewPager clamps an out-of-range index, so the page info is read back from
		// getCurrentItem.
		mPager.setCurrentItem(selected, false);
		// Needed because onPageSelected doesn't fire for the page that is already current, such as
		// index 0.
		showPageInfo(mPager.getCurrentItem());

		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any manual action ends a running slideshow first.
				stopPlaying();
				// ViewPager ignores moves past either end, so back on the first photo does
				// nothing.
				mPager.setCurrentItem(mPager.getCurrentItem() - 1);
			}
		});
		findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopPlaying();
				mPager.setCurrentItem(mPager.getCurrentItem() + 1);
			}
		});
		findViewById(R.id.play_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopPlaying();
				// There is nothing to play from the last photo. The first move comes after
				// PLAY_DELAY.
				if (mPager.getCurrentItem() < mImageUrls.length - 1) {
					mHandler.postDelayed(mPlayStep, PLAY_DELAY);
				}
			}
		});
		findViewById(R.id.exit_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopPlaying();
				finish();
			}
		});
		mShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopPlaying();
				sharePhoto(mPager.getCurrentItem());
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Drops a pending step so it can't move the pager after the activity is gone.
		stopPlaying();
		super.onDestroy();
	}

	private void stopPlaying() {
		mHandler.removeCallbacks(mPlayStep);
	}

	/**
	 * Shows the title and date of the photo at position; the share button only for a photo that
	 * has share info (PhotoGallery leaves null entries for one without).
	 */
	private void showPageInfo(int position) {
		mTitleView.setText(mTitles[position]);
		mDateView.setText(mTimes[position]);
		mShareButton.setVisibility(mShareInfoTitles[position] != null ? View.VISIBLE : View.GONE);
	}

	/**
	 * Opens a share chooser titled with the photo's share title, sending its subject and text.
	 */
	private void sharePhoto(int position) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, mShareInfoSubjects[position]);
		shareIntent.putExtra(Intent.EXTRA_TEXT, mShareInfoTexts[position]);
		startActivity(Intent.createChooser(shareIntent, mShareInfoTitles[position]));
	}

	/**
	 * One gallery_photo page per URL; its loading view is hidden once the image loads (or fails).
	 */
	private class PhotoPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mImageUrls.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Not attached on inflate. addView below adds it, and destroyItem removes the same
			// view.
			View page = getLayoutInflater().inflate(R.layout.gallery_photo, container, false);
			final View loading = page.findViewById(R.id.loading);
			ImageView image = (ImageView) page.findViewById(R.id.image);
			ImageLoader.getInstance().displayImage(mImageUrls[position], image, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// The loading view goes either way, leaving an empty image on failure.
					loading.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					loading.setVisibility(View.GONE);
				}
			});
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key.
			return view == object;
		}
	}
}
