/*
 * Stand-in for the ArcGIS Runtime SDK for Android (com.esri), which no registry serves. A plain
 * replacement written from this app's calls: it draws no map, but keeps the state the app reads
 * (see README).
 */
package com.esri.android.map;

import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;

import java.util.LinkedHashMap;
import java.util.Map;

/** Graphics at map points; a hidden layer is hit by no tap. */
public class GraphicsLayer extends Layer {
	private final Map<Integer, Graphic> graphics = new LinkedHashMap<Integer, Graphic>();
	private int nextId = 1;

	/** Returns the id that the graphic has in this layer. */
	public synchronized int addGraphic(Graphic graphic) {
		graphics.put(nextId, graphic);
		return nextId++;
	}

	/** The ids of at most max point graphics within tolerance pixels of the screen point. */
	public synchronized int[] getGraphicIDs(float x, float y, int tolerance, int max) {
		int[] found = new int[Math.min(max, graphics.size())];
		int count = 0;
		if (isVisible() && map != null) {
			for (Map.Entry<Integer, Graphic> entry : graphics.entrySet()) {
				Point screen = map.toScreenPoint((Point) entry.getValue().getGeometry());
				if (count < found.length && Math.hypot(screen.getX() - x, screen.getY() - y) <= tolerance) {
					found[count++] = entry.getKey();
				}
			}
		}
		int[] ids = new int[count];
		System.arraycopy(found, 0, ids, 0, count);
		return ids;
	}
}
