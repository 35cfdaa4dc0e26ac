// Stand-in for the Google Maps v1 add-on's MapController: moves a MapView (zooming changes nothing without tiles).
package com.google.android.maps;

/**
 * Moves a MapView's centre.
 */
public class MapController {

	private final MapView mMapView;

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
	 * Without tiles a zoom level changes nothing on the plain map; the level is returned as set.
	 */
	public int setZoom(int zoomLevel) {
		// Not clamped, unlike the add-on.
		return zoomLevel;
	}

	/**
	 * Without tiles zooming in changes nothing on the plain map.
	 */
	public boolean zoomInFixing(int x, int y) {
		return true;
	}
}
