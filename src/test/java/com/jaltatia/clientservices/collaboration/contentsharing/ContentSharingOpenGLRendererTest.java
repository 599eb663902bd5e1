/*
 * Drives ContentSharingOpenGLRenderer and ContentSharingPlane with synthetic touches on a
 * 1000×1000 view and reads each layer's private m_x, m_y, m_width and m_height. A 1920×1080 frame
 * fits the width as 1000×563, centred at y 218. Layer y grows upward: raising the finger by 50
 * raises y by 50.
 */
package com.jaltatia.clientservices.collaboration.contentsharing;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.jaltatia.clientservices.media.gui.BitmapPlane;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ContentSharingOpenGLRendererTest {
    private GLSurfaceView view;

    private static int[] bounds(Object layer) {
        return new int[] {ReflectionHelpers.getField(layer, "m_x"), ReflectionHelpers.getField(layer, "m_y"),
                ReflectionHelpers.getField(layer, "m_width"), ReflectionHelpers.getField(layer, "m_height")};
    }

    /** Sends one touch event through the view; xy holds each finger's x and y in view pixels. */
    private void touch(int action, int firstId, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = firstId + i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void fitsPansZoomsAndPlacesIcons() {
        view = new GLSurfaceView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 1000, 1000);
        ContentSharingOpenGLRenderer renderer = new ContentSharingOpenGLRenderer(view);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1000, 1000);
        renderer.setContentFrame(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888));
        Object content = ReflectionHelpers.getField(renderer, "mLayer");
        ContentSharingPlane plane = ReflectionHelpers.getField(renderer, "mPlane");
        Object cursor = ReflectionHelpers.<BitmapPlane>getField(plane, "mCursorPlane").getBitmapLayer();
        Object pause = ReflectionHelpers.<BitmapPlane>getField(plane, "mPausePlane").getBitmapLayer();
        assertArrayEquals(new int[] {0, 218, 1000, 563}, bounds(content));

        renderer.setCursorPosition(100, 100);
        // The cursor icon is 20×30 and the pause icon 64×64 here; the pause icon is centred, at x
        // (1000 − 64) / 2 = 468.
        assertArrayEquals(new int[] {52, 698, 20, 30}, bounds(cursor));
        renderer.setPaused(true);
        assertArrayEquals(new int[] {468, 467, 64, 64}, bounds(pause));
        renderer.onDrawFrame(null);

        // Drag, then release: content as wide as the bounds is centred.
        touch(MotionEvent.ACTION_DOWN, 0, 500, 500);
        touch(MotionEvent.ACTION_MOVE, 0, 600, 450);
        // Moving the finger by (+100, −50) in view pixels moves the content by (+100, +50), since
        // layer y counts upward.
        assertArrayEquals(new int[] {100, 268, 1000, 563}, bounds(content));
        touch(MotionEvent.ACTION_UP, 0, 600, 450);
        assertArrayEquals(new int[] {0, 218, 1000, 563}, bounds(content));

        // Pinch to 1.5x; 5.5x is refused.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        touch(MotionEvent.ACTION_DOWN, 0, 400, 500);
        touch(secondDown, 0, 400, 500, 600, 500);
        // Finger spread goes from 200 to 300 pixels, a scale of 1.5: 1000×563 becomes 1500×845
        // with x and y kept, and the cursor grows to 30×45; a spread of 1100 (5.5x) leaves the
        // bounds unchanged.
        touch(MotionEvent.ACTION_MOVE, 0, 400, 500, 700, 500);
        assertArrayEquals(new int[] {0, 218, 1500, 845}, bounds(content));
        assertArrayEquals(new int[] {78, 939, 30, 45}, bounds(cursor));
        touch(MotionEvent.ACTION_MOVE, 0, 400, 500, 1500, 500);
        assertArrayEquals(new int[] {0, 218, 1500, 845}, bounds(content));

        // The grab point is scaled with the content; wider content is clamped into the bounds.
        touch(secondUp, 0, 400, 500, 1500, 500);
        // One finger remains; its grab point was 400 from the left and 282 above the bottom of the
        // 1x content, 600 and 423 at 1.5x, so with the finger at x 0, view y 500 the content lands
        // at 0 − 600 = −600 and 500 − 423 = 77.
        touch(MotionEvent.ACTION_MOVE, 0, 0, 500);
        assertArrayEquals(new int[] {-600, 77, 1500, 845}, bounds(content));
        // x is clamped to −500, which puts the right edge of the 1500-wide content on the bounds'
        // right edge.
        touch(MotionEvent.ACTION_UP, 0, 0, 500);
        assertArrayEquals(new int[] {-500, 77, 1500, 845}, bounds(content));

        // Below 1x snaps back to the fitted size.
        touch(MotionEvent.ACTION_DOWN, 0, 400, 500);
        touch(secondDown, 0, 400, 500, 600, 500);
        // Spread falls from 200 to 100, a 0.5x request, and the size snaps to the fitted 1000×563
        // while x and y stay at −500 and 77.
        touch(MotionEvent.ACTION_MOVE, 0, 400, 500, 500, 500);
        assertArrayEquals(new int[] {-500, 77, 1000, 563}, bounds(content));

        // Lifting the tracked finger hands the drag to the one that stays; the grab point keeps
        // its place in the snapped content.
        touch(MotionEvent.ACTION_POINTER_UP, 0, 400, 500, 500, 500);
        touch(MotionEvent.ACTION_MOVE, 1, 600, 500);
        assertArrayEquals(new int[] {-100, 218, 1000, 563}, bounds(content));

        // A gesture that starts outside the content is ignored.
        touch(MotionEvent.ACTION_DOWN, 0, 500, 50);
        touch(MotionEvent.ACTION_MOVE, 0, 700, 50);
        assertArrayEquals(new int[] {-100, 218, 1000, 563}, bounds(content));
        renderer.onDrawFrame(null);
    }

    @Test
    public void takesARendererBeforeItsLayerAndCentresInOffsetBounds() {
        view = new GLSurfaceView(RuntimeEnvironment.getApplication());
        ContentSharingOpenGLRenderer renderer = new ContentSharingOpenGLRenderer(view);
        ContentSharingPlane plane = new ContentSharingPlane(view.getContext(), renderer, new ContentSharingState());
        plane.setRenderer(renderer);
        ContentSharingLayer content = new ContentSharingLayer();
        plane.setContentSharingLayer(content);
        // The bounds origin offsets the fitted position: x 0 + 100 and y 218 + 200 = 418.
        plane.setBounds(100, 200, 1000, 1000);
        content.setFrame(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888));
        assertArrayEquals(new int[] {100, 418, 1000, 563}, bounds(content));

        plane.onTouchEvent(0, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 500, 0), 1000);
        // The same (+100, −50) drag as before moves the content to (200, 468), and release
        // recentres it inside the offset bounds.
        plane.onTouchEvent(0, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 600, 450, 0), 1000);
        assertArrayEquals(new int[] {200, 468, 1000, 563}, bounds(content));
        plane.onTouchEvent(0, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 600, 450, 0), 1000);
        assertArrayEquals(new int[] {100, 418, 1000, 563}, bounds(content));
    }
}
