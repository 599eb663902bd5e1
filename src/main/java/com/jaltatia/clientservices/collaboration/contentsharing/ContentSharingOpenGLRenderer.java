/*
 * Shows shared content full-surface by joining an OpenGLRenderer to a ContentSharingPlane that
 * holds the content layer and a shared state object. Host calls change the layer or the state. The
 * GL callbacks pass surface creation, the surface size and the elapsed frame time on to the plane,
 * and touches on the view reach the plane's gesture handling.
 */
package com.jaltatia.clientservices.collaboration.contentsharing;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jaltatia.clientservices.media.gui.OpenGLRenderer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows shared content on a GLSurfaceView through a ContentSharingPlane that fills the surface.
 * The host hands it content frames, the cursor position and the paused state.
 */
public class ContentSharingOpenGLRenderer extends OpenGLRenderer {
    private final ContentSharingPlane mPlane;
    private final ContentSharingLayer mLayer = new ContentSharingLayer();
    /**
     * 0 means no frame has been drawn yet.
     */
    private long mLastFrameTime;

    public ContentSharingOpenGLRenderer(GLSurfaceView view) {
        super(view);
        mPlane = new ContentSharingPlane(view.getContext(), this, new ContentSharingState());
        // The layer goes first, as the plane hands it to the renderer once it gets one.
        mPlane.setContentSharingLayer(mLayer);
        mPlane.setRenderer(this);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Event times are milliseconds and become seconds here. The view height lets the
                // plane flip y to grow upward.
                return mPlane.onTouchEvent(event.getEventTime() / 1000.0, event, v.getHeight());
            }
        });
    }

    public void setContentFrame(Bitmap frame) {
        mLayer.setFrame(frame);
        // The view renders only when dirty, so a new frame shows only after this request.
        requestRender();
    }

    public void setCursorPosition(int x, int y) {
        mPlane.setCursorPosition(x, y);
    }

    public void setPaused(boolean paused) {
        mPlane.setPaused(paused);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);
        mPlane.onSurfaceCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        super.onSurfaceChanged(gl, width, height);
        // The plane always covers the whole surface, from (0,0) to its full size.
        mPlane.setBounds(0, 0, width, height);
        mPlane.onSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        super.onDrawFrame(gl);
        long now = SystemClock.uptimeMillis();
        // The first frame gets 0. Later frames get seconds since the previous one, e.g. draws at
        // 1000 and 1016 ms give 0.016.
        mPlane.onDrawFrame(mLastFrameTime == 0 ? 0 : (now - mLastFrameTime) / 1000.0);
        mLastFrameTime = now;
    }
}
