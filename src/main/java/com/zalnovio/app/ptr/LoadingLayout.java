/*
 * Draws the pull-to-refresh header, made of an arrow or loading image, a main label and an
 * optional sub label. The constructor inflates the header layout, builds the spin and arrow-flip
 * animations, picks labels by mode, applies any styled colors, background and loading drawable,
 * and then calls reset(). After that the owner drives the states: pullToRefresh() and
 * releaseToRefresh() turn the arrow between its two positions, refreshing() swaps in a spinning
 * loading image, and reset() brings back the arrow and the pull label. The label setters only
 * store text, which appears at the next state call.
 */
package com.zalnovio.app.ptr;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.R;

public class LoadingLayout extends FrameLayout {
	/**
	 * Milliseconds for one full turn of the loading spin; the arrow flip uses the shorter 150 ms
	 * constant.
	 */
	static final int DEFAULT_ROTATION_ANIMATION_DURATION = 600;
	static final int DEFAULT_ARROW_ROTATION_ANIMATION_DURATION = 150;
	private final ImageView mHeaderImage;
	private final Animation mRotateAnimation, mArrowRotateAnimation,
			mArrowResetRotateAnimation;
	private final TextView mHeaderText, mSubHeaderText;
	private String mPullLabel;
	private String mRefreshingLabel;
	private String mReleaseLabel;
	private Drawable mArrowDrawable;
	private Drawable mLoadingDrawable;

	public LoadingLayout(Context context, final PullToRefreshBase.Mode mode,
			TypedArray attrs) {
		super(context);
		final LayoutInflater inflater = LayoutInflater.from(context);
		final ViewGroup header = (ViewGroup) inflater.inflate(
				R.layout.pull_to_refresh_header_new, this);
		mHeaderText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		mSubHeaderText = (TextView) header
				.findViewById(R.id.pull_to_refresh_sub_text);
		mHeaderImage = (ImageView) header
				.findViewById(R.id.pull_to_refresh_image);
		final Interpolator interpolator = new LinearInterpolator();
		mRotateAnimation = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mRotateAnimation.setInterpolator(interpolator);
		mRotateAnimation.setDuration(DEFAULT_ROTATION_ANIMATION_DURATION);
		// The spin repeats forever, starting again at 0 degrees on each turn, until the image's
		// animation is cleared.
		mRotateAnimation.setRepeatCount(Animation.INFINITE);
		mRotateAnimation.setRepeatMode(Animation.RESTART);
		final Interpolator arrowAnimationInterpolator = new LinearInterpolator();
		mArrowRotateAnimation = new RotateAnimation(0, -180,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mArrowRotateAnimation.setInterpolator(arrowAnimationInterpolator);
		mArrowRotateAnimation
				.setDuration(DEFAULT_ARROW_ROTATION_ANIMATION_DURATION);
		// fillAfter keeps the arrow at -180 degrees once the flip ends instead of letting it snap
		// back to 0.
		mArrowRotateAnimation.setFillAfter(true);
		// Starts at -180 so that it undoes the flip above without a jump.
		mArrowResetRotateAnimation = new RotateAnimation(-180, 0,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mArrowResetRotateAnimation.setInterpolator(arrowAnimationInterpolator);
		mArrowResetRotateAnimation
				.setDuration(DEFAULT_ARROW_ROTATION_ANIMATION_DURATION);
		mArrowResetRotateAnimation.setFillAfter(true);

		// Every mode except PULL_UP_TO_REFRESH gets the pull-down labels.
		switch (mode) {
		case PULL_UP_TO_REFRESH:
			mPullLabel = "Pull";
			mRefreshingLabel = "Refreshing";
			mReleaseLabel = "Release";
			break;

		case PULL_DOWN_TO_REFRESH:
		default:
			mPullLabel = "Pull to refresh";
			mRefreshingLabel = "Loading";
			mReleaseLabel = "Release to refresh";
			break;
		}
		// text color attribute
		if (attrs.hasValue(R.styleable.PullToRefresh_ptrHeaderTextColor)) {
			ColorStateList colors = attrs
					.getColorStateList(R.styleable.PullToRefresh_ptrHeaderTextColor);
			if (colors == null) {
				colors = ColorStateList.valueOf(Color.BLACK);
			}
			setTextColor(colors);
		}
		// sub text color attribute
		if (attrs.hasValue(R.styleable.PullToRefresh_ptrHeaderSubTextColor)) {
			ColorStateList colors = attrs
					.getColorStateList(R.styleable.PullToRefresh_ptrHeaderSubTextColor);
			if (colors == null) {
				colors = ColorStateList.valueOf(Color.BLACK);
			}
			setSubTextColor(colors);
		}
		// background attribute
		if (attrs.hasValue(R.styleable.PullToRefresh_ptrHeaderBackground)) {
			final Drawable background = attrs
					.getDrawable(R.styleable.PullToRefresh_ptrHeaderBackground);
			// A null background leaves the view's existing background in place.
			if (background != null) {
				setBackgroundDrawable(background);
			}
		}
		mArrowDrawable = context.getResources().getDrawable(
				R.drawable.ptr_down_arrow);
		mLoadingDrawable = null;
		// loading drawable attribute
		if (attrs.hasValue(R.styleable.PullToRefresh_ptrDrawable)) {
			mLoadingDrawable = attrs
					.getDrawable(R.styleable.PullToRefresh_ptrDrawable);
		}
		// Falls back to the bundled default drawable when the attribute is missing or resolves to
		// null.
		if (mLoadingDrawable == null) {
			mLoadingDrawable = context.getResources().getDrawable(
					R.drawable.default_ptr_drawable);
		}
		// Puts the header into its first pull state with the labels chosen above.
		reset();
	}

	public void reset() {
		// The arrow is restored, its spin cleared and the view made visible only when some other
		// image, such as the loading drawable, is showing.
		if (mHeaderImage.getDrawable() != mArrowDrawable) {
			mHeaderImage.setImageDrawable(mArrowDrawable);
			mHeaderImage.clearAnimation();
			mHeaderImage.setVisibility(View.VISIBLE);
		}
		mHeaderText.setText(wrapHtmlLabel(mPullLabel));
		// Visibility follows whatever sub text is stored, including text that was kept when
		// setSubHeaderText hid the view.
		if (TextUtils.isEmpty(mSubHeaderText.getText())) {
			mSubHeaderText.setVisibility(View.GONE);
		} else {
			mSubHeaderText.setVisibility(View.VISIBLE);
		}
	}

	public void releaseToRefresh() {
		mHeaderImage.startAnimation(mArrowRotateAnimation);
		mHeaderText.setText(wrapHtmlLabel(mReleaseLabel));
	}

	public void setPullLabel(String pullLabel) {
		mPullLabel = pullLabel;
	}

	/**
	 * Hides the sub label but keeps its text, so reset() can show it again.
	 */
	public void refreshing() {
		mHeaderText.setText(wrapHtmlLabel(mRefreshingLabel));
		mHeaderImage.setImageDrawable(mLoadingDrawable);
		mHeaderImage.startAnimation(mRotateAnimation);
		mSubHeaderText.setVisibility(View.GONE);
	}

	public void setRefreshingLabel(String refreshingLabel) {
		mRefreshingLabel = refreshingLabel;
	}

	public void setReleaseLabel(String releaseLabel) {
		mReleaseLabel = releaseLabel;
	}

	public void pullToRefresh() {
		mHeaderImage.startAnimation(mArrowResetRotateAnimation);
		mHeaderText.setText(wrapHtmlLabel(mPullLabel));
	}

	/**
	 * Colors both labels; call setSubTextColor after this to give the sub label a color of its
	 * own.
	 */
	public void setTextColor(ColorStateList color) {
		mHeaderText.setTextColor(color);
		mSubHeaderText.setTextColor(color);
	}

	public void setSubTextColor(ColorStateList color) {
		mSubHeaderText.setTextColor(color);
	}

	public void setTextColor(int color) {
		setTextColor(ColorStateList.valueOf(color));
	}

	public void setLoadingDrawable(Drawable imageDrawable) {
    }

	public void setSubTextColor(int color) {
		setSubTextColor(ColorStateList.valueOf(color));
	}

	/**
	 * An empty or null label only hides the view and leaves the old text in place.
	 */
	public void setSubHeaderText(CharSequence label) {
		if (TextUtils.isEmpty(label)) {
			mSubHeaderText.setVisibility(View.GONE);
		} else {
			mSubHeaderText.setText(label);
			mSubHeaderText.setVisibility(View.VISIBLE);
		}
	}

	public void onPullY(float scaleOfHeight) {

	}

	/**
	 * In the layout editor the label shows as plain text; at run time it is parsed as HTML, so
	 * labels can carry markup.
	 */
	private CharSequence wrapHtmlLabel(String label) {
		return isInEditMode() ? label : Html.fromHtml(label);
	}
}
