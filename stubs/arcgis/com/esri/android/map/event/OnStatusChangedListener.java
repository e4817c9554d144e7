/*
 * Stand-in for the ArcGIS Runtime SDK for Android (com.esri), which no registry serves. A plain
 * replacement written from this app's calls: it draws no map, but keeps the state the app reads
 * (see README).
 */
package com.esri.android.map.event;

/** Told when the map has been initialized. */
public interface OnStatusChangedListener {
	enum STATUS {
		INITIALIZED
	}

	void onStatusChanged(Object source, STATUS status);
}
