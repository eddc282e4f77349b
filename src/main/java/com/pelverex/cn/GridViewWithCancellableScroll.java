/*
 * GridView whose scrolling can be switched off without blocking taps. dispatchTouchEvent always
 * forwards down, up and cancel events; moves pass only while scrolling is on, and with it off a
 * move more than DELTA_SWIPE pixels from the last down point is forwarded as a cancel. stopScroll
 * injects a synthetic ACTION_DOWN at (0,0) through that same path.
 */
package com.pelverex.cn;

import android.content.Context;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class GridViewWithCancellableScroll extends GridView {
	/**
	 * Pixels, compared with the straight-line distance from the last down point.
	 */
	public static final int DELTA_SWIPE = 50;
	/**
	 * Reset on every down or pointer-down, using getX/getY, which read pointer index 0.
	 */
	private Point pointOrigine = null;
	private boolean mbIsScrollEnabled;
	
	public GridViewWithCancellableScroll(Context context) {
		super(context);
		mbIsScrollEnabled = true;
	}
	
	public GridViewWithCancellableScroll(Context context, AttributeSet attr) {
        super(context, attr);
        mbIsScrollEnabled = true;
    }
	
	public GridViewWithCancellableScroll(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        mbIsScrollEnabled = true;
    }
	
	public boolean isScrollEnabled() {
		return mbIsScrollEnabled;
	}
	
	public void setScrollEnabled(boolean isScrollEnabled) {
		mbIsScrollEnabled = isScrollEnabled;
	}
	
	public void stopScroll() {
	    long downTime = SystemClock.uptimeMillis();
	    // The event time is 100 ms after the down time.
	    long eventTime = SystemClock.uptimeMillis() + 100;
	    float x = 0.0f;
	    float y = 0.0f;
	    int metaState = 0;
	    MotionEvent motionEvent = MotionEvent.obtain(
	        downTime, 
	        eventTime, 
	        MotionEvent.ACTION_DOWN, 
	        x, 
	        y, 
	        metaState
	    );
	    dispatchTouchEvent(motionEvent);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// With scrolling off, moves are reported as consumed even when not forwarded.
		boolean ret = true;
		int action = ev.getActionMasked();
		Point pointActuel = new Point((int)ev.getX(), (int)ev.getY());
		
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
			pointOrigine = pointActuel;
		}
		
		if(isScrollEnabled() || action == MotionEvent.ACTION_DOWN || 
			action == MotionEvent.ACTION_POINTER_DOWN ||
			action == MotionEvent.ACTION_UP ||
			action == MotionEvent.ACTION_CANCEL ||
			action == MotionEvent.ACTION_POINTER_UP) {
			ret = super.dispatchTouchEvent(ev);
		} else {
			// defilement desactive : annulation du geste au-dela du seuil de glissement
			if (pointOrigine != null && Math.sqrt(Math.pow(pointOrigine.x - pointActuel.x, 2) + Math.pow(pointOrigine.y - pointActuel.y, 2)) > DELTA_SWIPE)
			{
				// Changes the action of the caller's event object in place.
				ev.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(ev);
			}
		}
		return ret;
	}
}
