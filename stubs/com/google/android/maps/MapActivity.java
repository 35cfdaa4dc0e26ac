// Stand-in for the Google Maps v1 add-on's MapActivity: the activity that hosts a MapView.
package com.google.android.maps;

import android.app.Activity;

/**
 * An activity showing a map.
 */
public abstract class MapActivity extends Activity {

	/**
	 * Whether the map shows a route (the terms of the map service asked for this).
	 */
	protected abstract boolean isRouteDisplayed();
}
