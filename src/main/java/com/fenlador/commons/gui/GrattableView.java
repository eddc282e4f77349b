package com.fenlador.commons.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.fenlador.commons.BitmapUtils;

/**
 * Une vue basée sur un ImageView, avec un rendu finale de type bitmap.
 * 
 * Elle permet de définir un patron, typiquement un bitmap répété, et le supprimer petit à petit en mouvement tactile.
 * 
 * On peut récupérer le pourcentage effacé à tout moment.
 */
public class GrattableView extends ImageView implements GestureDetector.OnGestureListener {
    /**
     * Un écouteur sur le grattage. Lorsque l'on détecte un grattage, on prévient les écouteurs. En entrée sont fournis la
     * position du doigt ou de l'élément qui gratte à l'écran.
     * 
     */
    public interface OnGrattedListener {
        /**
         * Un doigt effacera de la matière sur un ImageView.
         * 
         * @param view
         *        Une vue sur laquelle on commence le grattage.
         */
        void beforeGratted(GrattableView view);

        /**
         * Un doigt efface de la matière sur un ImageView.
         * 
         * @param view
         *        Une vue sur laquelle on gratte.
         * @param x1
         *        Une coordonnée de l'écran.
         * @param y1
         *        Une coordonnée de l'écran.
         * @param x2
         *        Une coordonnée de l'écran.
         * @param y2
         *        Une coordonnée de l'écran.
         */
        void onGratted(GrattableView view, float x1, float y1, float x2, float y2);

        /**
         * Un doigt a effacé de la matière sur un ImageView, mais il a fini l'opération.
         * 
         * @param view
         *        Une vue sur laquelle la matière a été effacée.
         */
        void afterGratted(GrattableView view);
    }

    /** Rayon du bout qui gratte. */
    protected float touchRadius = TOUCH_RADIUS;
    /** Un écouteur sur le grattage. */
    protected OnGrattedListener onGrattedListener = null;
    /** Un bruit à jouer. */
    protected int soundrawid = SOUND_RAW_ID;
    /** Un bitmap des données. */
    protected Bitmap bitmap = null;
    /** Pinceau à utiliser avec le bitmap. */
    protected Paint bitmapPaint = new Paint(Paint.DITHER_FLAG);
    /** Pinceau à utiliser avec le canvas, pour rendre le résultat final transparent. */
    protected Paint transparentPaint = new Paint();
    /** Canevas de dessin. */
    protected Canvas canvas = null;
    /** Détecteur de mouvement. */
    protected GestureDetector gestureDetector = new GestureDetector(this);
    /** Le doigt est déjà en train de glisser. */
    protected boolean moving = false;
    /** Dernier évènement de déplacement. */
    protected MotionEvent lastMoveEvent = null;
    /** Dernière direction définie. */
    protected GrattableViewDirection previousDirection = null;
    /** Gestionnaire de sons. */
    protected SoundPool soundpool = null;
    /** Identifiant du son en mémoire. */
    protected int soundid = 0;

    /** Rayon du bout qui gratte. */
    public static final float TOUCH_RADIUS = 22.0F;
    /**
     * Identifiant de son ressource, par défaut
     */
    public static final int SOUND_RAW_ID = 0;

    /**
     * Direction abstraite possible.
     */
    protected enum GrattableViewDirection {
        /** Directions possibles. */
        LEFT,
        RIGHT,
        UP,
        DOWN
    }

    /**
     * Constructeur.
     * 
     * @param context
     *        Lien sur le contexte de l'application.
     */
    public GrattableView(Context context) {
        super(context);

        this._GrattableView();
    }

    /**
     * Constructeur.
     * 
     * @param context
     *        Lien sur le contexte de l'application.
     * @param attrs
     *        Paramètres supplémentaires.
     */
    public GrattableView(Context context, AttributeSet attrs) {
        super(context,attrs);

        this._GrattableView();
    }

    /**
     * Constructeur.
     * 
     * @param context
     *        Lien sur le contexte de l'application.
     * @param attrs
     *        Paramètres supplémentaires.
     * @param defStyle
     *        Style par défaut.
     */
    public GrattableView(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);

        this._GrattableView();
    }

    /**
     * @return le rayon du bout qui gratte.
     */
    public float getTouchRadius() {
        return touchRadius;
    }

    /**
     * Définit un rayon du bout qui gratte, par défaut 22 avec la méthode constructeur.
     * 
     * @param touchRadius
     *        Une valeur en pixels.
     */
    public void setTouchRadius(float touchRadius) {
        this.touchRadius = touchRadius;

        // The stroke width stays equal to the diameter, so the erased line is as wide as the
        // circles drawn at its ends.
        transparentPaint.setStrokeWidth(this.getTouchRadius() * 2.0F);
    }

    /**
     * @return L'écouteur chargé de prévenir de l'avancement du grattage.
     */
    public OnGrattedListener getOnGrattedListener() {
        return onGrattedListener;
    }

    /**
     * Définit un écouteur qui sera prévenu de l'avancée du grattage et pourra ajouter des effets.
     * 
     * @param onGrattedListener
     *        Un interface de type écouteur sur le grattage.
     */
    public void setOnGrattedListener(OnGrattedListener onGrattedListener) {
        this.onGrattedListener = onGrattedListener;
    }

    /**
     * Supprime l'écouteur sur l'avancement du grattage défini.
     */
    public void removeOnGrattedListener() {
        this.setOnGrattedListener(null);
    }

    /**
     * @return Le son qui sera joué lors des changements de direction.
     */
    public int getSoundRawId() {
        return soundrawid;
    }

    /**
     * Définit un son qui sera joué lors des changements de direction.
     * 
     * @param soundrawid
     *        Un identifiant de son ressource.
     */
    public void setSoundRawId(int soundrawid) {
        this.soundrawid = soundrawid;

        // soundpool is created in every constructor, so it is non-null here unless destroy() has
        // run. Each call loads another sample.
        this.soundid = this.soundpool.load(this.getContext(),this.getSoundRawId(),1);
    }

    /**
     * Définit le patron à grater, généralement une partie répété verticalement et horizontalement.
     * 
     * Le bitmap du patron, ainsi que celui qui le contient (this.bitmap) doivent avoir la même densité. Les dimensions
     * peuvent, elles, évidemment varier d'un bitmap à l'autre.
     * 
     * @param bitmappattern
     *        Un bitmap.
     */
    public void setPatternBitmap(Bitmap bitmappattern) {
        int width = this.getWidth();
        int height = this.getHeight();

        // The compound assignment truncates back to int. Example: 320 px at density 1.5 gives 480.
        // Before layout both sizes are 0.
        width *= this.getResources().getDisplayMetrics().density;
        height *= this.getResources().getDisplayMetrics().density;

        BitmapDrawable bitmapdrawable = new BitmapDrawable(BitmapUtils.createBitmapWithPattern(bitmappattern,width,height));

        this.setImageDrawable(bitmapdrawable);
    }

    /**
     * Initialisations diverses du constructeur. Le constructeur de la classe mère étant de différents types, il y a donc
     * plusieurs constructeurs (et non pas qu'un seul qui joue sur une valeur par défaut des paramètres).
     */
    protected void _GrattableView() {
        // SRC with a transparent colour replaces pixels with fully transparent ones instead of
        // blending, and that is what erases the pattern. With the default SRC_OVER mode,
        // transparent paint would change nothing.
        this.transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        this.transparentPaint.setColor(Color.TRANSPARENT);
        this.transparentPaint.setStyle(Paint.Style.FILL);
        this.transparentPaint.setAntiAlias(true);
        this.transparentPaint.setStrokeWidth(this.getTouchRadius() * 2.0F);

        // At most one stream plays at a time.
        this.soundpool = new SoundPool(1,AudioManager.STREAM_MUSIC,0);
        // SOUND_RAW_ID is 0, so by default nothing is loaded, soundid stays 0 and play is skipped.
        if(this.getSoundRawId() != 0) {
            this.soundid = this.soundpool.load(this.getContext(),this.getSoundRawId(),1);
        }
    }

    /**
     * Supprime l'élément, à appeler lorsqu'on n'a plus besoin de cette vue, cela nettoie les fichiers sonores encours
     * d'utilisation.
     */
    public void destroy() {
        // After this the SoundPool is released and must not be used again. Nulling bitmap and
        // canvas makes the next touch rebuild them from the current drawable.
        this.soundpool.unload(this.soundid);
        this.soundpool.release();

        this.bitmap = null;
        this.canvas = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The editable bitmap is built lazily on the first touch from whatever drawable is shown,
        // so a drawable must already be set.
        if(this.bitmap == null || this.canvas == null) {
            this.prepareBitmapAndCanvas();
        }

        int action = event.getAction();

        if(action == MotionEvent.ACTION_DOWN) {
            // beforeGratted fires on each ACTION_DOWN that does not happen during a drag.
            if(!this.moving && this.getOnGrattedListener() != null) {
                this.getOnGrattedListener().beforeGratted(this);
            }
        }

        if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // moving is set only by onScroll, so a tap without a drag never triggers afterGratted.
            if(this.moving) {
                this.moving = false;

                if(this.getOnGrattedListener() != null) {
                    this.getOnGrattedListener().afterGratted(this);
                }

                this.invalidate();
            }
        }

        // The detector calls onDown and onScroll below. The start and end handling above runs
        // before it for every event.
        return this.gestureDetector.onTouchEvent(event);
    }

    /**
     * Prépare un bitmap et un canevas à partir du drawable actuel du ImageView.
     * 
     */
    protected void prepareBitmapAndCanvas() {
        Drawable drawable = this.getDrawable();
        // The bitmap has the drawable's intrinsic size, and touch coordinates are drawn onto it
        // unchanged. Erasing therefore lines up with the finger only when the image is shown
        // unscaled from the top-left corner.
        Bitmap cacheBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight(),Bitmap.Config.ARGB_8888);
        DisplayMetrics dm = new DisplayMetrics();
        cacheBitmap.setDensity(dm.densityDpi);

        Canvas cacheCanvas = new Canvas(cacheBitmap);
        drawable.setBounds(0,0,drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
        drawable.draw(cacheCanvas);

        this.bitmap = cacheBitmap;
        this.canvas = cacheCanvas;
    }

    /**
     * Renvoi le pourcentage de transparence du bitmap, considéré comme ce que l'on souhaite retirer lors du grattage.
     * 
     * @return Une pourcentage de 0 à 100.
     */
    public float getPercentRemoved() {
        if(this.bitmap == null) {
            return 0.0F;
        }

        // The zone bounds are inclusive, hence width - 1 and height - 1.
        return this.getPercentRemovedPerZone(0,0,this.bitmap.getWidth()-1,this.bitmap.getHeight()-1);
    }

    /**
     * Vérifie si un pourcentage de reliquat a été atteint sur une zone donnée.
     * 
     * Indique le pourcentage de transparence sur le bitmap de cette zone, rapporté à la surface totale du bitmap.
     * 
     * @param surfaceleft
     *        Coordonnée de la vue.
     * @param surfacetop
     *        Coordonnée de la vue.
     * @param surfaceright
     *        Coordonnée de la vue.
     * @param surfacebottom
     *        Coordonnée de la vue.
     * @return Un pourcentage de 0 à 100.
     */
    public float getPercentRemovedPerZone(int surfaceleft, int surfacetop, int surfaceright, int surfacebottom) {
        if(this.bitmap == null) {
            return 0.0F;
        }

        // The denominator is the whole bitmap even for a sub-zone. Example: fully clearing a 10×10
        // zone of a 100×100 bitmap gives 1%, not 100%.
        float total = this.bitmap.getWidth() * this.bitmap.getHeight();
        float count = 0.0F;

        // Zone coordinates must lie inside the bitmap; getPixel throws IllegalArgumentException
        // otherwise.
        for(int x = surfaceleft;x <= surfaceright;x++) {
            for(int y = surfacetop;y <= surfacebottom;y++) {
                // Only fully cleared pixels (value 0) count. Anti-aliased edges with partial alpha
                // are not counted.
                if(this.bitmap.getPixel(x,y) == Color.TRANSPARENT) {
                    count++;
                }
            }
        }

        return (count / total) * 100.0F;
    }

    /**
     * Vérifie qu'un certain pourcentage de reliquat a été atteint.
     * 
     * Cette méthode est légèrement plus rapide que la méthode getPercentRemoved(), lorsqu'il s'agit juste de vérifier un
     * pourcentage minimal.
     * 
     * @param percentage
     *        Un pourcentage à partir duquel on indique que le patron a déjà trop été détruit.
     * @return Vrai si le patron a été détruit à plus de "percentage" pour 100.
     */
    public boolean testIfPercentRemovedIsGreaterThan(float percentage) {
        if(this.bitmap == null) {
            return false;
        }

        return this.testIfPercentRemovedPerZoneIsGreaterThan(0,0,this.bitmap.getWidth()-1,this.bitmap.getHeight()-1,percentage);
    }

    /**
     * Vérifie qu'un certain pourcentage de reliquat a été atteint sur une zone donnée.
     * 
     * Compte les pixels transparents de cette zone, rapportés à la surface totale du bitmap.
     * 
     * @param surfaceleft
     *        Coordonnée de la vue.
     * @param surfacetop
     *        Coordonnée de la vue.
     * @param surfaceright
     *        Coordonnée de la vue.
     * @param surfacebottom
     *        Coordonnée de la vue.
     * @param percentage
     *        Un pourcentage à partir duquel on indique que le patron a déjà trop été détruit.
     * @return Vrai si le patron a été détruit à plus de "percentage" pour 100 dans cette zone de l'écran.
     */
    public boolean testIfPercentRemovedPerZoneIsGreaterThan(int surfaceleft, int surfacetop, int surfaceright, int surfacebottom,
            float percentage) {
        if(this.bitmap == null) {
            return false;
        }

        float total = this.bitmap.getWidth() * this.bitmap.getHeight();
        // The percentage becomes a pixel threshold. Example: a 200×100 bitmap at 50% gives 10000
        // pixels. A percentage of 0 returns true without scanning.
        total = total * percentage / 100.0F;
        float count = 0.0F;

        // Scanning stops as soon as the threshold is reached, which is what makes this cheaper
        // than counting everything.
        for(int x = surfaceleft;x <= surfaceright && count < total;x++) {
            for(int y = surfacetop;y <= surfacebottom && count < total;y++) {
                if(this.bitmap.getPixel(x,y) == Color.TRANSPARENT) {
                    count++;
                }
            }
        }

        return count >= total;
    }

    /**
     * Remet l'état du patron à 100%.
     * 
     */
    public void resetGrattable() {
        this.prepareBitmapAndCanvas();
    }

    /** @see android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent) */
    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true from onDown makes GestureDetector keep tracking the gesture; otherwise
        // onScroll would not be reported.
        return true;
    }

    /** @see android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent, android.view.MotionEvent, float, float) */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        int fromx, fromy, tox, toy;
        // The first scroll of a drag starts from the down event. Later scrolls start from the
        // previous scroll event, so consecutive segments join up.
        if(this.moving) {
            fromx = (int)this.lastMoveEvent.getX();
            fromy = (int)this.lastMoveEvent.getY();
            tox = (int)e2.getX();
            toy = (int)e2.getY();
        } else {
            fromx = (int)e1.getX();
            fromy = (int)e1.getY();
            tox = (int)e2.getX();
            toy = (int)e2.getY();
        }

        // The event is copied because the framework may reuse MotionEvent objects after the
        // callback returns.
        this.lastMoveEvent = MotionEvent.obtain(e2);

        this.moving = true;

        // Détermine la direction du mouvement.
        int horizontal = tox - fromx;
        int vertical = toy - fromy;
        GrattableViewDirection currentDirection = null;
        // Horizontal movement takes priority; vertical only decides when x did not change. The
        // direction is null when the point did not move.
        if(horizontal > 0) {
            currentDirection = GrattableViewDirection.RIGHT;
        } else if(horizontal < 0) {
            currentDirection = GrattableViewDirection.LEFT;
        } else if(vertical > 0) {
            currentDirection = GrattableViewDirection.UP;
        } else if(vertical < 0) {
            currentDirection = GrattableViewDirection.DOWN;
        }

        // Vérifie qu'il s'agit d'un grattage, pas d'un simple toucher.
        boolean dessiner = false;
        float distancebetweenpoints = GrattableView.distanceBetweenPoints(fromx,fromy,tox,toy);
        // The distance is measured from the previous scroll event, not from the last drawn point.
        // Each step must therefore exceed 5 px on its own; shorter steps neither erase nor play a
        // sound.
        if(distancebetweenpoints > 5) {
            dessiner = true;

            // Change de direction, change le bruit.
            if(currentDirection != this.previousDirection) {
                // The playback rate grows with step length: width 480 gives a divisor of 48, so a
                // 24 px step gives 0.5 + 0.1 = 0.6.
                float freqRate = (distancebetweenpoints / (this.getWidth() / 10)) + 0.1f;

                this.previousDirection = currentDirection;

                if(this.soundid != 0) {
                    this.soundpool.play(this.soundid,1.0F,1.0F,1,0,freqRate);
                }
            }
        }

        // Met à jour l'apparence actuelle.
        if(dessiner) {
            // Dessine les informations nouvelles.
            this.canvas.drawLine(fromx,fromy,tox,toy,this.transparentPaint);
            // The circles round off both ends of the line and cover the ends of very short
            // strokes.
            this.canvas.drawCircle(fromx,fromy,this.getTouchRadius(),this.transparentPaint);
            this.canvas.drawCircle(tox,toy,this.getTouchRadius(),this.transparentPaint);
        }

        // Définit la nouvelle image.
        this.setImageDrawable(new BitmapDrawable(this.bitmap));

        // Prévient l'activité que qqch c'est passé.
        if(this.getOnGrattedListener() != null) {
            // The listener is told about every scroll, including steps too short to erase
            // anything.
            this.getOnGrattedListener().onGratted(this,fromx,fromy,tox,toy);
        }

        return true;
    }

    /**
     * @return La distance en pixels entre deux points de la surface de l'écran.
     */
    protected static float distanceBetweenPoints(float fromx, float fromy, float tox, float toy) {
        // Euclidean distance: from (0, 0) to (3, 4) gives 5.
        return FloatMath.sqrt((float)Math.pow(fromx - tox,2) + (float)Math.pow(fromy - toy,2));
    }

    /** @see android.view.GestureDetector.OnGestureListener#onShowPress(android.view.MotionEvent) */
    @Override
    public void onShowPress(MotionEvent e) {}

    /** @see android.view.GestureDetector.OnGestureListener#onSingleTapUp(android.view.MotionEvent) */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    /** @see android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float) */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
    }

    /** @see android.view.GestureDetector.OnGestureListener#onLongPress(android.view.MotionEvent) */
    @Override
    public void onLongPress(MotionEvent e) {}
}
