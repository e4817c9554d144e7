/*
 * Stand-in for the ArcGIS Runtime SDK for Android (com.esri), which no registry serves. A plain
 * replacement written from this app's calls: it draws no map, but keeps the state the app reads
 * (see README).
 */
package com.esri.core.geometry;

/** A rectangle in map units. */
public class Envelope extends Geometry {
	private static final long serialVersionUID = 1L;
	private double xmin, ymin, xmax, ymax;

	public Envelope() {}

	public Envelope(double xmin, double ymin, double xmax, double ymax) {
		setCoords(xmin, ymin, xmax, ymax);
	}

	public Envelope(Point center, double width, double height) {
		this(center.getX() - width / 2, center.getY() - height / 2, center.getX() + width / 2, center.getY() + height / 2);
	}

	public void setCoords(double xmin, double ymin, double xmax, double ymax) {
		this.xmin = Math.min(xmin, xmax);
		this.ymin = Math.min(ymin, ymax);
		this.xmax = Math.max(xmin, xmax);
		this.ymax = Math.max(ymin, ymax);
	}

	public Point getLowerLeft() {
		return new Point(xmin, ymin);
	}

	public Point getUpperRight() {
		return new Point(xmax, ymax);
	}

	public Point getCenter() {
		return new Point((xmin + xmax) / 2, (ymin + ymax) / 2);
	}

	public double getWidth() {
		return xmax - xmin;
	}

	public double getHeight() {
		return ymax - ymin;
	}

	@Override
	public void queryEnvelope(Envelope envelope) {
		envelope.setCoords(xmin, ymin, xmax, ymax);
	}
}
