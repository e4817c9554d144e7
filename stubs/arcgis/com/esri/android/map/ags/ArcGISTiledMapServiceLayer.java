/*
 * Stand-in for the ArcGIS Runtime SDK for Android (com.esri), which no registry serves. A plain
 * replacement written from this app's calls: it draws no map, but keeps the state the app reads
 * (see README).
 */
package com.esri.android.map.ags;

import com.esri.android.map.Layer;

/** A base map of tiles from an ArcGIS server; this stand-in fetches none. */
public class ArcGISTiledMapServiceLayer extends Layer {
	private final String url;

	public ArcGISTiledMapServiceLayer(String url) {
		this.url = url;
	}
}
