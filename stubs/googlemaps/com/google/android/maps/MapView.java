/*
 * Stand-in for the Google Maps for Android v1 library (com.google.android.maps), which no
 * registry serves. A plain replacement written from this app's calls: it draws no map, but keeps
 * the state the app reads (see README).
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A map of a centre and a zoom level (0 to 21, 256 pixels for the world at level 0); the spans
 * follow from the view's size and stay 0 until it is laid out. A drag pans; a touch that does not
 * move is a tap for the overlays, the topmost first. Children with {@link LayoutParams} stay at
 * their point as the map pans and zooms.
 */
public class MapView extends FrameLayout {
	/** Puts a child's bottom centre on a point of the map; BOTTOM_CENTER is the only alignment. */
	public static class LayoutParams extends FrameLayout.LayoutParams {
		public static final int BOTTOM_CENTER = 81;
		private final GeoPoint point;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height, alignment);
			this.point = point;
		}
	}

	private final Runnable relayout = new Runnable() {
		public void run() {
			requestLayout();
		}
	};
	private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private volatile GeoPoint center = new GeoPoint(0, 0);
	private volatile int zoomLevel = 1;
	private boolean satellite;
	private float lastX, lastY;
	private boolean moved;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MapView(Context context, String apiKey) {
		super(context);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getLatitudeSpan() {
		return (int) (getHeight() * degreesPerPixel() * Math.cos(Math.toRadians(center.getLatitudeE6() / 1E6)) * 1E6);
	}

	public int getLongitudeSpan() {
		return (int) (getWidth() * degreesPerPixel() * 1E6);
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setSatellite(boolean satellite) {
		this.satellite = satellite;
		postInvalidate();
	}

	void setZoom(int level) {
		zoomLevel = Math.max(1, Math.min(21, level));
		postInvalidate();
		post(relayout);
	}

	void setCenter(GeoPoint point) {
		center = point;
		postInvalidate();
		post(relayout);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getLayoutParams() instanceof LayoutParams) {
				Point at = toPixels(((LayoutParams) child.getLayoutParams()).point);
				int childLeft = at.x - child.getMeasuredWidth() / 2;
				child.layout(childLeft, at.y - child.getMeasuredHeight(), childLeft + child.getMeasuredWidth(), at.y);
			}
		}
	}

	private double degreesPerPixel() {
		return 360.0 / (256.0 * (1 << zoomLevel));
	}

	/** Microdegrees per pixel: longitude, then latitude. */
	private double[] scale() {
		double degrees = degreesPerPixel() * 1E6;
		return new double[] { degrees, degrees * Math.cos(Math.toRadians(center.getLatitudeE6() / 1E6)) };
	}

	Point toPixels(GeoPoint point) {
		double[] scale = scale();
		return new Point((int) Math.round(getWidth() / 2.0 + (point.getLongitudeE6() - center.getLongitudeE6()) / scale[0]),
				(int) Math.round(getHeight() / 2.0 - (point.getLatitudeE6() - center.getLatitudeE6()) / scale[1]));
	}

	GeoPoint fromPixels(float x, float y) {
		double[] scale = scale();
		return new GeoPoint((int) Math.round(center.getLatitudeE6() - (y - getHeight() / 2.0) * scale[1]),
				(int) Math.round(center.getLongitudeE6() + (x - getWidth() / 2.0) * scale[0]));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event, this)) {
				return true;
			}
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			moved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			GeoPoint target = fromPixels(getWidth() / 2f - (event.getX() - lastX), getHeight() / 2f - (event.getY() - lastY));
			moved = moved || target.getLatitudeE6() != center.getLatitudeE6() || target.getLongitudeE6() != center.getLongitudeE6();
			setCenter(target);
			break;
		case MotionEvent.ACTION_UP:
			if (!moved) {
				GeoPoint tapped = fromPixels(event.getX(), event.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(tapped, this)) {
						break;
					}
				}
			}
			break;
		}
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}
}
