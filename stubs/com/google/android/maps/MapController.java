// Stand-in for the Google Maps v1 add-on's MapController: moves and zooms a MapView.
package com.google.android.maps;

/**
 * Moves a MapView's centre and keeps its zoom level.
 */
public class MapController {

	/** Deepest zoom level of the map service. */
	private static final int MAX_ZOOM = 21;

	private final MapView mMapView;
	private int mZoom = 1;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	/**
	 * Centres the map on point.
	 */
	public void animateTo(GeoPoint point) {
		mMapView.setMapCenter(point);
	}

	/**
	 * Sets the zoom level (1 to 21) and returns it.
	 */
	public int setZoom(int zoomLevel) {
		mZoom = Math.max(1, Math.min(MAX_ZOOM, zoomLevel));
		return mZoom;
	}

	/**
	 * Zooms in one level; without a projection the point (x, y) stays put by itself. False at the
	 * deepest level.
	 */
	public boolean zoomInFixing(int x, int y) {
		if (mZoom == MAX_ZOOM) {
			return false;
		}
		mZoom++;
		return true;
	}
}
