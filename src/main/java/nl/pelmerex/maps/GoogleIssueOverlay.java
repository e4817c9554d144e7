package nl.pelmerex.maps;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nl.pelmerex.IssueActivity;
import nl.pelmerex.library.objects.Issue;

/**
 * Class that defines the ItemizedOverlay showing all the {@link OverlayItem}s.
 * 
 */
public class GoogleIssueOverlay extends BalloonItemizedOverlay<OverlayItem> {
	/**
	 * Parallel to mOverlays: the same index is the same issue. onBalloonTap relies on this.
	 */
	private List<Issue> issueList;
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private GoogleMapsTab mapsTab;
	private Context context;

	private int lastTouchAction;
	private long lastRequestTime;
	@SuppressWarnings("unused")
	private int lastZoomLevel;

	/**
	 * Constructor expects a {@link Drawable}, which will be used as the marker.
	 * 
	 * The icon's dimensions should be retrieved by the {@link Drawable}'s functions.
	 * 
	 * @param defaultMarker
	 *            The {@link Drawable} to use as the marker.
	 * @param mapActivity
	 *            The {@link GoogleMapsTab} showing this overlay.
	 */
	public GoogleIssueOverlay(final Drawable defaultMarker, final GoogleMapsTab mapActivity) {
		// boundCenter centres the marker on its point, so the balloon is offset by the marker's
		// full height.
		super(boundCenter(defaultMarker), mapActivity.getMapView());
		setBalloonBottomOffset(defaultMarker.getIntrinsicHeight());

		context = mapActivity.getApplicationContext();
		issueList = new ArrayList<Issue>();
		mapsTab = mapActivity;

		lastTouchAction = MotionEvent.ACTION_CANCEL;
		lastRequestTime = Calendar.getInstance().getTimeInMillis();
		lastZoomLevel = 0;

		// populate() rebuilds the items from size() and createItem(). It runs here with no items
		// and again after every add.
		populate();
	}

	@Override
	protected boolean onBalloonTap(final int index) {
		final Intent i = new Intent().setClass(context, IssueActivity.class);
		i.putExtra("issue", issueList.get(index));
		mapsTab.startActivity(i);
		return true;
	}

	@Override
	protected OverlayItem createItem(final int i) {
		return mOverlays.get(i);
	}

	/**
	 * Adds an {@link OverlayItem} to the overlay, unless its issue is already shown.
	 */
	public synchronized void addOverlay(final OverlayItem overlay, final Issue newIssue) {
		// Duplicates are found by issue ID, so a refresh over the same area adds nothing new.
		boolean alreadyContains = false;
		for (final Issue issue : issueList) {
			if (issue.getId() == newIssue.getId()) {
				alreadyContains = true;
				break;
			}
		}
		if (!alreadyContains) {
			mOverlays.add(overlay);
			// The overlay was just appended, so indexOf gives its position and keeps issueList
			// aligned.
			issueList.add(mOverlays.indexOf(overlay), newIssue);
			populate();
		}
	}

	/**{@inheritDoc}*/
	@Override
	public boolean onTouchEvent(final MotionEvent e, final MapView mapView) {
		final long now = Calendar.getInstance().getTimeInMillis();
		// Refreshes only when a finger lifts after a drag, and at most every 750 ms: with
		// lastRequestTime 5000, a lift at 5600 is skipped and one at 5800 refreshes.
		if (e.getAction() == MotionEvent.ACTION_UP && lastTouchAction == MotionEvent.ACTION_MOVE
				&& now > lastRequestTime + 750) {
			lastRequestTime = now;
			mapsTab.updateIssues();
		} else {
			lastTouchAction = e.getAction();
		}
		// Returns false so the map still receives the event and pans.
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public int size() {
		return mOverlays.size();
	}
}
