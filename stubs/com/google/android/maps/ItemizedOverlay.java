// Stand-in for the Google Maps v1 add-on's ItemizedOverlay: a layer of marked items.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * A layer showing a marker for each item; subclasses supply the items and call populate when they
 * change.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable mDefaultMarker;
	private final ArrayList<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Reads the items again through createItem.
	 */
	protected final void populate() {
		mItems.clear();
		for (int i = 0; i < size(); i++) {
			mItems.add(createItem(i));
		}
	}

	public Item getItem(int position) {
		return mItems.get(position);
	}

	/**
	 * A tap on the item at index; true when handled.
	 */
	protected boolean onTap(int index) {
		return false;
	}

	/**
	 * Taps the first item at p.
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		for (int i = 0; i < mItems.size(); i++) {
			// Only an exact point counts, unlike the add-on, which hit-tests each marker's bounds.
			if (mItems.get(i).getPoint().equals(p)) {
				return onTap(i);
			}
		}
		return false;
	}

	/**
	 * Draws the marker of each item at the map's centre, its bottom centre on the point (the only
	 * place known without a projection).
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView) {
		int x = mapView.getWidth() / 2;
		int y = mapView.getHeight() / 2;
		int w = mDefaultMarker.getIntrinsicWidth();
		mDefaultMarker.setBounds(x - w / 2, y - mDefaultMarker.getIntrinsicHeight(), x - w / 2 + w, y);
		for (Item item : mItems) {
			if (item.getPoint().equals(mapView.getMapCenter())) {
				mDefaultMarker.draw(canvas);
			}
		}
	}
}
