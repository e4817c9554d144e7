/*
 * Stand-in for the ArcGIS Runtime SDK for Android (com.esri), which no registry serves. A plain
 * replacement written from this app's calls: it draws no map, but keeps the state the app reads
 * (see README).
 */
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

/** A ring of points in map units. */
public class Polygon extends Geometry {
	private static final long serialVersionUID = 1L;
	private final List<Point> points = new ArrayList<Point>();

	public void startPath(double x, double y) {
		points.add(new Point(x, y));
	}

	public void lineTo(double x, double y) {
		points.add(new Point(x, y));
	}

	@Override
	public void queryEnvelope(Envelope envelope) {
		double xmin = Double.MAX_VALUE, ymin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
		for (Point point : points) {
			xmin = Math.min(xmin, point.getX());
			ymin = Math.min(ymin, point.getY());
			xmax = Math.max(xmax, point.getX());
			ymax = Math.max(ymax, point.getY());
		}
		envelope.setCoords(xmin, ymin, xmax, ymax);
	}
}
