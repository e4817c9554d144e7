/*
 * Picks a location on a Google map: the user pans until the wanted spot is at the center and
 * presses the select button. The button returns the center's latitude and longitude as RESULT_OK
 * extras and finishes. A MyLocationOverlay shows the user's position while the activity is
 * resumed.
 */
package nl.pelmerex.maps;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import nl.pelmerex.fietsersbond.R;

/**
 * GoogleLocationPicker is just like GoogleMapsTab, but very stripped down. It has no custom markers and it's only possible
 * to zoom/pan the map and select the center point by pressing the select button.
 * 
 */
public class GoogleLocationPicker extends MapActivity {
	private MapView mapView;
	private MyLocationOverlay myLocation;

	/** {@inheritDoc} */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.google_location_picker);

		mapView = (MapView) findViewById(R.id.mapview);
		myLocation = new MyLocationOverlay(this, mapView);
		// Only on a fresh start does the first fix animate the map to the user; after recreation
		// the map is not moved.
		if (savedInstanceState == null) {
			myLocation.runOnFirstFix(new Thread() {
				@Override
				public void run() {
					mapView.getController().animateTo(myLocation.getMyLocation());
				}
			});
		}
		mapView.getOverlays().add(myLocation);

		final Button select = (Button) findViewById(R.id.locationPickerButton);
		select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final GeoPoint location = mapView.getMapCenter();
				if (location != null) {
					final Intent intent = new Intent();
					// Coordinates are stored in millionths of a degree, so 52500000 becomes 52.5.
					intent.putExtra("latitude", location.getLatitudeE6() / 1E6);
					intent.putExtra("longitude", location.getLongitudeE6() / 1E6);
					setResult(RESULT_OK, intent);
				}
				finish();
			}
		});
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
		// Location updates run only between onResume and onPause.
		myLocation.enableMyLocation();
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		super.onPause();
		myLocation.disableMyLocation();
	}

}
