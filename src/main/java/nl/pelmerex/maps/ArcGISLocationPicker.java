/*
 * Lets the user pan a tiled map and returns the map's center as latitude and longitude to the
 * calling activity. onCreate builds the map and registers a status listener. Only when the map
 * reports INITIALIZED does initializeMap set the starting extent and start the location service.
 * That extent is the saved one after recreation, otherwise a default box read from string
 * resources. After a default start, the first location fix recenters the map through
 * moveToLocation and later fixes are ignored. The select button projects the center to spatial
 * reference 4326 and sets RESULT_OK with the coordinates before finishing.
 */
package nl.pelmerex.maps;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.esri.android.map.LocationService;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;

import nl.pelmerex.fietsersbond.R;

/**
 * A location picker backed by ArcGISMap.
 * 
 * This activity contains a mapview with a button that allows the user to
 * select the location in the middle of the mapview.
 */
public class ArcGISLocationPicker extends Activity {
	private MapView mapView;
	/**
	 * True only when the default extent was used; the first location fix clears it, so that one
	 * fix alone moves the map.
	 */
	private boolean firstFix;
	/**
	 * Extent restored in onCreate from the state saved by onSaveInstanceState; null on a fresh
	 * start, which makes initializeMap use the default extent.
	 */
	private Polygon mapExtent;
	private LocationService locationService;

	/** {@inheritDoc} */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.arcgis_location_picker);

		// Get the mapview from the layout
		mapView = (MapView) findViewById(R.id.mapview);

		// Show the ESRI logo
		mapView.setEsriLogoVisible(true);

		// Create the Base map layer and add it to the MapView
		mapView.addLayer(new ArcGISTiledMapServiceLayer(
				"http://services.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer"));

		// initializeMap projects with the map's spatial reference, so extent and location setup
		// wait until the map reports INITIALIZED.
		mapView.setOnStatusChangedListener(new OnStatusChangedListener() {
			@Override
			public void onStatusChanged(final Object source, final STATUS status) {
				if (status == STATUS.INITIALIZED) {
					initializeMap();
				}
			}
		});
		if (savedInstanceState != null) {
			// The key matches the one written in onSaveInstanceState.
			mapExtent = (Polygon) savedInstanceState.getSerializable("mapExtent");
		}

		final Button select = (Button) findViewById(R.id.locationPickerButton);
		select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Point center = mapView.getCenter();
				// Projects the center from the map's spatial reference to 4326, whose Y is
				// returned as latitude and X as longitude.
				final Point location = (Point) GeometryEngine.project(center, mapView.getSpatialReference(), SpatialReference
						.create(4326));
				// When projection yields null, finish() still runs without setResult, so the
				// caller gets no coordinates.
				if (location != null) {
					final Intent intent = new Intent();
					intent.putExtra("latitude", location.getY());
					intent.putExtra("longitude", location.getX());
					setResult(RESULT_OK, intent);
				}
				finish();
			}
		});
	}

	private void initializeMap() {
		// Set initial extent
		if (mapExtent != null) {
			mapView.setExtent(mapExtent);
			// A restored extent is kept, so location fixes do not move the map.
			firstFix = false;
		} else {
			try {
				// If any of the four strings fails to parse, setExtent is skipped and the map
				// keeps its own extent, but firstFix is still set below.
				final double minLatitude = Double.parseDouble(getString(R.string.mapDefaultMinLatitude));
				final double minLongitude = Double.parseDouble(getString(R.string.mapDefaultMinLongitude));
				final double maxLatitude = Double.parseDouble(getString(R.string.mapDefaultMaxLatitude));
				final double maxLongitude = Double.parseDouble(getString(R.string.mapDefaultMaxLongitude));
				// project takes longitude as x first, then latitude as y.
				final Point min = GeometryEngine.project(minLongitude, minLatitude, mapView.getSpatialReference());
				final Point max = GeometryEngine.project(maxLongitude, maxLatitude, mapView.getSpatialReference());
				// The projected corners become the lower-left and upper-right of the starting
				// envelope.
				mapView.setExtent(new Envelope(min.getX(), min.getY(), max.getX(), max.getY()));
			} catch (final NumberFormatException e) {
				// Ignore
			}
			firstFix = true;
		}

		// Initialize the location service
		locationService = mapView.getLocationService();
		// With auto-pan off, only moveToLocation moves the map on a fix.
		locationService.setAutoPan(false);

		locationService.setLocationListener(new LocationListener() {
			@Override
			public void onStatusChanged(final String provider, final int status, final Bundle extras) {}

			@Override
			public void onProviderEnabled(final String provider) {}

			@Override
			public void onProviderDisabled(final String provider) {}

			@Override
			public void onLocationChanged(final Location location) {
				// Only the first non-null fix after a default start recenters the map.
				if (location != null && firstFix) {
					firstFix = false;
					moveToLocation(location);
				}
			}
		});

		locationService.start();
	}

	private void moveToLocation(final Location location) {
		final Point mapPoint = GeometryEngine.project(location.getLongitude(), location.getLatitude(), mapView
				.getSpatialReference());

		// Converts 5 of unit 9036 into the map's own unit; the result is both the width and height
		// of the square envelope centered on the fix.
		final double zoomWidth = Unit.convertUnits(5, Unit.create(9036), mapView.getSpatialReference().getUnit());
		mapView.setExtent(new Envelope(mapPoint, zoomWidth, zoomWidth));
	}

	/** {@inheritDoc} */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// save map state
		outState.putSerializable("mapExtent", mapView.getExtent());
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
		// The map is unpaused and paused in step with the activity lifecycle.
		mapView.unpause();
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.pause();
	}

}
