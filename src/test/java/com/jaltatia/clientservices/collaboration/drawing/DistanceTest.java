/*
 * Checks point distances to Line2D, an unbounded line, and Segment2D, which stops at its
 * endpoints; a zero-length line or segment measures to its single point, (1,1) to (4,5) being 5.
 */
package com.jaltatia.clientservices.collaboration.drawing;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DistanceTest {

    @Test
    public void lineDistance() {
        assertEquals(3, new Line2D(0, 0, 4, 0).distance(new PointF(10, 3)), 1e-6);
        assertEquals(5, new Line2D(new PointF(1, 1), new PointF(1, 1)).distance(new PointF(4, 5)), 1e-6);
    }

    @Test
    public void segmentDistance() {
        Segment2D segment = new Segment2D(0, 0, 4, 0);
        assertEquals(3, segment.distance(new PointF(2, 3)), 1e-6);
        // Past either end the segment measures to the nearer endpoint: (−3,4) to (0,0) and (7,4)
        // to (4,0) are both 5.
        assertEquals(5, segment.distance(new PointF(-3, 4)), 1e-6);
        assertEquals(5, segment.distance(new PointF(7, 4)), 1e-6);
        assertEquals(5, new Segment2D(1, 1, 1, 1).distance(new PointF(4, 5)), 1e-6);
    }
}
