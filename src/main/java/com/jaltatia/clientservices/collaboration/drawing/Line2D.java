package com.jaltatia.clientservices.collaboration.drawing;

import android.graphics.PointF;

/**
 *
 * Represents the infinite line in a 2D coordinate system. A line is represented by
 * the 2 points taken on the line.<br/>
 */
public class Line2D {

    /**
     * The two points may coincide; distance then measures from the first point alone.
     */
    private float x1;
	private float y1;
	private float x2;
	private float y2;

    /**
     * Creates the line base on 2 points
     *
     * @param p1 first point on the line
     * @param p2 second point on the line
     */
    public Line2D(PointF p1, PointF p2){
        set(p1, p2);
    }

    /**
     * Creates the line base on 2 points
     *
     * @param x1 first point x coordinate on the line
     * @param y1 first point y coordinate on the line
     * @param x2 second point x coordinate on the line
     * @param y2 second point y coordinate on the line
     */
    public Line2D(float x1, float y1, float x2, float y2){
        set(x1, y1, x2, y2);
    }

    /**
     * Get x coordinate of the first point
     *
     * @return x coordinate
     */
    public float getX1() {
        return x1;
    }

    /**
     * Get y coordinate of the first point
     *
     * @return y coordinate
     */
    public float getY1() {
        return y1;
    }

    /**
     * Get x coordinate of the second point
     *
     * @return x coordinate
     */
    public float getX2() {
        return x2;
    }

    /**
     * Get y coordinate of the second point
     *
     * @return y coordinate
     */
    public float getY2() {
        return y2;
    }

    /**
     * Set recreates the line instead of new allocation
     *
     * @param x1 first point x coordinate on the line
     * @param y1 first point y coordinate on the line
     * @param x2 second point x coordinate on the line
     * @param y2 second point y coordinate on the line
     */
    public final void set(float x1, float y1, float x2, float y2) {
        // set is final because the constructors call it, and an overridable method would run in a
        // subclass before that subclass finished initialising.
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    /**
     * Set recreates the line instead of new allocation
     *
     * @param p1 first point on the line
     * @param p2 second point on the line
     */
    public final void set(PointF p1, PointF p2){
        set(p1.x, p1.y, p2.x, p2.y);
    }

    /**
     * Returns the distance between the point and the line. Uses the
     * Point-Line distance: d = |Ax + By + C|/Sqrt(A^2 + B^2)
     *
     * @param point source
     * @return distance between the line and the point
     */
    public double distance(PointF point) {
        double distance;
        // A, B and C give the line Ax + By + C = 0, which both stored points satisfy. For
        // (0,0)-(4,0) and point (1,3): A = 0, B = 4, C = 0, so 12 / 4 = 3.
        float A = y1 - y2;
        float B = x2 - x1;
        float C = (y2 * x1) - (x2 * y1);
        float denominatorSquare = A * A + B * B;
        // Zero only when both points are equal, so no direction exists and the division would give
        // NaN or infinity.
        if (denominatorSquare == 0) {
            distance = MathUtils.distance(new PointF(x1, y1), point);
        } else {
            distance = Math.abs(point.x * A + point.y * B + C) / Math.sqrt(denominatorSquare);
        }
        return distance;
    }

}
