/*
 * Shows reported issues as map markers for the visible area around the user. onCreate builds the
 * location and issue overlays, centers on the first location fix and installs a zoom listener that
 * hides issues below MIN_ZOOM_LEVEL. updateIssues runs a background thread that waits for layout,
 * turns the map center and spans into a bounding box, fetches issues through RequestManager and
 * hands each marker to the UI thread. Fetch errors reach the UI through errorHandler, which shows
 * a shared toast. Location updates run only between onResume and onPause.
 */
package nl.pelmerex.maps;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.Calendar;
import java.util.List;

import nl.pelmerex.MainActivity;
import nl.pelmerex.fietsersbond.R;
import nl.pelmerex.library.RequestManager;
import nl.pelmerex.library.objects.Issue;
import nl.pelmerex.library.objects.enums.IssueStatus;
import nl.pelmerex.library.objects.enums.IssueType;
import nl.pelmerex.library.objects.exceptions.APIException;

public class GoogleMapsTab extends MapActivity {
	private List<Overlay> mapOverlays;

	private GoogleMapView mapView;
	private GoogleIssueOverlay mapOverlay;
	private MyLocationOverlay myLocation;
	private MapController mapController;

	/**
	 * Start time in ms of the latest request, or 0 before any request; read and written by the
	 * request threads.
	 */
	private long lastRequest;
	private Toast errorToast;

	private View zoomLevelView;

	/**
	 * Lets request threads show the error toast; cancelling first restarts a toast that is already
	 * visible instead of queueing another.
	 */
	private final Handler errorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			errorToast.cancel();
			errorToast.show();
		}
	};
	
	/**
	 * Below this zoom level issues are neither fetched nor drawn.
	 */
	public static final int MIN_ZOOM_LEVEL = 15;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.google_maps);

		mapView = (GoogleMapView) findViewById(R.id.mapview);
		zoomLevelView = findViewById(R.id.maps_min_zoom);
		
		errorToast = Toast.makeText(getBaseContext(), getString(R.string.maps_issue_loading_error), Toast.LENGTH_SHORT);

		mapController = mapView.getController();
		// Starting at 17, above MIN_ZOOM_LEVEL, means the updateIssues call at the end of onCreate
		// does fetch.
		mapController.setZoom(17);

		myLocation = new MyLocationOverlay(this, mapView);		
		myLocation.runOnFirstFix(new Thread() {
			public void run() {
				// Center map
				if (myLocation.getMyLocation() != null) {
					// Issues are loaded once the centering animation ends, so the bounding box
					// covers the new area.
					mapView.getController().animateTo(myLocation.getMyLocation(), new Thread() {
						public void run() {
							updateIssues();
						}
					});
				}
			}
		});

		// Add overlays
		mapOverlay = new GoogleIssueOverlay(getResources().getDrawable(R.drawable.icon_resolved), this);

		mapOverlays = mapView.getOverlays();
		mapOverlays.add(myLocation);
		mapOverlays.add(mapOverlay);

		// At zoom 14 the notice shows and the issue overlay is removed; at 15 or more the notice
		// hides, the overlay is added back once and issues reload.
		mapView.setZoomListener(new GoogleMapView.ZoomListener() {			
			@Override
			public void onZoom(int zoomLevel) {
				if (mapView.getZoomLevel() < MIN_ZOOM_LEVEL) {
					zoomLevelView.setVisibility(View.VISIBLE);
					if (mapOverlays.contains(mapOverlay)) {
						mapOverlays.remove(mapOverlay);
					}
				} else {
					zoomLevelView.setVisibility(View.GONE);
					// The contains check keeps the overlay from being added twice when several
					// zoom changes stay above the limit.
					if (!mapOverlays.contains(mapOverlay)) {
						mapOverlays.add(mapOverlay);
					}
					updateIssues();
				}
				mapView.postInvalidate();
			}
		});
		
		ImageButton moveToMyLocation = (ImageButton) findViewById(R.id.moveToMyLocation);

		moveToMyLocation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				GeoPoint location = myLocation.getMyLocation();
				if (location != null) {
					mapView.getController().animateTo(location, new Thread() {
						public void run() {
							updateIssues();
						}
					});
				} else {
					Toast.makeText(getBaseContext(), getString(R.string.maps_location_not_found), Toast.LENGTH_LONG).show();
				}
			}
		});

		// Zero marks the first request, which makes updateIssues wait for the map layout.
		lastRequest = 0;
		updateIssues();
	}

	/*
	 * Loads the issues in the visible map area on a background thread,
	 * only when zoomed in far enough.
	 */
	public void updateIssues() {
		if (mapView.getZoomLevel() >= MIN_ZOOM_LEVEL) {
			new Thread() {
				public void run() {
					long now = Calendar.getInstance().getTimeInMillis();

					// On the first request, wait until the map has been laid out
					if (lastRequest == 0) {
						// The latitude span is 0 until the map has a size, so the first request
						// polls every 100 ms before reading bounds.
						while (mapView.getLatitudeSpan() == 0) {
							try {
								sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}

					// With lastRequest 10000 and now 10100, 10000 is less than 10600, so the
					// request goes on; it returns early only when lastRequest is at least now +
					// 500.
					if (lastRequest < now + 500) {
						// Remember when this request started
						lastRequest = now;
					} else {
						return;
					}

					GeoPoint coords = mapView.getMapCenter();

					// Spans are in microdegrees; half a span on each side of the center, divided
					// by 1E6, gives degrees. With center latitude 52000000 and span 10000 the
					// range is 51.995 to 52.005.
					double minLatitude = (coords.getLatitudeE6() - (mapView.getLatitudeSpan()) / 2.0) / 1E6;
					double maxLatitude = (coords.getLatitudeE6() + (mapView.getLatitudeSpan()) / 2.0) / 1E6;
					double minLongitude = (coords.getLongitudeE6() - (mapView.getLongitudeSpan()) / 2.0) / 1E6;
					double maxLongitude = (coords.getLongitudeE6() + (mapView.getLongitudeSpan()) / 2.0) / 1E6;

					Issue[] issueList;

					try {
						issueList = RequestManager.getIssuesMap(minLatitude, maxLatitude, minLongitude, maxLongitude);
					} catch (APIException e) {
						// On an API failure the toast is shown via the handler and no markers are
						// added.
						errorHandler.sendEmptyMessage(0);
						return;
					}

					for (int i = 0; i < issueList.length; i++) {
						// Degrees are scaled back to the microdegrees GeoPoint takes.
						int latitudeE6 = Math.round(Math.round(issueList[i].getLatitude() * 1E6));
						int longitudeE6 = Math.round(Math.round(issueList[i].getLongitude() * 1E6));
						final OverlayItem item = new OverlayItem(new GeoPoint(latitudeE6, longitudeE6), issueList[i].getTitle(), issueList[i].getStatusDescription());

						Drawable posMarker = null;
						// Closed or resolved issues get the resolved icon whatever their type;
						// other types and statuses leave the item without its own marker.
						if (issueList[i].getStatus() == IssueStatus.CLOSED || issueList[i].getStatus() == IssueStatus.RESOLVED) {
							posMarker = getResources().getDrawable(R.drawable.icon_resolved);
						} else if (issueList[i].getType() == IssueType.PROBLEM) {
							posMarker = getResources().getDrawable(R.drawable.icon_problem);
						} else if (issueList[i].getType() == IssueType.IDEA) {
							posMarker = getResources().getDrawable(R.drawable.icon_idea);
						}
						if (posMarker != null) {
							// Puts the marker's bottom center on the point; a 20 by 30 icon gets
							// bounds -10, -30, 10, 0.
							posMarker.setBounds(posMarker.getIntrinsicWidth() / -2, posMarker.getIntrinsicHeight() * -1, posMarker
									.getIntrinsicWidth() / 2, 0);
							item.setMarker(posMarker);
						}
						// The overlay's items are read on the UI thread, which draws and taps
						// them, so they are added there too.
						final Issue issue = issueList[i];
						runOnUiThread(new Runnable() {
							public void run() {
								mapOverlay.addOverlay(item, issue);
							}
						});
					}

					mapView.postInvalidate();
				}
			}.start();
		}
	}

	public MapView getMapView() {
		return mapView;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.maps_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		// One intent to MainActivity serves both about and help, told apart by its action.
		Intent i = new Intent().setClass(getBaseContext(), MainActivity.class);

		if (item.getItemId() == R.id.mapType) {
			mapView.setSatellite(!mapView.isSatellite());
		} else if (item.getItemId() == R.id.about) {
			i.setAction("about");
			startActivity(i);
		} else if (item.getItemId() == R.id.help) {
			i.setAction("help");
			startActivity(i);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected boolean isRouteDisplayed() {
		// No route is drawn on this map.
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Location updates run only while the screen is in front, and stop in onPause.
		myLocation.enableMyLocation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		myLocation.disableMyLocation();
	}
	
	public void onBackPressed() {
		// Back is handled by the parent activity that hosts this screen.
		getParent().onBackPressed();
	}

}
