package com.zalnovio.app.pages.map;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * An overlay whose tapped item shows a BalloonOverlayView with its title and snippet above the
 * item's marker.
 */
public abstract class BalloonItemizedOverlay extends ItemizedOverlay<OverlayItem> {

    /**
     * When a balloon was last shown (ms); MapsActivity hides balloons only on taps that began later.
     */
    static long tapTime;

    private final MapView mMapView;
    private final int mMarkerHeight;
    private int mBalloonBottomOffset;
    private BalloonOverlayView mBalloonView;

    public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        super(defaultMarker);
        mMapView = mapView;
        // Drawable gives -1 when it has no intrinsic height.
        mMarkerHeight = defaultMarker.getIntrinsicHeight();
    }

    /**
     * Bottom padding of the balloon, in pixels; set before the first balloon shows.
     */
    public void setBalloonBottomOffset(int pixels) {
        mBalloonBottomOffset = pixels;
    }

    /**
     * Shows the item's balloon over the map, standing on top of its marker at the map's centre.
     */
    @Override
    protected boolean onTap(int index) {
        tapTime = System.currentTimeMillis();
        // Made on the first tap and reused for every later item, so setBalloonBottomOffset has no
        // effect once a balloon has shown.
        if (mBalloonView == null) {
            // The view's context is the map's activity, a MapsActivity, which the balloon needs.
            mBalloonView = new BalloonOverlayView(mMapView.getContext(), mBalloonBottomOffset);
            mMapView.addView(mBalloonView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
        ((FrameLayout.LayoutParams) mBalloonView.getLayoutParams()).bottomMargin = mMapView.getHeight() / 2 + mMarkerHeight;
        mBalloonView.setData(getItem(index));
        mBalloonView.setVisibility(View.VISIBLE);
        // Only a field of the existing params changed, so layout has to be requested for it to
        // apply.
        mBalloonView.requestLayout();
        // True marks the tap as handled by this overlay.
        return true;
    }

    public void hideBalloon() {
        if (mBalloonView != null) {
            mBalloonView.setVisibility(View.GONE);
        }
    }
}
