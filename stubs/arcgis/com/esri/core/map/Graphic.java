/*
 * Stand-in for the ArcGIS Runtime SDK for Android (com.esri), which no registry serves. A plain
 * replacement written from this app's calls: it draws no map, but keeps the state the app reads
 * (see README).
 */
package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.symbol.PictureMarkerSymbol;

/** A geometry drawn with a symbol. */
public class Graphic {
	private final Geometry geometry;
	private final PictureMarkerSymbol symbol;

	public Graphic(Geometry geometry, PictureMarkerSymbol symbol) {
		this.geometry = geometry;
		this.symbol = symbol;
	}

	public Geometry getGeometry() {
		return geometry;
	}
}
