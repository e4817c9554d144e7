/*
 * Shows a tiled map with markers for the issues the server returns for the visible area, and opens
 * IssueActivity from a marker's callout. After the map reports INITIALIZED, initializeMap sets the
 * extent and location service as the location picker does, then calls updateIssues and
 * checkZoomLevel. Pans, zooms and the my-location button call them again. updateIssues runs on a
 * new thread throttled through lastRequest, projects the visible extent to latitude and longitude,
 * fetches issues and adds one graphic per issue not yet shown, keyed by graphic ID. Taps look up
 * that graphic to show a callout, and request errors reach the UI thread through errorHandler as a
 * toast.
 */
package nl.pelmerex.maps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.map.Callout;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.LocationService;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnZoomListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicLong;

import nl.pelmerex.IssueActivity;
import nl.pelmerex.fietsersbond.R;
import nl.pelmerex.library.RequestManager;
import nl.pelmerex.library.objects.Issue;
import nl.pelmerex.library.objects.enums.IssueStatus;
import nl.pelmerex.library.objects.enums.IssueType;
import nl.pelmerex.library.objects.exceptions.APIException;

public class ArcGISMapsTab extends Activity {
	private MapView mapView;
	/**
	 * Map units per pixel, compared with getResolution(). At 18 or more, markers are hidden and
	 * the zoom hint is shown.
	 */
	private final static double MAX_RESOLUTION = 18.0;
	/**
	 * Hint view shown instead of the markers when the map is zoomed out too far.
	 */
	private View zoomLevelView;
	private boolean firstFix;
	/**
	 * Set in onCreate only when the saved state holds an extent; null selects the default extent
	 * in initializeMap.
	 */
	private Geometry mapExtent;
	private GraphicsLayer graphicsLayer;
	/**
	 * issues and issuePoints are both keyed by the graphic ID from addGraphic and are filled
	 * together, under the lock of issues, by the request threads; taps read them on the UI thread.
	 */
	private SparseArray<Issue> issues;
	private SparseArray<Point> issuePoints;
	private Context context;
	/**
	 * Time in milliseconds of the last request that passed the throttle; starting at 0 lets the
	 * first call through.
	 */
	private AtomicLong lastRequest;
	/**
	 * One toast is reused, so repeated errors restart it instead of stacking toasts.
	 */
	private Toast errorToast;
	private LocationService locationService;
	/**
	 * Tap tolerance, taken from the intrinsic width of the first marker loaded; it stays 0 until
	 * issues arrive.
	 */
	private int issueClickTolerance;

	/** {@inheritDoc} */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.arcgis_maps);

		// Kept for the balloon click listener, which builds the IssueActivity intent.
		context = this;
		issues = new SparseArray<Issue>();
		issuePoints = new SparseArray<Point>();
		lastRequest = new AtomicLong(0);
		errorToast = Toast.makeText(getBaseContext(), getString(R.string.maps_issue_loading_error), Toast.LENGTH_SHORT);
		graphicsLayer = new GraphicsLayer();

		zoomLevelView = findViewById(R.id.maps_min_zoom);

		// Get the mapview from the layout
		mapView = (MapView) findViewById(R.id.mapview);

		// Show the ESRI logo
		mapView.setEsriLogoVisible(true);

		// Create the Base map layer and add it to the MapView
		mapView.addLayer(new ArcGISTiledMapServiceLayer(
				"http://services.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer"));

		// Added after the base layer, so the markers sit above it.
		mapView.addLayer(graphicsLayer);

		mapView.setOnStatusChangedListener(new OnStatusChangedListener() {
			@Override
			public void onStatusChanged(final Object source, final STATUS status) {
				if (status == STATUS.INITIALIZED) {
					initializeMap();
				}
			}
		});

		// Handle taps on issues
		mapView.setOnSingleTapListener(new OnSingleTapListener() {
			@Override
			public void onSingleTap(final float x, final float y) {
				onClick(x, y);
			}
		});

		// Handle panning
		mapView.setOnPanListener(new OnPanListener() {
			@Override
			public void prePointerUp(final float fromx, final float fromy, final float tox, final float toy) {}

			@Override
			public void postPointerUp(final float fromx, final float fromy, final float tox, final float toy) {}

			@Override
			public void postPointerMove(final float fromx, final float fromy, final float tox, final float toy) {}

			@Override
			public void prePointerMove(final float fromx, final float fromy, final float tox, final float toy) {
				// Called on every pointer move; the 500 ms throttle in updateIssues limits how
				// many requests this causes.
				updateIssues();
			}
		});

		// Handle zooming
		mapView.setOnZoomListener(new OnZoomListener() {
			@Override
			public void preAction(final float pivotX, final float pivotY, final double factor) {}

			@Override
			public void postAction(final float pivotX, final float pivotY, final double factor) {
				// After a zoom, marker visibility is re-evaluated, and issues are refreshed only
				// if still zoomed in enough.
				checkZoomLevel();
			}
		});

		// Handle location-button clicks
		final ImageButton moveToMyLocation = (ImageButton) findViewById(R.id.moveToMyLocation);
		moveToMyLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The location comes from the map's location service; before any fix it is null
				// and a toast is shown instead.
				final Location location = mapView.getLocationService().getLocation();
				if (location != null) {
					moveToLocation(location);
				} else {
					Toast.makeText(getBaseContext(), getString(R.string.maps_location_not_found), Toast.LENGTH_LONG).show();
				}
			}
		});

		// containsKey is needed because onSaveInstanceState stores the extent only when the map is
		// loaded.
		if (savedInstanceState != null && savedInstanceState.containsKey("mapExtent")) {
			mapExtent = (Polygon) savedInstanceState.getSerializable("mapExtent");
		}
	}

	private void initializeMap() {
		// Set initial extent
		if (mapExtent != null) {
			mapView.setExtent(mapExtent);
			firstFix = false;
		} else {
			try {
				final double minLatitude = Double.parseDouble(getString(R.string.mapDefaultMinLatitude));
				final double minLongitude = Double.parseDouble(getString(R.string.mapDefaultMinLongitude));
				final double maxLatitude = Double.parseDouble(getString(R.string.mapDefaultMaxLatitude));
				final double maxLongitude = Double.parseDouble(getString(R.string.mapDefaultMaxLongitude));
				final Point min = GeometryEngine.project(minLongitude, minLatitude, mapView.getSpatialReference());
				final Point max = GeometryEngine.project(maxLongitude, maxLatitude, mapView.getSpatialReference());
				mapView.setExtent(new Envelope(min.getX(), min.getY(), max.getX(), max.getY()));
			} catch (final NumberFormatException e) {
				// Ignore
			}
			firstFix = true;
		}

		// Initialize the location service
		locationService = mapView.getLocationService();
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
				if (location != null && firstFix) {
					firstFix = false;
					moveToLocation(location);
				}
			}
		});

		locationService.start();
		// Loads issues and sets marker visibility for the starting extent.
		updateIssues();
		checkZoomLevel();
	}

	private void checkZoomLevel() {
		// For example, a resolution of 10 shows and refreshes the markers, while 20 hides the
		// layer and shows the hint without a request.
		if (mapView.getResolution() < MAX_RESOLUTION) {
			zoomLevelView.setVisibility(View.GONE);
			graphicsLayer.setVisible(true);
			updateIssues();
		} else {
			zoomLevelView.setVisibility(View.VISIBLE);
			graphicsLayer.setVisible(false);
		}
	}

	private void onClick(final float x, final float y) {
		// Searches half of issueClickTolerance around the tap (16 for a 32-wide marker) and
		// returns at most one graphic ID.
		final int[] ids = graphicsLayer.getGraphicIDs(x, y, issueClickTolerance / 2, 1);

		if (ids.length > 0) {
			// Only one ID can be clicked at a time.
			final int id = ids[0];
			final Issue issue;
			final Point issuePoint;
			// Both maps are read under the same lock the worker threads write with, so the issue
			// and its point come from one state.
			synchronized (issues) {
				issue = issues.get(id);
				issuePoint = issuePoints.get(id);
			}

			final View balloon = getLayoutInflater().inflate(R.layout.arcgis_balloon_overlay, null);
			((TextView) balloon.findViewById(R.id.balloon_item_title)).setText(issue.getTitle());
			((TextView) balloon.findViewById(R.id.balloon_item_snippet)).setText(issue.getStatusDescription());

			final Callout callout = mapView.getCallout();
			// The callout is anchored at the issue's stored map point, not at the tap position.
			callout.show(issuePoint, balloon);

			balloon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Tapping the balloon opens IssueActivity with the tapped Issue as the "issue"
					// extra.
					final Intent intent = new Intent().setClass(context, IssueActivity.class);
					intent.putExtra("issue", issue);
					startActivity(intent);
				}
			});
		} else {
			// A tap on empty map hides any open callout.
			mapView.getCallout().animatedHide();
		}
	}

	/**
	 * Created with the activity on the UI thread, so handleMessage runs there when a worker thread
	 * sends a message.
	 */
	private final Handler errorHandler = new Handler() {
		/** {@inheritDoc} */
		@Override
		public void handleMessage(final Message msg) {
			// Cancelling first restarts the shared toast's display time.
			errorToast.cancel();
			errorToast.show();
		}
	};

	/**
	 * Each call starts its own thread; the throttle below decides whether it does any work.
	 */
	private void updateIssues() {
		new Thread() {

			@Override
			public void run() {
				final long now = Calendar.getInstance().getTimeInMillis();
				// Throttle of 500 ms: with lastRequest 10000, a call at 10400 is skipped and one
				// at 10600 proceeds. Nothing is requested before the map has a boundary extent. Of
				// threads that start together, only the one that sets lastRequest first proceeds.
				final long last = lastRequest.get();
				if (last < now - 500 && mapView.getMapBoundaryExtent() != null && lastRequest.compareAndSet(last, now)) {

					final Envelope area = new Envelope();
					// queryEnvelope reduces the visible extent polygon to its bounding box.
					mapView.getExtent().queryEnvelope(area);

					// The lower-left and upper-right corners are projected to 4326; Y gives
					// latitude and X gives longitude.
					final Point pointLB = (Point) GeometryEngine.project(area.getLowerLeft(), mapView.getSpatialReference(),
							SpatialReference.create(4326));
					final Point pointRT = (Point) GeometryEngine
							.project(area.getUpperRight(), mapView.getSpatialReference(), SpatialReference.create(4326));

					final double minLatitude = pointLB.getY();
					final double minLongitude = pointLB.getX();
					final double maxLatitude = pointRT.getY();
					final double maxLongitude = pointRT.getX();

					Issue[] issueList = null;
					try {
						// Bounds are passed as minimum and maximum latitude, then minimum and
						// maximum longitude.
						issueList = RequestManager.getIssuesMap(minLatitude, maxLatitude, minLongitude, maxLongitude);
					} catch (final APIException e) {
						// On an API error the UI thread shows the toast and no markers change.
						errorHandler.sendEmptyMessage(0);
						return;
					}

					for (int i = 0; i < issueList.length; i++) {
						// The point is built with longitude as x and latitude as y.
						final Point wgspoint = new Point(issueList[i].getLongitude(), issueList[i].getLatitude());
						final Point mapPoint = (Point) GeometryEngine.project(wgspoint, SpatialReference.create(4326), mapView
								.getSpatialReference());

						Drawable marker = null;

						// Closed or resolved issues always get the resolved icon, whatever their
						// type; otherwise the icon follows the type.
						if (issueList[i].getStatus() == IssueStatus.CLOSED || issueList[i].getStatus() == IssueStatus.RESOLVED) {
							marker = getResources().getDrawable(R.drawable.icon_resolved);
						} else if (issueList[i].getType() == IssueType.PROBLEM) {
							marker = getResources().getDrawable(R.drawable.icon_problem);
						} else if (issueList[i].getType() == IssueType.IDEA) {
							marker = getResources().getDrawable(R.drawable.icon_idea);
						}

						if (issueClickTolerance == 0) {
							// The first marker's width sets the tap tolerance used in onClick.
							issueClickTolerance = marker.getIntrinsicWidth();
						}

						final Graphic graphic = new Graphic(mapPoint, new PictureMarkerSymbol(marker));
						synchronized (issues) {
							// An issue already on the map, from an earlier refresh, is not added again.
							boolean alreadyContains = false;
							for (int j = 0; j < issues.size(); j++) {
								// Compares server issue IDs, since the map keys are graphic IDs.
								alreadyContains |= issues.valueAt(j).getId() == issueList[i].getId();
							}
							if (!alreadyContains) {
								// The ID returned by addGraphic keys both maps, so onClick can map
								// a tapped graphic back to its issue and point.
								final int graphicId = graphicsLayer.addGraphic(graphic);

								issues.put(graphicId, issueList[i]);
								issuePoints.put(graphicId, mapPoint);
							}
						}
					}
				}
			}
		}.start();
	}

	private void moveToLocation(final Location location) {
		final Point mapPoint = GeometryEngine.project(location.getLongitude(), location.getLatitude(), mapView
				.getSpatialReference());

		final double zoomWidth = Unit.convertUnits(5, Unit.create(9036), mapView.getSpatialReference().getUnit());
		// The map is recentered on a square of 5 units of 9036 around the fix, then issues and
		// marker visibility follow the new extent.
		mapView.setExtent(new Envelope(mapPoint, zoomWidth, zoomWidth));
		updateIssues();
		checkZoomLevel();
	}

	/** {@inheritDoc} */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The extent is saved only after the map has loaded.
		if (mapView.isLoaded()) {
			// save map state
			outState.putSerializable("mapExtent", mapView.getExtent());
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.unpause();
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.pause();
	}

	/** {@inheritDoc} */
	@Override
	public void onBackPressed() {
		// Back is passed to the parent activity that hosts this one.
		getParent().onBackPressed();
	}
}
