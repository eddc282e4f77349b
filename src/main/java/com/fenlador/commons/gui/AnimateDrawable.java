package com.fenlador.commons.gui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

/**
 * Drawable qui dessine un autre drawable transformé par ses animations (déjà initialisées par
 * l'appelant). Les animations sont jouées ensemble ; la première ajoutée est appliquée en premier
 * dans le repère du drawable : une rotation donnée au constructeur tourne l'objet sur lui-même,
 * une translation ajoutée ensuite le déplace.
 */
public class AnimateDrawable extends Drawable {

	private final Drawable target;
	private final AnimationSet animation = new AnimationSet(false);
	private final Transformation transformation = new Transformation();

	public AnimateDrawable(Drawable target, Animation animation) {
		this.target = target;
		addAnimation(animation);
	}

	public void addAnimation(Animation a) {
		animation.addAnimation(a);
	}

	/**
	 * Retourne l'ensemble des animations (cancel() les arrête toutes).
	 */
	public Animation getAnimation() {
		return animation;
	}

	@Override
	public void draw(Canvas canvas) {
		int sc = canvas.save();
		transformation.clear();
		animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
		canvas.concat(transformation.getMatrix());
		target.draw(canvas);
		canvas.restoreToCount(sc);
	}

	@Override
	public void setAlpha(int alpha) {
		target.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		target.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return target.getOpacity();
	}

	@Override
	public int getIntrinsicWidth() {
		return target.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return target.getIntrinsicHeight();
	}
}
