/*
 * Stand-in for the Google Maps for Android v1 library (com.google.android.maps), which no
 * registry serves. A plain replacement written from this app's calls: it draws no map, but keeps
 * the state the app reads (see README).
 */
package com.google.android.maps;

/** Moves and zooms its MapView; moves take effect at once. */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		mapView.setZoom(zoomLevel);
		return mapView.getZoomLevel();
	}

	public void animateTo(GeoPoint point) {
		animateTo(point, null);
	}

	/** The runnable runs once the map shows the point. */
	public void animateTo(GeoPoint point, Runnable done) {
		mapView.setCenter(point);
		if (done != null) {
			done.run();
		}
	}

	/** Zooms in one level, keeping the point under the given pixel where it is. */
	public boolean zoomInFixing(int x, int y) {
		GeoPoint fixed = mapView.fromPixels(x, y);
		GeoPoint center = mapView.getMapCenter();
		mapView.setZoom(mapView.getZoomLevel() + 1);
		mapView.setCenter(new GeoPoint((fixed.getLatitudeE6() + center.getLatitudeE6()) / 2,
				(fixed.getLongitudeE6() + center.getLongitudeE6()) / 2));
		return true;
	}
}
