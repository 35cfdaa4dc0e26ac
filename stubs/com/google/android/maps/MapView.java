// Stand-in for the Google Maps v1 add-on's MapView: no tiles (a plain fill) and no projection; it
// draws its overlays and hands a single tap to them with the map's centre.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A map centred on a point, with overlays; child views (balloons) sit over it.
 */
public class MapView extends FrameLayout {

	/** The land colour of the map service's tiles. */
	private static final int MAP_FILL_COLOR = 0xFFE5E3DF;

	private final MapController mController = new MapController(this);
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final GestureDetector mGestureDetector;
	private GeoPoint mCenter = new GeoPoint(0, 0);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(MAP_FILL_COLOR);
		setWillNotDraw(false);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// The top overlay first; the first that handles the tap keeps it.
				for (int i = mOverlays.size() - 1; i >= 0; i--) {
					if (mOverlays.get(i).onTap(mCenter, MapView.this)) {
						return true;
					}
				}
				return false;
			}
		});
	}

	public MapController getController() {
		return mController;
	}

	/**
	 * The overlays, bottom first; callers add and remove them directly.
	 */
	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	void setMapCenter(GeoPoint center) {
		mCenter = center;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Drags don't pan here, unlike the add-on; only single taps reach the overlays.
		return mGestureDetector.onTouchEvent(event);
	}
}
