/*
 * Stand-in for the Google Maps for Android v1 library (com.google.android.maps), which no
 * registry serves. A plain replacement written from this app's calls: it draws no map, but keeps
 * the state the app reads (see README).
 */
package com.google.android.maps;

import android.view.MotionEvent;

/** Something drawn over the map that may take touches and taps. */
public abstract class Overlay {
	/** Returns true when the event is used up and the map should not pan. */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	/** Called for a tap at the given point; returns true when the tap is handled. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
