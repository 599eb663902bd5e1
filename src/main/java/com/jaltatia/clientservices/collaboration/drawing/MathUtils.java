package com.jaltatia.clientservices.collaboration.drawing;

import android.graphics.PointF;

/**
 * Geometry helpers for drawing.
 */
public final class MathUtils {
    private MathUtils() { }

    /**
     * @return the distance between the two points
     */
    public static double distance(PointF p1, PointF p2) {
        return Math.hypot(p2.x - p1.x, p2.y - p1.y);
    }
}
