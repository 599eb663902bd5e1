/*
 * Shows a single BitmapLayer and clips it to the plane's bounds. Setting a renderer registers the
 * layer with it, so the layer re-creates its GL state on each new surface.
 */
package com.jaltatia.clientservices.media.gui;

import android.graphics.Bitmap;
import android.opengl.GLES20;

/**
 * A plane showing one bitmap. The bitmap's layer is placed freely; the plane's bounds, once set,
 * clip it.
 */
public class BitmapPlane extends Plane {
    private final BitmapLayer m_layer = new BitmapLayer();

    public void setBitmap(Bitmap bitmap) {
        m_layer.setBitmap(bitmap);
    }

    public BitmapLayer getBitmapLayer() {
        return m_layer;
    }

    @Override
    public void onDrawFrame(double duration) {
        // Bounds still at their default of 0 mean no clip. glScissor's bottom-left origin matches
        // the plane's y-up bounds.
        boolean clip = m_boundsWidth > 0 && m_boundsHeight > 0;
        if (clip) {
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            GLES20.glScissor(m_boundsX, m_boundsY, m_boundsWidth, m_boundsHeight);
        }
        m_layer.onDrawFrame(duration);
        if (clip) {
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        }
    }

    @Override
    protected void onRendererChanged() {
        if (m_renderer != null) {
            // Registering the layer lets the renderer call its onSurfaceCreated. addRenderable
            // ignores duplicates.
            m_renderer.addRenderable(m_layer);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Drops the bitmap, after which the layer's onDrawFrame returns without drawing.
        m_layer.setBitmap(null);
    }
}
