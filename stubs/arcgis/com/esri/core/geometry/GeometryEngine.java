/*
 * Stand-in for the ArcGIS Runtime SDK for Android (com.esri), which no registry serves. A plain
 * replacement written from this app's calls: it draws no map, but keeps the state the app reads
 * (see README).
 */
package com.esri.core.geometry;

/** Projects points between WGS 84 (4326) and spherical Web Mercator (102100, 3857). */
public class GeometryEngine {
	private static final double RADIUS = 6378137;

	/** A longitude and latitude in degrees, projected to the spatial reference. */
	public static Point project(double longitude, double latitude, SpatialReference to) {
		return (Point) project(new Point(longitude, latitude), SpatialReference.create(4326), to);
	}

	/** Points only. */
	public static Geometry project(Geometry geometry, SpatialReference from, SpatialReference to) {
		Point point = (Point) geometry;
		boolean fromDegrees = from.getID() == 4326, toDegrees = to.getID() == 4326;
		if (fromDegrees && !toDegrees) {
			return new Point(Math.toRadians(point.getX()) * RADIUS,
					Math.log(Math.tan(Math.PI / 4 + Math.toRadians(point.getY()) / 2)) * RADIUS);
		} else if (!fromDegrees && toDegrees) {
			return new Point(Math.toDegrees(point.getX() / RADIUS),
					Math.toDegrees(2 * Math.atan(Math.exp(point.getY() / RADIUS)) - Math.PI / 2));
		}
		return new Point(point.getX(), point.getY());
	}
}
