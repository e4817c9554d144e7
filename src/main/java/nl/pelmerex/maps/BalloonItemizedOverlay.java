package nl.pelmerex.maps;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * An ItemizedOverlay that shows a {@link BalloonOverlayView} with the data of a tapped item. A tap
 * on that balloon calls {@link #onBalloonTap(int)} with the item's index.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
	private final MapView mapView;
	private BalloonOverlayView balloonView;
	private int balloonBottomOffset;
	private int currentIndex;

	public BalloonItemizedOverlay(final Drawable defaultMarker, final MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
	}

	/**
	 * The bottom padding of the balloon, in pixels, that keeps it above the marker.
	 */
	public void setBalloonBottomOffset(final int pixels) {
		balloonBottomOffset = pixels;
	}

	/**
	 * Called when the balloon of the item at index is tapped; returns true when handled.
	 */
	protected abstract boolean onBalloonTap(int index);

	@Override
	protected boolean onTap(final int index) {
		currentIndex = index;
		if (balloonView == null) {
			balloonView = new BalloonOverlayView(mapView.getContext(), balloonBottomOffset);
			balloonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					onBalloonTap(currentIndex);
				}
			});
			mapView.addView(balloonView);
		}
		// Sized to its content, with its bottom centre on the item's point.
		balloonView.setLayoutParams(new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, getItem(index).getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
		balloonView.setData(getItem(index));
		return true;
	}
}
