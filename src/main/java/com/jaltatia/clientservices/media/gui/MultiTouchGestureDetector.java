/*
 * Tracks one finger by pointer id, from down to up or cancel, and turns a second finger into a
 * scale gesture measured against the distance between the two fingers when it landed. If the
 * listener declines the down, the rest of that gesture is ignored. Lifting the tracked finger
 * while another stays moves tracking to the remaining finger and reports the offset between them,
 * so the listener can keep positions continuous.
 */
package com.jaltatia.clientservices.media.gui;

import android.view.MotionEvent;

/**
 * Turns MotionEvents into MultiTouchGestureListener callbacks: one finger drags, two fingers
 * scale. y is flipped by the surface height, so that it grows upward.
 */
public class MultiTouchGestureDetector {
    private final MultiTouchGestureListener m_listener;
    private boolean m_active;
    /**
     * An id rather than an index, because pointer indexes shift as fingers come and go.
     */
    private int m_pointerId;
    /**
     * 0 means no scale is in progress.
     */
    private float m_scaleStartDistance;

    public MultiTouchGestureDetector(MultiTouchGestureListener listener) {
        m_listener = listener;
    }

    /**
     * @return whether the gesture this event belongs to is being followed
     */
    public boolean onTouchEvent(double timeStamp, MotionEvent event, int height) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            m_pointerId = event.getPointerId(0);
            m_scaleStartDistance = 0;
            // The y flip: with height 800, a touch at getY 100 is reported as y 700.
            m_active = m_listener.onTouchDown(timeStamp, event.getX(0), height - event.getY(0));
            return m_active;
        }
        if (!m_active) {
            return false;
        }
        // findPointerIndex returns −1 if the tracked id is missing from this event; index 0 is
        // used then.
        int index = Math.max(event.findPointerIndex(m_pointerId), 0);
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (m_scaleStartDistance > 0) {
                    m_listener.onTouchScaleChanged(timeStamp, distance(event) / m_scaleStartDistance);
                } else {
                    m_listener.onTouchMove(timeStamp, event.getX(index), height - event.getY(index));
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts scaling; a third finger does not restart it.
                if (event.getPointerCount() == 2) {
                    m_scaleStartDistance = distance(event);
                    m_listener.onTouchScaleBegan(timeStamp);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // During ACTION_POINTER_UP the lifting finger is still counted, so a count of 2
                // means one finger will remain.
                if (m_scaleStartDistance > 0 && event.getPointerCount() == 2) {
                    m_scaleStartDistance = 0;
                    m_listener.onTouchScaleEnded(timeStamp);
                }
                int up = event.getActionIndex();
                if (up == index) {
                    // With the lifted finger at (100,200) and the remaining one at (150,260), x is
                    // 150 − 100 = 50 and y is 200 − 260 = −60, which is the offset in y-up terms.
                    int stay = up == 0 ? 1 : 0;
                    m_pointerId = event.getPointerId(stay);
                    m_listener.onTouchTransfer(timeStamp, event.getX(stay) - event.getX(up),
                            event.getY(up) - event.getY(stay));
                }
                break;
            case MotionEvent.ACTION_UP:
                m_active = false;
                m_listener.onTouchUp(timeStamp, event.getX(index), height - event.getY(index));
                break;
            case MotionEvent.ACTION_CANCEL:
                m_active = false;
                m_listener.onTouchCancel(timeStamp);
                break;
            default:
                break;
        }
        // Every event of an active gesture reports true, including ones no case handles.
        return true;
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }
}
