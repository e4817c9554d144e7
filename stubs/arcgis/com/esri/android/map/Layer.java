/*
 * Stand-in for the ArcGIS Runtime SDK for Android (com.esri), which no registry serves. A plain
 * replacement written from this app's calls: it draws no map, but keeps the state the app reads
 * (see README).
 */
package com.esri.android.map;

/** A layer of a MapView. */
public class Layer {
	MapView map;
	private volatile boolean visible = true;

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
