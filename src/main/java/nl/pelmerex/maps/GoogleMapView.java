/*
 * Extends the map view with double-tap zoom and zoom-change reporting to one listener. Touch-down
 * times are compared in onInterceptTouchEvent, and a second down within 250 ms zooms in around the
 * tap point. After each draw, dispatchDraw compares the current zoom level with the last level
 * reported and notifies the listener when it differs.
 */
package nl.pelmerex.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

public class GoogleMapView extends MapView {
	
	/**
	 * Time in ms of the last unpaired touch down, or -1 when there is none.
	 */
	private long lastTouchTime = -1;
	private ZoomListener zoomListener;
	/**
	 * Starts at -1, so the first draw after a listener is set always reports the level.
	 */
	private int lastZoomLevel = -1;
	
	public interface ZoomListener {
		public void onZoom(int zoomLevel);
	}
	
	public GoogleMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public GoogleMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public GoogleMapView(Context context, String apikey) {
		super(context, apikey);
	}	
	
	public void setZoomListener(ZoomListener zoomListener) {
		this.zoomListener = zoomListener;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			long thisTime = System.currentTimeMillis();
			// Downs at 1000 and 1200 ms differ by 200, so the map zooms; downs at 1000 and 1300
			// differ by 300, so the second becomes the new first tap.
			if (thisTime - lastTouchTime < 250) {
				// Double tap
				this.getController().zoomInFixing((int) ev.getX(), (int) ev.getY());
				// Set lastTouchTime to -1, so that a triple tap doesn't zoom double
				lastTouchTime = -1;
			} else {
				lastTouchTime = thisTime;
			}
		}
 		// The event always reaches the superclass, even after a zoom, so normal map gestures keep
 		// working.
 		return super.onInterceptTouchEvent(ev);
	}
	
	@Override 
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
 		if (this.getZoomLevel() != this.lastZoomLevel) {
 			if (this.zoomListener != null) {
 				this.zoomListener.onZoom(this.getZoomLevel());
 				// The level is only remembered while a listener is set, so a listener attached
 				// later is still told the level on the next draw.
 				this.lastZoomLevel = this.getZoomLevel();
 			}
 		}
	}
	
}
