/*
 * Stand-in for the ArcGIS Runtime SDK for Android (com.esri), which no registry serves. A plain
 * replacement written from this app's calls: it draws no map, but keeps the state the app reads
 * (see README).
 */
package com.esri.android.map.event;

/** Told before and after each step of a drag, in screen pixels. */
public interface OnPanListener {
	void prePointerMove(float fromx, float fromy, float tox, float toy);

	void postPointerMove(float fromx, float fromy, float tox, float toy);

	void prePointerUp(float fromx, float fromy, float tox, float toy);

	void postPointerUp(float fromx, float fromy, float tox, float toy);
}
