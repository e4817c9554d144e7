/*
 * Stand-in for the ArcGIS Runtime SDK for Android (com.esri), which no registry serves. A plain
 * replacement written from this app's calls: it draws no map, but keeps the state the app reads
 * (see README).
 */
package com.esri.core.geometry;

/** Metre (9001), kilometre (9036) and degree (9102, taken as its length on the equator). */
public class Unit {
	private final double metres;

	private Unit(double metres) {
		this.metres = metres;
	}

	public static Unit create(int code) {
		switch (code) {
		case 9001:
			return new Unit(1);
		case 9036:
			return new Unit(1000);
		case 9102:
			return new Unit(111319.49079327357);
		default:
			throw new IllegalArgumentException("Unknown unit " + code);
		}
	}

	public static double convertUnits(double value, Unit from, Unit to) {
		return value * from.metres / to.metres;
	}
}
