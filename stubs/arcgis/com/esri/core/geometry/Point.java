/*
 * Stand-in for the ArcGIS Runtime SDK for Android (com.esri), which no registry serves. A plain
 * replacement written from this app's calls: it draws no map, but keeps the state the app reads
 * (see README).
 */
package com.esri.core.geometry;

/** A point in map units. */
public class Point extends Geometry {
	private static final long serialVersionUID = 1L;
	private final double x, y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	@Override
	public void queryEnvelope(Envelope envelope) {
		envelope.setCoords(x, y, x, y);
	}
}
