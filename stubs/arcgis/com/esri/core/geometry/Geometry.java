/*
 * Stand-in for the ArcGIS Runtime SDK for Android (com.esri), which no registry serves. A plain
 * replacement written from this app's calls: it draws no map, but keeps the state the app reads
 * (see README).
 */
package com.esri.core.geometry;

import java.io.Serializable;

/** A shape in map units. */
public abstract class Geometry implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Sets the envelope to the bounding box of this geometry. */
	public abstract void queryEnvelope(Envelope envelope);
}
