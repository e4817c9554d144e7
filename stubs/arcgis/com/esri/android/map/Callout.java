/*
 * Stand-in for the ArcGIS Runtime SDK for Android (com.esri), which no registry serves. A plain
 * replacement written from this app's calls: it draws no map, but keeps the state the app reads
 * (see README).
 */
package com.esri.android.map;

import android.view.View;
import android.widget.FrameLayout;

import com.esri.core.geometry.Point;

/** A view, sized to its content, shown over the map with its top left at a point. */
public class Callout {
	private final MapView map;
	private View content;

	Callout(MapView map) {
		this.map = map;
	}

	public void show(Point location, View content) {
		animatedHide();
		Point screen = map.toScreenPoint(location);
		content.setX((float) screen.getX());
		content.setY((float) screen.getY());
		map.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		this.content = content;
	}

	public void animatedHide() {
		if (content != null) {
			map.removeView(content);
			content = null;
		}
	}
}
