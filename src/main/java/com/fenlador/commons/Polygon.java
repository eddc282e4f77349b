/*
 * Holds a polygon as parallel x and y arrays plus a point count, and tests whether a point lies
 * inside it. A polygon is either built from caller-supplied arrays, which are kept without
 * copying, or parsed from text, where every coordinate is multiplied by a scale factor that is
 * kept for getScaleApplied. The contains method reads only the first polySides entries of each
 * array.
 */
package com.fenlador.commons;

import android.graphics.Point;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Polygon {
    
    private static final String POLYGON_STRING_REGEX = "([0-9]+,[0-9]+)+";
    /**
     * Parsed polygons get arrays of this size, so a 16th point in the text throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int POLYGON_MAX_POINTS = 15;
    private static final String POLYGON_POINT_SEPARATOR = ",";

    private int scaleApplied = 1;
    
    private int polyX[] = null;
    private int polyY[] = null;
    private int polySides = 0;

    public Polygon(int[] px, int[] py, int ps){
        this.polyX = px;
        this.polyY = py;
        this.polySides = ps;
    }

    private Polygon(int[] px, int[] py, int ps, int scaleApplied){
        this.polyX = px;
        this.polyY = py;
        this.polySides = ps;
        this.scaleApplied = scaleApplied;
    }
    
    public static Polygon parse(String polygonString) {
        return(parse(polygonString, 1));
    }
    
    public static Polygon parse(String polygonString, int applyScale) {
        Matcher matcher = Pattern.compile(POLYGON_STRING_REGEX).matcher(polygonString);
        
        int polyX[] = new int[POLYGON_MAX_POINTS];
        int polyY[] = new int[POLYGON_MAX_POINTS];
        int polySides = 0;
        
        while (matcher.find()) {
            String coords[] = matcher.group().split(POLYGON_POINT_SEPARATOR);
            // Only the first two comma-separated fields of each match are used. For example,
            // "10,20 30,40" with scale 2 yields the points (20,40) and (60,80), with polySides 2.
            polyX[polySides] = Integer.parseInt(coords[0]) * applyScale;
            polyY[polySides++] = Integer.parseInt(coords[1]) * applyScale;
        }
        
        return(new Polygon(polyX, polyY, polySides, applyScale));
    }
    
    /**
     * Indique si un point est à l'intérieur du polygone
     * 
     * @param x
     * @param y
     * @return
     */
    public boolean contains(int x, int y) {
        boolean inside = false;
        // Polygone dégénéré ...
        if (this.polySides < 3) {
            // With fewer than three points there is no area, so the answer is false.
            inside = false;
        } else {
            // Starting from the last vertex makes the first iteration test the closing edge from
            // the last point back to the first.
            int xold = this.polyX[this.polySides - 1];
            int yold = this.polyY[this.polySides - 1];
            int xnew, ynew;
            int x1, y1;
            int x2, y2;
            for (int i = 0; i < this.polySides; i++) {
                xnew = this.polyX[i];
                ynew = this.polyY[i];
                
                if (xnew > xold) {
                    x1 = xold;
                    x2 = xnew;
                    y1 = yold;
                    y2 = ynew;
                } else {
                    x1 = xnew;
                    x2 = xold;
                    y1 = ynew;
                    y2 = yold;
                }
                
                // The edge counts only if it straddles the vertical line through x, using a
                // half-open test so a vertex on that line is counted once and vertical edges never
                // count. In that case x2 > x1, so the cross-multiplied comparison done in long
                // keeps its sign and cannot overflow. It is true when the edge crosses the line at
                // a y above the point's y. For the square (0,0),(10,0),(10,10),(0,10) and the
                // point (5,5), only the edge at y=10 counts, giving one toggle and so inside.
                if ((xnew < x) == (x <= xold)
                        && ((long) y - (long) y1) * (long) (x2 - x1) < ((long) y2 - (long) y1)
                                * (long) (x - x1)) {
                    // Even-odd rule: each counted crossing flips the result.
                    if (!inside) {
                        inside = true;
                    }
                    else {
                        inside = false;
                    }
                }
                xold = xnew;
                yold = ynew;
            }
        }

        return (inside);
    }
    
    /**
     * Retourne un point
     * @param index
     * @return
     */
    public Point getPoint(int index) {
        // The index is checked only against the array length, so on a parsed polygon indexes from
        // getNbPoints up to 14 return (0,0) padding.
        return(new Point(this.polyX[index], this.polyY[index]));
    }
    
    public int getNbPoints() {
        return(this.polySides);
    }
    
    public int getScaleApplied() {
        return(this.scaleApplied);
    }

}
