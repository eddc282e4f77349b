package com.fenlador.commons.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

/**
 * Panneau fermé (masqué) au départ, qui s'ouvre en glissant depuis le bord où se trouve sa
 * poignée. Ses vues filles sont déclarées dans le layout.
 */
public class SlidingTray extends LinearLayout {

	/** Bord du panneau où se trouve la poignée, d'où il glisse à l'ouverture. */
	public enum Side { TOP, BOTTOM, LEFT, RIGHT }

	private static final int DUREE_ANIMATION = 300;

	private Side handlePosition = Side.BOTTOM;

	public SlidingTray(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(View.GONE);
	}

	public void setHandlePosition(Side side) {
		handlePosition = side;
	}

	/**
	 * Ouvre le panneau en le faisant glisser depuis le bord de sa poignée ; sans effet s'il est
	 * déjà ouvert.
	 */
	public void animateOpen() {
		if (getVisibility() == View.VISIBLE)
			return;
		float dx = handlePosition == Side.LEFT ? -1f : handlePosition == Side.RIGHT ? 1f : 0f;
		float dy = handlePosition == Side.TOP ? -1f : handlePosition == Side.BOTTOM ? 1f : 0f;
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, dx, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, dy, Animation.RELATIVE_TO_SELF, 0f);
		animation.setDuration(DUREE_ANIMATION);
		setVisibility(View.VISIBLE);
		startAnimation(animation);
	}

	/**
	 * Ferme le panneau immédiatement.
	 */
	public void close() {
		clearAnimation();
		setVisibility(View.GONE);
	}
}
