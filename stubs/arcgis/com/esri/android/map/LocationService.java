/*
 * Stand-in for the ArcGIS Runtime SDK for Android (com.esri), which no registry serves. A plain
 * replacement written from this app's calls: it draws no map, but keeps the state the app reads
 * (see README).
 */
package com.esri.android.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/** The user's location, taken from the platform's GPS provider once started. */
public class LocationService implements LocationListener {
	private final LocationManager locationManager;
	private LocationListener listener;
	private volatile Location location;

	LocationService(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** This stand-in never pans the map to a fix. */
	public void setAutoPan(boolean autoPan) {}

	public void setLocationListener(LocationListener listener) {
		this.listener = listener;
	}

	/** Listens to the GPS provider; its last known fix counts as the first. */
	public void start() {
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
		Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (last != null) {
			onLocationChanged(last);
		}
	}

	/** The latest fix, null before any. */
	public Location getLocation() {
		return location;
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
		if (listener != null) {
			listener.onLocationChanged(location);
		}
	}
}
