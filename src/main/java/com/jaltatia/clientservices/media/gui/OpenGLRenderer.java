package com.jaltatia.clientservices.media.gui;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders on a GLSurfaceView with OpenGL ES 2.0, drawing only when asked. It keeps the layers it
 * is given, so that they re-create their GL state when the surface is created.
 */
public class OpenGLRenderer implements GLSurfaceView.Renderer {
    private final GLSurfaceView m_view;
    private final List<BitmapLayer> m_layers = new CopyOnWriteArrayList<>();

    public OpenGLRenderer(GLSurfaceView view) {
        m_view = view;
        view.setEGLContextClientVersion(2);
        view.setRenderer(this);
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public void addRenderable(BitmapLayer layer) {
        if (layer != null && !m_layers.contains(layer)) {
            m_layers.add(layer);
        }
    }

    public void requestRender() {
        m_view.requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        for (BitmapLayer layer : m_layers) {
            layer.onSurfaceCreated();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
