package com.jaltatia.clientservices.media.gui;

import android.view.MotionEvent;

/**
 * A rectangle of the GL surface that draws itself through a renderer. Bounds are in surface
 * pixels with y growing upward.
 */
public abstract class Plane {
    protected int m_boundsX;
    protected int m_boundsY;
    protected int m_boundsWidth;
    protected int m_boundsHeight;
    protected float m_boundsAspectRatio;
    protected OpenGLRenderer m_renderer;

    public void setBounds(int x, int y, int width, int height) {
        m_boundsX = x;
        m_boundsY = y;
        m_boundsWidth = width;
        m_boundsHeight = height;
        m_boundsAspectRatio = (float) width / (float) height;
        onBoundsChanged();
    }

    public void setRenderer(OpenGLRenderer renderer) {
        m_renderer = renderer;
        onRendererChanged();
    }

    /**
     * Lets go of the renderer; the plane is not drawn through it again.
     */
    public void destroy() {
        m_renderer = null;
    }

    public void onSurfaceCreated() {
    }

    public void onSurfaceChanged(int width, int height) {
    }

    public abstract void onDrawFrame(double duration);

    public boolean onTouchEvent(double timeStamp, MotionEvent event, int height) {
        return false;
    }

    protected void onBoundsChanged() {
    }

    protected void onPositionChanged() {
    }

    protected void onRendererChanged() {
    }
}
