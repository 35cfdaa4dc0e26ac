/*
 * Keeps the overlay's items in a list that size and createItem read, so ItemizedOverlay draws
 * exactly the items added.
 */
package com.zalnovio.app.pages.map;

import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * A balloon overlay over a list of items added one by one.
 */
public class BalloonOverlay extends BalloonItemizedOverlay {

    private final ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

    public BalloonOverlay(Drawable defaultMarker, MapView mapView) {
        super(defaultMarker, mapView);
    }

    public void addOverlay(OverlayItem overlay) {
        mOverlays.add(overlay);
        // Run after each add so ItemizedOverlay rereads size and recreates its items; without it
        // the new item is not drawn.
        populate();
    }

    @Override
    protected OverlayItem createItem(int i) {
        return mOverlays.get(i);
    }

    @Override
    public int size() {
        return mOverlays.size();
    }
}
