/*
 * Stand-in for the Google Maps for Android v1 library (com.google.android.maps), which no
 * registry serves. A plain replacement written from this app's calls: it draws no map, but keeps
 * the state the app reads (see README).
 */
package com.google.android.maps;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/** A list of markers; a tap inside a marker's bounds calls onTap with its index. */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private volatile List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Bounds that put the centre of the drawable on the point. */
	protected static Drawable boundCenter(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Takes the items again from size() and createItem(). */
	protected final void populate() {
		List<Item> list = new ArrayList<Item>();
		for (int i = 0; i < size(); i++) {
			list.add(createItem(i));
		}
		items = list;
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.toPixels(p);
		List<Item> list = items;
		for (int i = list.size() - 1; i >= 0; i--) {
			Item item = list.get(i);
			Drawable marker = item.getMarker(0) != null ? item.getMarker(0) : defaultMarker;
			Point at = mapView.toPixels(item.getPoint());
			Rect bounds = marker.getBounds();
			if (bounds.contains(tap.x - at.x, tap.y - at.y)) {
				return onTap(i);
			}
		}
		return false;
	}
}
