/*
 * Stand-in for the ArcGIS Runtime SDK for Android (com.esri), which no registry serves. A plain
 * replacement written from this app's calls: it draws no map, but keeps the state the app reads
 * (see README).
 */
package com.esri.android.map.event;

/** Told before and after a zoom gesture. */
public interface OnZoomListener {
	void preAction(float pivotX, float pivotY, double factor);

	void postAction(float pivotX, float pivotY, double factor);
}
