package com.fenlador.commons.gui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fenlador.pbandroidcommons.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Une vue qui affiche un fichier GIF.
 */
public final class GIFView extends ImageView {
    /**
     * While this is null, onDraw draws nothing at all, not even the ImageView content.
     */
    Movie movie;

    /**
     * 0 means playback has not started yet. The first draw after a GIF is set stores the start
     * time here.
     */
    long moviestart;

    /**
     * Constructeur de base.
     * 
     * @param context
     *        Le contexte.
     */
    public GIFView(Context context) {
        super(context);
    }

    /**
     * Constructeur standard.
     * 
     * @param context
     *        Le contexte.
     * @param attrs
     *        Liste d'attributs.
     */
    public GIFView(Context context, AttributeSet attrs) {
        super(context,attrs);

        TypedArray typedarray = getContext().obtainStyledAttributes(attrs,R.styleable.GIFView);
        // Index 0 of the GIFView styleable. An absent attribute gives 0, which clears the GIF.
        int i = typedarray.getResourceId(0,0);
        setGIF(i);
        typedarray.recycle();
    }

    /**
     * Constructeur de base.
     * 
     * @param context
     *        Le contexte.
     * @param attrs
     *        Liste d'attributs.
     * @param defStyle
     *        Style par défaut.
     */
    public GIFView(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs, defStyle);

        TypedArray typedarray =
            getContext().obtainStyledAttributes(attrs, R.styleable.GIFView);
        int i = typedarray.getResourceId(0, 0);
        setGIF(i);
        typedarray.recycle();
    }

    /**
     * Affecte un fichier gif.
     * 
     * @param gif
     *        Ressource du fichier GIF.
     */
    public void setGIF(int gif) {
        if(gif == 0) {
            setGIF(null);
        } else {
            // Removes any ImageView drawable so that only the movie shows when super.onDraw runs.
            setImageDrawable(null);

            Resources r = this.getContext().getResources();
            InputStream iStream = r.openRawResource(gif);

            try {
                setGIF(iStream);
            } finally {
                try {
                    iStream.close();
                } catch(IOException e) {
                    // Nothing more to release.
                }
            }
        }
    }

    /**
     * Affecte un fichier gif.
     * 
     * @param gif
     *        Flux sur les données du GIF.
     */
    public void setGIF(InputStream gif) {
        // A non-null stream keeps moviestart. A replaced GIF therefore continues from the time
        // elapsed since the previous one first drew.
        if(gif != null) {
            movie = Movie.decodeStream(gif);
        } else {
            movie = null;
            moviestart = 0;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(movie != null) {
            canvas.drawColor(0x00000000);
            super.onDraw(canvas);

            long now = SystemClock.uptimeMillis();

            if(moviestart == 0) {
                moviestart = now;
            }

            // The remainder loops playback: elapsed 3000 ms with a 1200 ms duration gives 600.
            // A zero duration() gives time 0, because a long remainder by zero throws
            // ArithmeticException.
            int relTime = movie.duration() > 0
                    ? (int)((now - moviestart) % movie.duration()) : 0;

            movie.setTime(relTime);
            // Stretches the movie to the view size on each axis, so its aspect ratio is not kept.
            canvas.scale(
                    (float)this.getWidth() / (float)movie.width(),
                    (float)this.getHeight() / (float)movie.height());
            movie.draw(canvas,0,0);
            // Requests the next frame, so the GIF animates continuously while a movie is set.
            this.invalidate();
        }
    }
}
