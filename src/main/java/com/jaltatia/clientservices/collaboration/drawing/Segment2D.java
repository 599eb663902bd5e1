package com.jaltatia.clientservices.collaboration.drawing;

import android.graphics.PointF;

/**
 *
 * Represents the line segment in a 2D coordinate system. A line segment is represented by
 * start and end points.
 */
public class Segment2D extends Line2D {

    public Segment2D(PointF p1, PointF p2) {
        super(p1, p2);
    }

    public Segment2D(float x1, float y1, float x2, float y2) {
        super(x1, y1, x2, y2);
    }

    /**
     * Returns the distance between the point and the line segment.
     *
     * @param point source
     * @return distance between the line segment and the point
     */
    @Override
    public double distance(PointF point) {
        PointF v = new PointF(getX2() - getX1(), getY2() - getY1());
        PointF w = new PointF(point.x - getX1(), point.y - getY1());

        // c1 <= 0 puts the projection at or before the start; equal endpoints (v zero) also end
        // here, so c2 is never zero below.
        double c1 = dot(w,v);
        if ( c1 <= 0 )
            return d(point, new PointF(getX1(), getY1()));

        double c2 = dot(v,v);
        if ( c2 <= c1 )
            return d(point, new PointF(getX2(), getY2()));

        // Here 0 < c1 < c2, so b is in (0,1). For (0,0)-(4,0) and point (2,3): b = 8/16 = 0.5,
        // foot (2,0), distance 3.
        double b = c1 / c2;

        PointF pb = new PointF(getX1() + (float)b * v.x, getY1() + (float)b * v.y);
        return d(point,pb);
    }

    private float dot(PointF u,PointF v) {
        return u.x * v.x + u.y * v.y;
    }

    private double norm(PointF v) {
        return Math.sqrt(dot(v,v));
    }

    private double d(PointF u,PointF v) {
        return norm(new PointF(u.x - v.x,u.y - v.y));
    }
}
