/*
 * Stand-in for the ArcGIS Runtime SDK for Android (com.esri), which no registry serves. A plain
 * replacement written from this app's calls: it draws no map, but keeps the state the app reads
 * (see README).
 */
package com.esri.android.map.event;

/** Told of a tap on the map, in screen pixels. */
public interface OnSingleTapListener {
	void onSingleTap(float x, float y);
}
