package com.jaltatia.clientservices.media.gui;

/**
 * Gestures from MultiTouchGestureDetector, in surface pixels with y growing upward. Time stamps
 * are in seconds.
 */
public interface MultiTouchGestureListener {
    /**
     * @return false to ignore the rest of this gesture
     */
    boolean onTouchDown(double timeStamp, float x, float y);

    void onTouchMove(double timeStamp, float x, float y);

    void onTouchUp(double timeStamp, float x, float y);

    void onTouchCancel(double timeStamp);

    /**
     * The tracked finger lifted while another stays; x and y are the offset from the old finger
     * to the one now tracked.
     */
    void onTouchTransfer(double timeStamp, float x, float y);

    void onTouchScaleBegan(double timeStamp);

    /**
     * @param scale the distance between the two fingers over that distance when scaling began
     */
    void onTouchScaleChanged(double timeStamp, float scale);

    void onTouchScaleEnded(double timeStamp);
}
