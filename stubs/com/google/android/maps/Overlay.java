// Stand-in for the Google Maps v1 add-on's Overlay: something drawn over a MapView that can take taps.
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * A layer of a MapView.
 */
public abstract class Overlay {

	/**
	 * Draws this layer over the map; nothing by default.
	 */
	public void draw(Canvas canvas, MapView mapView) {
	}

	/**
	 * A tap on the map at p; true when this layer handled it.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
