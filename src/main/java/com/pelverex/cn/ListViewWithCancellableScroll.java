package com.pelverex.cn;

import android.content.Context;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * Custom ListView which can ignore scroll operations
 *
 */
public class ListViewWithCancellableScroll extends ListView
{
	/**
	 * Distance in pixels, measured from the gesture's start, beyond which a blocked move is
	 * cancelled.
	 */
	public static final int DELTA_SWIPE = 50;

	/**
	 * Point de départ d'un swipe
	 */
	private Point pointOrigine = null;

	/**
	 * True si on autorise le scroll dans la liste
	 */
	private boolean mbIsScrollEnabled = true;

	
	public ListViewWithCancellableScroll(Context context) {
		super(context);
	}
	
	public ListViewWithCancellableScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListViewWithCancellableScroll(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isScrollEnabled() {
		return mbIsScrollEnabled;
	}

	public void setScrollEnabled(boolean isScrollEnabled) {
		this.mbIsScrollEnabled = isScrollEnabled;
	}
	
	public OnSeamlessTouchListener getOnTouchListener() {
		return touchListener;
	}

	public void setOnTouchListener(OnSeamlessTouchListener touchListener) {
		this.touchListener = touchListener;
	}

	/**
	 * Interrompt le geste en cours en envoyant un nouvel event DOWN
	 */
	public void stopScroll()
	{
		// On envoie manuellement un event DOWN en (0,0), qui remplace le point de départ du geste en cours
		long downTime = SystemClock.uptimeMillis();
		// The synthetic DOWN at (0,0) resets pointOrigine, so the next distance check is measured
		// from the list's corner.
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

		this.dispatchTouchEvent(motionEvent);
	}

	public interface OnSeamlessTouchListener {
		public void onTouch(ListViewWithCancellableScroll view, MotionEvent event);
	}
	private OnSeamlessTouchListener touchListener = null;
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    // Stays true when scrolling is blocked, so swallowed MOVE events never reach the list.
	    boolean isConsumed = true; // Par défaut l'event est considéré comme consommé

		// The listener sees every event, including blocked moves and the synthetic DOWN from
		// stopScroll.
		if (touchListener != null) {
			// report event
			touchListener.onTouch(this, ev);
		}

	    // Point qui correspond à la position du touch
	    int action = ev.getAction() & MotionEvent.ACTION_MASK;
	    Point pointActuel = new Point((int)ev.getX(), (int)ev.getY());

	    // On enregistre le point de départ du touch
	    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
	        pointOrigine = pointActuel;
	    }

	    // Si on a le scroll activé, ou si c'est un début ou une fin de touch on le laisse s'exécuter
	    if (isScrollEnabled() || 
	    		action == MotionEvent.ACTION_DOWN || 
	    		action == MotionEvent.ACTION_POINTER_DOWN || 
	    		action == MotionEvent.ACTION_UP || 
	    		action == MotionEvent.ACTION_CANCEL || 
	    		action == MotionEvent.ACTION_POINTER_UP) {
	    	// Down and up events always pass, so taps still select items while scrolling is
	    	// disabled.
	    	isConsumed = super.dispatchTouchEvent(ev);
	    	
	    	// Sinon, si le mouvement a dépassé un certain seuil, on annule le mouvement
	    } else if (pointOrigine != null && Math.sqrt(Math.pow(pointOrigine.x - pointActuel.x, 2) + Math.pow(pointOrigine.y - pointActuel.y, 2)) > DELTA_SWIPE)	{
	        // This mutates the caller's event. A CANCEL is sent for every blocked move past the
	        // threshold.
	        ev.setAction(MotionEvent.ACTION_CANCEL);
	        super.dispatchTouchEvent(ev);
	    }

	    return isConsumed;
	}
	
}
