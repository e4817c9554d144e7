/*
 * Robolectric tests for the issue map tabs and location pickers, built on two map views: the
 * ArcGIS MapView and GoogleMapView. Most tests first submit issues to the server through
 * RequestManager and pass coordinates to the inherited fix. They then build the activity and drive
 * it with synthetic touch events, clicks and menu items. Finally they check balloons, overlays,
 * toasts and started intents. Loading runs in the background, so results are polled with the
 * inherited waitFor rather than read at once.
 */
package nl.pelmerex.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import nl.pelmerex.IssueActivity;
import nl.pelmerex.MainActivity;
import nl.pelmerex.ServerTest;
import nl.pelmerex.fietsersbond.R;
import nl.pelmerex.library.RequestManager;
import nl.pelmerex.library.objects.Issue;
import nl.pelmerex.library.objects.enums.IssueType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MapsTest extends ServerTest {

	/**
	 * One point serves both as the issue position and as the fix, so the first issue lies at the
	 * map centre once the tab centres on the fix.
	 */
	private static final double LATITUDE = 52.1, LONGITUDE = 5.05;

	/**
	 * Logs in on each call because submitIssue needs the password hash. Asserting success makes a
	 * server failure stop the test here instead of in a later waitFor. The title "Mobiele melding"
	 * is the text that openBalloon expects.
	 */
	private void putIssue(double latitude, double longitude, String description) throws Exception {
		String hash = RequestManager.login(USER, PASSWORD).getPasswordHash();
		assertTrue(RequestManager.submitIssue(USER, hash, latitude, longitude, IssueType.PROBLEM, 11, "Mobiele melding", description).isSuccess());
	}

	/**
	 * Down time and event time are both the current uptime, so the stub MapView compares this
	 * event's time against the time of the last tap.
	 */
	private static void touch(View view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** A tap a second after the last touch, so never the second of a double tap. */
	private static void tap(View view, float x, float y) {
		// Idling the main looper also advances Robolectric's SystemClock. The next event is then
		// past the double-tap timeout that MapView checks against lastTapTime.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * The first tap counts as a single tap and records its time and place. The second down/up at
	 * the same pixel and moment falls inside the timeout and slop, so MapView zooms in around it.
	 */
	private static void doubleTap(View view, float x, float y) {
		tap(view, x, y);
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/** Taps the point until the issues have loaded and a balloon or callout shows. */
	private static void tapUntilABalloonShows(View map, float x, float y) throws InterruptedException {
		// Each attempt costs a second of looper time before tapping, and succeeds once the balloon
		// title view exists inside the map.
		waitFor(() -> {
			tap(map, x, y);
			return map.findViewById(R.id.balloon_item_title) != null;
		});
	}

	private static boolean shown(Activity activity, int id) {
		// Only VISIBLE counts, so INVISIBLE and GONE both read as hidden.
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Taps the balloon of the map and returns the issue of the IssueActivity it starts. */
	private static Issue openBalloon(Activity activity, View map) {
		TextView title = (TextView) map.findViewById(R.id.balloon_item_title);
		assertEquals("Mobiele melding", title.getText().toString());
		assertEquals("Gemeld", ((TextView) map.findViewById(R.id.balloon_item_snippet)).getText().toString());
		// Walks up from the title to the nearest ancestor that has a click listener, which is the
		// balloon itself.
		View balloon = title;
		while (!balloon.hasOnClickListeners()) {
			balloon = (View) balloon.getParent();
		}
		balloon.performClick();
		// The shadow records started intents, and getNextStartedActivity removes the one it
		// returns.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(IssueActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getParcelableExtra("issue");
	}

	@Test
	public void arcgisTabShowsIssuesAndOpensTheTappedOne() throws Exception {
		putIssue(LATITUDE, LONGITUDE, "Paaltje midden op het fietspad");
		fix(LATITUDE, LONGITUDE);
		ArcGISMapsTab tab = Robolectric.buildActivity(ArcGISMapsTab.class).setup().get();
		View map = tab.findViewById(R.id.mapview);
		// Taps the centre, where the first issue lies once the map is centred on the fix.
		tapUntilABalloonShows(map, map.getWidth() / 2f, map.getHeight() / 2f);
		assertFalse(shown(tab, R.id.maps_min_zoom));
		assertEquals("Paaltje midden op het fietspad", openBalloon(tab, map).getDescription());
		// A tap at (5, 5), away from any marker, should dismiss the callout.
		tap(map, 5, 5);
		assertNull(map.findViewById(R.id.balloon_item_title));
	}

	@Test
	public void arcgisRefreshAddsEachIssueOnce() throws Exception {
		putIssue(LATITUDE, LONGITUDE, "Paaltje midden op het fietspad");
		fix(LATITUDE, LONGITUDE);
		ArcGISMapsTab tab = Robolectric.buildActivity(ArcGISMapsTab.class).setup().get();
		MapView map = (MapView) tab.findViewById(R.id.mapview);
		tapUntilABalloonShows(map, map.getWidth() / 2f, map.getHeight() / 2f);
		putIssue(LATITUDE - 0.01, LONGITUDE + 0.02, "Drempel in het fietspad");
		Thread.sleep(600);
		// The location button triggers a fresh load of the issues.
		tab.findViewById(R.id.moveToMyLocation).performClick();
		GraphicsLayer layer = ReflectionHelpers.getField(tab, "graphicsLayer");
		// Projects the new issue into Web Mercator, then to pixels with width/2 + (x −
		// centerX)/resolution.
		Point next = map.toScreenPoint(GeometryEngine.project(LONGITUDE + 0.02, LATITUDE - 0.01, map.getSpatialReference()));
		// Tolerance 1 pixel, at most 2 ids; one hit means the new issue was added.
		waitFor(() -> layer.getGraphicIDs((float) next.getX(), (float) next.getY(), 1, 2).length == 1);
		// A refresh that re-added the first issue would leave two graphics on the centre pixel,
		// and max 2 lets that show up as length 2.
		assertEquals(1, layer.getGraphicIDs(map.getWidth() / 2f, map.getHeight() / 2f, 1, 2).length);
	}

	@Test
	public void arcgisCalloutMovesToTheNextTappedMarker() throws Exception {
		putIssue(LATITUDE, LONGITUDE, "Paaltje midden op het fietspad");
		putIssue(LATITUDE - 0.01, LONGITUDE + 0.02, "Drempel in het fietspad");
		fix(LATITUDE, LONGITUDE);
		ArcGISMapsTab tab = Robolectric.buildActivity(ArcGISMapsTab.class).setup().get();
		MapView map = (MapView) tab.findViewById(R.id.mapview);
		tapUntilABalloonShows(map, map.getWidth() / 2f, map.getHeight() / 2f);
		Point next = map.toScreenPoint(GeometryEngine.project(LONGITUDE + 0.02, LATITUDE - 0.01, map.getSpatialReference()));
		// The stub Callout removes its previous content before showing new content, so only one
		// balloon title exists to check.
		tap(map, (float) next.getX(), (float) next.getY());
		assertEquals("Drempel in het fietspad", openBalloon(tab, map).getDescription());
	}

	@Test
	public void arcgisDoubleTapsZoomInUntilTheMarkersShow() throws Exception {
		ArcGISMapsTab tab = Robolectric.buildActivity(ArcGISMapsTab.class).setup().get();
		MapView map = (MapView) tab.findViewById(R.id.mapview);
		// With no fix the map shows the whole world and the min-zoom hint is visible.
		assertTrue(shown(tab, R.id.maps_min_zoom));
		putIssue(LATITUDE, LONGITUDE, "Paaltje midden op het fietspad");
		// Read once at the world extent. zoomIn keeps the map point under the pivot fixed, so this
		// pixel stays on the issue after every double tap. For example, pivot p with centre c' = c
		// + (p − w/2)·r/2 and resolution r/2 maps back to p.
		Point issue = map.toScreenPoint(GeometryEngine.project(LONGITUDE, LATITUDE, map.getSpatialReference()));
		Thread.sleep(600);
		// Stops once the resolution drops below 18 metres per pixel. The 10-tap cap ends the loop
		// if the map never gets there, and the hint assertion then fails.
		for (int zooms = 0; zooms < 10 && map.getResolution() >= 18; zooms++) {
			doubleTap(map, (float) issue.getX(), (float) issue.getY());
		}
		assertFalse(shown(tab, R.id.maps_min_zoom));
		tapUntilABalloonShows(map, (float) issue.getX(), (float) issue.getY());
		assertEquals("Paaltje midden op het fietspad", openBalloon(tab, map).getDescription());
	}

	@Test
	public void arcgisTabZoomedOutUntilAFix() throws Exception {
		ArcGISMapsTab tab = Robolectric.buildActivity(ArcGISMapsTab.class).setup().get();
		assertTrue(shown(tab, R.id.maps_min_zoom));
		tab.findViewById(R.id.moveToMyLocation).performClick();
		assertEquals(tab.getString(R.string.maps_location_not_found), ShadowToast.getTextOfLatestToast());
		// The stub LocationService listens to the GPS provider, so a simulated location reaches
		// the tab as a fix.
		shadowOf((LocationManager) tab.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(LATITUDE, LONGITUDE));
		waitFor(() -> !shown(tab, R.id.maps_min_zoom));
	}

	@Test
	public void arcgisTabShowsTheRequestError() throws Exception {
		// Every request now fails, so loading must end in the error toast.
		useUnreachableServer();
		fix(LATITUDE, LONGITUDE);
		ArcGISMapsTab tab = Robolectric.buildActivity(ArcGISMapsTab.class).setup().get();
		waitFor(() -> tab.getString(R.string.maps_issue_loading_error).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void googleTabShowsIssuesOpensTheTappedOneAndRefreshesAfterADrag() throws Exception {
		putIssue(LATITUDE, LONGITUDE, "Paaltje midden op het fietspad");
		putIssue(LATITUDE, LONGITUDE + 0.0032, "Drempel in het fietspad");
		fix(LATITUDE, LONGITUDE);
		GoogleMapsTab tab = Robolectric.buildActivity(GoogleMapsTab.class).setup().get();
		GoogleMapView map = (GoogleMapView) tab.findViewById(R.id.mapview);
		// The issue overlay is taken to be the second overlay on the map.
		GoogleIssueOverlay overlay = (GoogleIssueOverlay) map.getOverlays().get(1);
		// Only the first issue loads at first: the second, 0.0032° east, is not in the first view.
		waitFor(() -> overlay.size() == 1);
		tap(map, map.getWidth() / 2f, map.getHeight() / 2f - 10);
		assertEquals("Paaltje midden op het fietspad", openBalloon(tab, map).getDescription());

		Thread.sleep(800);
		// Dragging 300 pixels to the left moves the view east, which brings the second issue into
		// view and triggers a refresh.
		touch(map, MotionEvent.ACTION_DOWN, 310, 200);
		touch(map, MotionEvent.ACTION_MOVE, 10, 200);
		touch(map, MotionEvent.ACTION_UP, 10, 200);
		waitFor(() -> overlay.size() == 2);
	}

	@Test
	public void googleBalloonMovesToTheNextTappedMarker() throws Exception {
		putIssue(LATITUDE, LONGITUDE, "Paaltje midden op het fietspad");
		putIssue(LATITUDE - 0.0005, LONGITUDE + 0.001, "Drempel in het fietspad");
		fix(LATITUDE, LONGITUDE);
		GoogleMapsTab tab = Robolectric.buildActivity(GoogleMapsTab.class).setup().get();
		GoogleMapView map = (GoogleMapView) tab.findViewById(R.id.mapview);
		GoogleIssueOverlay overlay = (GoogleIssueOverlay) map.getOverlays().get(1);
		waitFor(() -> overlay.size() == 2);
		float x = map.getWidth() / 2f, y = map.getHeight() / 2f - 10;
		tap(map, x, y);
		// GoogleMapView spans are in microdegrees, hence the E6 factor. With a 10000 µ° longitude
		// span over 480 pixels, 0.001° is 1000·480/10000 = 48 pixels right. The southward 0.0005°
		// adds to y because screen y grows downward.
		tap(map, x + (float) (0.001E6 * map.getWidth() / map.getLongitudeSpan()), y + (float) (0.0005E6 * map.getHeight() / map.getLatitudeSpan()));
		assertEquals("Drempel in het fietspad", openBalloon(tab, map).getDescription());
	}

	@Test
	public void googleTabMarkersHideBelowZoom15() throws Exception {
		fix(52.0702, 5.13);
		GoogleMapsTab tab = Robolectric.buildActivity(GoogleMapsTab.class).setup().get();
		GoogleMapView map = (GoogleMapView) tab.findViewById(R.id.mapview);
		GoogleIssueOverlay overlay = (GoogleIssueOverlay) map.getOverlays().get(1);
		waitFor(() -> overlay.size() == 1);
		// The first marker drawable of the single issue must have been created from icon_resolved.
		assertEquals(R.drawable.icon_resolved, shadowOf(overlay.getItem(0).getMarker(0)).getCreatedFromResId());
		// The overlay is only checked after a draw, so each zoom is followed by a draw onto an
		// offscreen bitmap the size of the map.
		Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
		map.getController().setZoom(14);
		map.draw(canvas);
		assertTrue(shown(tab, R.id.maps_min_zoom));
		assertFalse(map.getOverlays().contains(overlay));
		map.getController().setZoom(15);
		map.draw(canvas);
		assertFalse(shown(tab, R.id.maps_min_zoom));
		assertTrue(map.getOverlays().contains(overlay));
	}

	@Test
	public void googleOverlayAddsAnIssueOnce() {
		GoogleMapsTab tab = Robolectric.buildActivity(GoogleMapsTab.class).setup().get();
		GoogleIssueOverlay overlay = (GoogleIssueOverlay) tab.getMapView().getOverlays().get(1);
		Issue issue = new Issue();
		issue.setId(7);
		// Two distinct OverlayItems carry the same issue id 7, so deduplication must go by the
		// issue, not the item.
		overlay.addOverlay(new OverlayItem(new GeoPoint(0, 0), "a", "b"), issue);
		overlay.addOverlay(new OverlayItem(new GeoPoint(0, 0), "a", "b"), issue);
		assertEquals(1, overlay.size());
	}

	@Test
	public void googleMenuAndNoFix() {
		GoogleMapsTab tab = Robolectric.buildActivity(GoogleMapsTab.class).setup().get();
		tab.findViewById(R.id.moveToMyLocation).performClick();
		assertEquals(tab.getString(R.string.maps_location_not_found), ShadowToast.getTextOfLatestToast());
		// The map-type menu item switches the map to satellite.
		shadowOf(tab).clickMenuItem(R.id.mapType);
		assertTrue(tab.getMapView().isSatellite());
		shadowOf(tab).clickMenuItem(R.id.about);
		Intent about = shadowOf(tab).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), about.getComponent().getClassName());
		// About and help both start MainActivity, told apart only by the intent action.
		assertEquals("about", about.getAction());
		shadowOf(tab).clickMenuItem(R.id.help);
		assertEquals("help", shadowOf(tab).getNextStartedActivity().getAction());
	}

	@Test
	public void arcgisPickerReturnsTheCentre() throws Exception {
		fix(LATITUDE, LONGITUDE);
		ArcGISLocationPicker picker = Robolectric.buildActivity(ArcGISLocationPicker.class).setup().get();
		// The button returns the map centre, which is the fix. The 1e-9 tolerance allows for
		// round-off in converting between map coordinates and degrees.
		picker.findViewById(R.id.locationPickerButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(LATITUDE, shadowOf(picker).getResultIntent().getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(LONGITUDE, shadowOf(picker).getResultIntent().getDoubleExtra("longitude", 0), 1e-9);
		// The ArcGIS picker must also finish itself after setting its result.
		assertTrue(picker.isFinishing());
	}

	@Test
	public void googlePickerReturnsTheCentre() throws Exception {
		fix(LATITUDE, LONGITUDE);
		GoogleLocationPicker picker = Robolectric.buildActivity(GoogleLocationPicker.class).setup().get();
		picker.findViewById(R.id.locationPickerButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(LATITUDE, shadowOf(picker).getResultIntent().getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(LONGITUDE, shadowOf(picker).getResultIntent().getDoubleExtra("longitude", 0), 1e-9);
	}
}
