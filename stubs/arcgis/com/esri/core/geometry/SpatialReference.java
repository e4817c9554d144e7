/*
 * Stand-in for the ArcGIS Runtime SDK for Android (com.esri), which no registry serves. A plain
 * replacement written from this app's calls: it draws no map, but keeps the state the app reads
 * (see README).
 */
package com.esri.core.geometry;

import java.io.Serializable;

/** WGS 84 in degrees (4326) or Web Mercator in metres (102100, 3857). */
public class SpatialReference implements Serializable {
	private static final long serialVersionUID = 1L;
	private final int wkid;

	private SpatialReference(int wkid) {
		this.wkid = wkid;
	}

	public static SpatialReference create(int wkid) {
		return new SpatialReference(wkid);
	}

	public int getID() {
		return wkid;
	}

	public Unit getUnit() {
		return Unit.create(wkid == 4326 ? 9102 : 9001);
	}
}
