package com.fenlador.commons.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Vue animant des drawables qui traversent l'écran en tournant.
 */
public class AnimatedDrawablesView extends View {
    /**
     * Direction abstraite de chutes.
     */
    public enum AnimatedDrawablesViewDirection {
        /** Haut */
        UP,
        /** Bas */
        DOWN,
        /** Gauche */
        LEFT,
        /** Droite */
        RIGHT,
        /** Aléatoire */
        RANDOM,
    }

    /** Liste des drawables utilisés. */
    protected List<Drawable> drawables = null;
    /** Nombre d'éléments dans l'animation. */
    protected int objectsCount = 0;
    /** Coefficient de redimmensionnement des objets. */
    protected float resizeFactor = 0.0f;
    /** Coefficient d'attente avant chute des objets. */
    protected int waitBeforeMovingCoefficient = 15;
    /** Direction pour les chutes des objets. */
    protected AnimatedDrawablesViewDirection direction = AnimatedDrawablesViewDirection.DOWN;
    /** Alpha minimal du drawable. */
    protected int minDrawableAlpha = 255;
    /** Alpha maximal du drawable. */
    protected int maxDrawableAlpha = 255;
    /** Facteur latéral de mouvement. */
    protected float lateralFactor = 1.0f;
    /** Facteur de vitesse des mouvements. */
    protected float speedFactor = 1.0f;

    /** Liste des animations d'objets. */
    protected ArrayList<AnimateDrawable> animatedDrawables = new ArrayList<AnimateDrawable>();
    /** Liste des coordonnées initiales pour les objets. */
    protected int[][] coords = null;

    /**
     * @param context Un contexte.
     */
    public AnimatedDrawablesView(Context context) {
        super(context);
    }

    /**
     * @param context Un contexte.
     * @param attrs Un ensemble d'attributs.
     */
    public AnimatedDrawablesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param context Un contexte.
     * @param attrs Un ensemble d'attributs.
     * @param defStyle Un style par défaut à appliquer.
     */
    public AnimatedDrawablesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @return Les drawables utilisés dans l'animation.
     */
    public List<Drawable> getDrawables() {
        return drawables;
    }

    /**
     * @param drawables Les drawables utilisés dans l'animation.
     */
    public void setDrawables(List<Drawable> drawables) {
        this.drawables = drawables;
    }

    /**
     * @return le nombre d'objets dans l'animation.
     */
    public int getObjectsCount() {
        return objectsCount;
    }

    /**
     * @param objectsCount le nombre d'objets dans l'animation.
     */
    public void setObjectsCount(int objectsCount) {
        this.objectsCount = objectsCount;
    }

    /**
     * @return le coefficient de redimensionnement des objets.
     */
    public float getResizeFactor() {
        return resizeFactor;
    }

    /**
     * @param resizeFactor le coefficient de redimensionnement des objets.
     */
    public void setResizeFactor(float resizeFactor) {
        this.resizeFactor = resizeFactor;
    }

    /**
     * @return le coefficient d'attente avant démarrage des chutes.
     */
    public int getWaitBeforeMovingCoefficient() {
        return waitBeforeMovingCoefficient;
    }

    /**
     * @param waitBeforeFallingCoefficient le coefficient d'attente avant démarrage des chutes.
     */
    public void setWaitBeforeMovingCoefficient(int waitBeforeFallingCoefficient) {
        this.waitBeforeMovingCoefficient = waitBeforeFallingCoefficient;
    }

    /**
     * @return la direction de la chute.
     */
    public AnimatedDrawablesViewDirection getMovingDirection() {
        return direction;
    }

    /**
     * @param direction la direction de la chute.
     */
    public void setMovingDirection(AnimatedDrawablesViewDirection direction) {
        this.direction = direction;
    }

    /**
     * @return Alpha minimal du drawable.
     */
    public int getMinDrawableAlpha() {
        return minDrawableAlpha;
    }

    /**
     * @param minDrawableAlpha Alpha minimal du drawable.
     */
    public void setMinDrawableAlpha(int minDrawableAlpha) {
        this.minDrawableAlpha = minDrawableAlpha;
    }

    /**
     * @return Alpha maximal du drawable.
     */
    public int getMaxDrawableAlpha() {
        return maxDrawableAlpha;
    }

    /**
     * @param maxDrawableAlpha Alpha maximal du drawable.
     */
    public void setMaxDrawableAlpha(int maxDrawableAlpha) {
        this.maxDrawableAlpha = maxDrawableAlpha;
    }

    /**
     * @return Facteur latéral des mouvements.
     */
    public float getLateralFactor() {
        return lateralFactor;
    }

    /**
     * @param lateralFactor Facteur latéral des mouvements.
     */
    public void setLateralFactor(float lateralFactor) {
        this.lateralFactor = lateralFactor;
    }

    /**
     * @return Facteur de vitesse pour les mouvements.
     */
    public float getSpeedFactor() {
        return speedFactor;
    }

    /**
     * @param speedFactor Facteur de vitesse pour les mouvements.
     */
    public void setSpeedFactor(float speedFactor) {
        this.speedFactor = speedFactor;
    }

    /* (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas) */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // coords also serves as the "running" flag. It is non-null only between
        // startMovingAnimation and stopMovingAnimation. coords[i] and animatedDrawables.get(i)
        // describe the same object because both are filled in the same loop iteration.
        if(coords != null) {
            // Affichage des drawables.
            for(int i = 0;i < animatedDrawables.size();i++) {
                AnimateDrawable drawable = animatedDrawables.get(i);

                canvas.save();
                // This moves the canvas to the object's fixed start point. The translation
                // animation only adds its delta on top, so xTo and yTo are offsets, not absolute
                // positions.
                canvas.translate(coords[i][0],coords[i][1]);
                drawable.draw(canvas);
                canvas.restore();
            }

            // Asking for another frame from inside onDraw keeps the animation running for as long
            // as coords is set.
            invalidate();
        }
    }

    /**
     * Démarre la chute des drawables.
     * @param handler Un handler.
     */
    public void startMovingAnimationWhenPossible(final Handler handler) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        // Width and height are 0 until layout, and the random bounds in startMovingAnimation need
        // positive sizes. So this polls every 10 ms until the view is measured. It keeps polling
        // for as long as the view is never laid out.
        if(viewWidth < 1 || viewHeight < 1) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startMovingAnimationWhenPossible(handler);
                }
            },10);
        } else {
            startMovingAnimation();
        }
    }

    /**
     * Démarre la chute des drawables.
     */
    public void startMovingAnimation() {
        // Hasard.
        Random random = new Random();

        // Interpolateur linéaire pour l'animation.
        LinearInterpolator interpolator = new LinearInterpolator();

        // Coordonnées initiales pour les objets.
        coords = new int[objectsCount][];
        // Starting again replaces the previous objects rather than adding to them.
        animatedDrawables.clear();

        // Dimensions de la vue.
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        // Effective mise en place des objets.
        for(int i = 0;i < objectsCount;i++) {
            // Each iteration needs drawables to be set and non-empty, because
            // nextInt(drawables.size()) requires a positive bound.
            AnimatedDrawablesViewDirection finalDirection = direction;

            // Choix de la direction si elle est aléatoire.
            if(direction == AnimatedDrawablesViewDirection.RANDOM) {
                // RANDOM is resolved per object, so each object gets one of the four directions
                // with equal chance. The default branches of the switches below are then never
                // reached.
                int directionInt = random.nextInt(4);

                if(directionInt == 0) {
                    finalDirection = AnimatedDrawablesViewDirection.UP;
                } else if(directionInt == 1) {
                    finalDirection = AnimatedDrawablesViewDirection.DOWN;
                } else if(directionInt == 2) {
                    finalDirection = AnimatedDrawablesViewDirection.LEFT;
                } else if(directionInt == 3) {
                    finalDirection = AnimatedDrawablesViewDirection.RIGHT;
                }
            }

            // Choix du drawable.
            Drawable drawable = drawables.get(random.nextInt(drawables.size()));

            // Taille du drawable par défaut.
            if(drawable instanceof BitmapDrawable) {
                Bitmap bitmapOrg = ((BitmapDrawable)drawable).getBitmap();

                Matrix matrix = new Matrix();

                float matrixFactor = 1.0f;
                // nextFloat is in [0, 1), so the scale lies between 1 - resizeFactor and 1 +
                // resizeFactor. Example: resizeFactor 0.5 and nextFloat 0.4 give factor 0.2, so
                // the scale is 1.2 or 0.8. A resizeFactor of 0 or less keeps the original size.
                if(resizeFactor > 0.0f) {
                    float randomFactor = random.nextFloat();
                    float factor = resizeFactor * randomFactor;

                    if(random.nextInt(2) == 0) {
                        matrixFactor = 1.0f + factor;
                    } else {
                        matrixFactor = 1.0f - factor;
                    }
                }

                matrix.postScale(matrixFactor,matrixFactor);

                // Only BitmapDrawable instances are resized; other drawables keep their intrinsic
                // size.
                Bitmap bitmap = Bitmap.createBitmap(bitmapOrg,0,0,bitmapOrg.getWidth(),bitmapOrg.getHeight(),matrix,true);

                drawable = new BitmapDrawable(getContext().getResources(),bitmap);
            }

            // Clone le drawable de base pour pouvoir modifier son alpha séparément.
            drawable = drawable.getConstantState().newDrawable(getResources()).mutate();

            // These sizes are read after scaling and cloning, so for bitmaps they are the scaled
            // sizes.
            int objWidth = drawable.getIntrinsicWidth();
            int objHeight = drawable.getIntrinsicHeight();

            // Contraintes sur le drawable.
            drawable.setBounds(0,0,objWidth,objHeight);

            // Direction des chutes.
            int xFrom = 0;
            int yFrom = 0;
            int xTo = 0;
            int yTo = 0;

            // Durée d'animation.
            int duration = 0;

            // Along the main axis the object travels view size plus object size. With the start
            // points below, each object starts and ends just outside the view.
            switch(finalDirection) {
            case DOWN:
                // Chute vers le bas.
                xTo = (int)((viewHeight/10-random.nextInt(viewHeight/5))*lateralFactor);
                yTo = viewHeight+objHeight;
                // Example: viewHeight 1000 gives 10000 to 14999 ms, times speedFactor. A larger
                // speedFactor makes the crossing slower.
                duration = (int)((viewHeight*10+random.nextInt(viewHeight*5))*speedFactor);
                break;
            case UP:
                // Chute vers le haut.
                xTo = (int)((viewHeight/10-random.nextInt(viewHeight/5))*lateralFactor);
                yTo = (viewHeight+objHeight)*-1;
                duration = (int)((viewHeight*10+random.nextInt(viewHeight*5))*speedFactor);
                break;
            case LEFT:
                // Chute vers la gauche.
                xTo = (viewWidth+objWidth)*-1;
                // LEFT and RIGHT use the same formulas as UP and DOWN, but based on the width;
                // viewWidth must be at least 5.
                yTo = (int)((viewWidth/10-random.nextInt(viewWidth/5))*lateralFactor);
                duration = (int)((viewWidth*10+random.nextInt(viewWidth*5))*speedFactor);
                break;
            case RIGHT:
                // Chute vers la droite.
                xTo = viewWidth+objWidth;
                yTo = (int)((viewWidth/10-random.nextInt(viewWidth/5))*lateralFactor);
                duration = (int)((viewWidth*10+random.nextInt(viewWidth*5))*speedFactor);
                break;
            default:
                break;
            }

            // Animation de translation.
            TranslateAnimation animation = new TranslateAnimation(xFrom,xTo,yFrom,yTo);
            // Both animations share this duration, so an object turns half a circle per crossing.
            animation.setDuration(duration);
            // Repeating forever replays the same path, so the random choices are made only once
            // per start.
            animation.setRepeatCount(Animation.INFINITE);
            animation.initialize(objWidth,objHeight,viewWidth,viewHeight);
            animation.setInterpolator(interpolator);

            // Animation de rotation.
            RotateAnimation rAnimation = new RotateAnimation(0,Math.random()>0.5?180F:-180F,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
            // The rotation direction is drawn at random per object. Its pivot is the object's
            // centre.
            rAnimation.setDuration(duration);
            rAnimation.setRepeatCount(Animation.INFINITE);
            rAnimation.initialize(objWidth,objHeight,viewWidth,viewHeight);

            // Coordonnées initiales.
            xFrom = 0;
            yFrom = 0;

            // Délai avant le départ de l'objet.
            int startOffset = 0;

            switch(finalDirection) {
            case DOWN:
                // Chute vers le bas.
                xFrom = random.nextInt(viewWidth)-objWidth;
                yFrom = objHeight * (-1);
                // This is a random delay in ms, below waitBeforeMovingCoefficient × viewHeight.
                // Example: 15 × 1000 means up to 14999 ms. The coefficient must be at least 1 for
                // nextInt to get a positive bound.
                startOffset = random.nextInt(waitBeforeMovingCoefficient*viewHeight);
                break;
            case UP:
                // Chute vers le haut.
                xFrom = random.nextInt(viewWidth)-objWidth;
                yFrom = viewHeight;
                startOffset = random.nextInt(waitBeforeMovingCoefficient*viewHeight);
                break;
            case LEFT:
                // Chute vers la gauche.
                xFrom = viewWidth;
                // The view must be taller than the object for nextInt to get a positive bound.
                yFrom = random.nextInt(viewHeight-objHeight);
                startOffset = random.nextInt(waitBeforeMovingCoefficient*viewWidth);
                break;
            case RIGHT:
                // Chute vers la droite.
                xFrom = objWidth*(-1);
                yFrom = random.nextInt(viewHeight-objHeight);
                startOffset = random.nextInt(waitBeforeMovingCoefficient*viewWidth);
                break;
            default:
                break;
            }

            // Nouvelles coordonnées pour l'objet.
            coords[i] = new int[] { xFrom,yFrom };

            int alphaDrawable = minDrawableAlpha;

            // nextInt excludes its bound, so alpha ranges from min to max - 1. When the two
            // differ, max must be greater than min.
            if(minDrawableAlpha != maxDrawableAlpha) {
                alphaDrawable += random.nextInt(maxDrawableAlpha-minDrawableAlpha);
            }

            drawable.setAlpha(alphaDrawable);

            // Animation sur le drawable.
            AnimateDrawable animDrawable = new AnimateDrawable(drawable,rAnimation);
            // The rotation was passed to the constructor; the translation is added alongside it.
            animDrawable.addAnimation(animation);
            animatedDrawables.add(animDrawable);

            // Démarrage de l'animation.
            animation.setStartOffset(startOffset);
            animation.startNow();
        }

        // Déclenchement de l'affichage.
        invalidate();
    }

    /**
     * Arrête la chute des drawables.
     */
    public void stopMovingAnimation() {
        // Animation.cancel() exists only from API level 8. Below that, this method does nothing
        // and the objects keep moving.
        if(Build.VERSION.SDK_INT >= 8) {
            // Arrêt des animations.
            for(AnimateDrawable animatedDrawable : animatedDrawables) {
                animatedDrawable.getAnimation().cancel();
            }

            // Suppression de tous les éléments.
            animatedDrawables.clear();
            // Clearing coords ends the redraw loop in onDraw.
            coords = null;

            invalidate();
        }
    }
}
