/*
 * Stand-in for the ArcGIS Runtime SDK for Android (com.esri), which no registry serves. A plain
 * replacement written from this app's calls: it draws no map, but keeps the state the app reads
 * (see README).
 */
package com.esri.android.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnZoomListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;

/**
 * A map in Web Mercator (wkid 102100, metres), the reference of the tiled world maps, kept as a
 * centre and a resolution in metres per pixel. It reports INITIALIZED once it has a layer and a
 * size, and then shows the whole world. A drag pans; a touch that does not move is a single tap,
 * and a second one soon after and near it is a double tap that zooms in around it.
 */
public class MapView extends FrameLayout {
	private static final double WORLD = 20037508.342789244;
	private static final SpatialReference WEB_MERCATOR = SpatialReference.create(102100);

	private final LocationService locationService;
	private final Callout callout = new Callout(this);
	private OnStatusChangedListener statusListener;
	private OnSingleTapListener tapListener;
	private OnPanListener panListener;
	private OnZoomListener zoomListener;
	private boolean hasLayer;
	private volatile boolean loaded;
	private volatile double centerX, centerY, resolution;
	private float downX, downY, lastX, lastY;
	private boolean moved;
	/** The time and place of the last single tap; none yet. */
	private long lastTapTime = Long.MIN_VALUE / 2;
	private float lastTapX, lastTapY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		locationService = new LocationService(context);
	}

	public void setEsriLogoVisible(boolean visible) {}

	public void addLayer(Layer layer) {
		layer.map = this;
		hasLayer = true;
		initialize();
	}

	public void setOnStatusChangedListener(OnStatusChangedListener listener) {
		statusListener = listener;
	}

	public void setOnSingleTapListener(OnSingleTapListener listener) {
		tapListener = listener;
	}

	public void setOnPanListener(OnPanListener listener) {
		panListener = listener;
	}

	/** Told of each double-tap zoom. */
	public void setOnZoomListener(OnZoomListener listener) {
		zoomListener = listener;
	}

	public LocationService getLocationService() {
		return locationService;
	}

	public Callout getCallout() {
		return callout;
	}

	public SpatialReference getSpatialReference() {
		return WEB_MERCATOR;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void pause() {}

	public void unpause() {}

	/** Null until the map is initialized. */
	public Envelope getMapBoundaryExtent() {
		return loaded ? new Envelope(-WORLD, -WORLD, WORLD, WORLD) : null;
	}

	/** Shows the whole of the geometry's envelope, centred. */
	public void setExtent(Geometry geometry) {
		Envelope envelope = new Envelope();
		geometry.queryEnvelope(envelope);
		centerX = envelope.getCenter().getX();
		centerY = envelope.getCenter().getY();
		resolution = Math.max(envelope.getWidth() / getWidth(), envelope.getHeight() / getHeight());
		postInvalidate();
	}

	/** The visible area. */
	public Polygon getExtent() {
		double halfWidth = getWidth() * resolution / 2, halfHeight = getHeight() * resolution / 2;
		Polygon polygon = new Polygon();
		polygon.startPath(centerX - halfWidth, centerY - halfHeight);
		polygon.lineTo(centerX + halfWidth, centerY - halfHeight);
		polygon.lineTo(centerX + halfWidth, centerY + halfHeight);
		polygon.lineTo(centerX - halfWidth, centerY + halfHeight);
		return polygon;
	}

	public Point getCenter() {
		return new Point(centerX, centerY);
	}

	/** Map units per pixel. */
	public double getResolution() {
		return resolution;
	}

	public Point toScreenPoint(Point mapPoint) {
		return new Point(getWidth() / 2.0 + (mapPoint.getX() - centerX) / resolution,
				getHeight() / 2.0 - (mapPoint.getY() - centerY) / resolution);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		initialize();
	}

	private void initialize() {
		if (!loaded && hasLayer && getWidth() > 0 && getHeight() > 0) {
			setExtent(new Envelope(-WORLD, -WORLD, WORLD, WORLD));
			loaded = true;
			if (statusListener != null) {
				statusListener.onStatusChanged(this, OnStatusChangedListener.STATUS.INITIALIZED);
			}
		}
	}

	/** Halves the resolution, keeping the map point under the pivot in place. */
	private void zoomIn(float pivotX, float pivotY) {
		if (zoomListener != null) {
			zoomListener.preAction(pivotX, pivotY, 2);
		}
		centerX += (pivotX - getWidth() / 2.0) * resolution / 2;
		centerY -= (pivotY - getHeight() / 2.0) * resolution / 2;
		resolution /= 2;
		postInvalidate();
		if (zoomListener != null) {
			zoomListener.postAction(pivotX, pivotY, 2);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			moved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			moved = moved || x != downX || y != downY;
			if (panListener != null) {
				panListener.prePointerMove(lastX, lastY, x, y);
			}
			centerX -= (x - lastX) * resolution;
			centerY += (y - lastY) * resolution;
			postInvalidate();
			if (panListener != null) {
				panListener.postPointerMove(lastX, lastY, x, y);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (moved && panListener != null) {
				panListener.prePointerUp(downX, downY, x, y);
				panListener.postPointerUp(downX, downY, x, y);
			} else if (!moved && event.getEventTime() - lastTapTime <= ViewConfiguration.getDoubleTapTimeout()
					&& Math.hypot(x - lastTapX, y - lastTapY) < ViewConfiguration.get(getContext()).getScaledDoubleTapSlop()) {
				lastTapTime = Long.MIN_VALUE / 2;
				zoomIn(x, y);
			} else if (!moved) {
				lastTapTime = event.getEventTime();
				lastTapX = x;
				lastTapY = y;
				if (tapListener != null) {
					tapListener.onSingleTap(x, y);
				}
			}
			break;
		}
		lastX = x;
		lastY = y;
		return true;
	}
}
