/*
 * Stand-in for the Google Maps for Android v1 library (com.google.android.maps), which no
 * registry serves. A plain replacement written from this app's calls: it draws no map, but keeps
 * the state the app reads (see README).
 */
package com.google.android.maps;

import android.app.Activity;

/** The activity that hosts a MapView. */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
