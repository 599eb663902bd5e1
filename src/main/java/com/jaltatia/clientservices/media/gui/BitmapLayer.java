/*
 * Draws a bitmap as a textured unit square that the vertex shader stretches to the layer's bounds.
 * setBitmap only stores the bitmap and sets a dirty flag. The texture upload happens inside
 * onDrawFrame, under the same lock, so a bitmap set from another thread is uploaded once, on the
 * next frame. onSurfaceCreated must run on the GL thread before any draw, because it creates the
 * program and texture that onDrawFrame uses.
 */
package com.jaltatia.clientservices.media.gui;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws one bitmap with OpenGL ES 2.0 as a textured quad at its bounds, in surface pixels with y
 * growing upward. GL calls run on the renderer's thread; the bitmap may be set from any thread and
 * is uploaded on the next frame.
 */
public class BitmapLayer {
    /**
     * Maps a_pos in [0,1] to pixels, then to clip space. With bounds (0,0,1000,1000) on a
     * 1000×1000 viewport, a_pos (1,1) gives 1000/1000 × 2 − 1 = 1, the top right. v_tex flips t so
     * that the bitmap's first row lands at the top of the quad.
     */
    private static final String VERTEX_SHADER =
            "uniform vec2 u_view;\n"
            + "uniform vec4 u_rect;\n"
            + "attribute vec2 a_pos;\n"
            + "varying vec2 v_tex;\n"
            + "void main() {\n"
            + "  v_tex = vec2(a_pos.x, 1.0 - a_pos.y);\n"
            + "  gl_Position = vec4((u_rect.xy + a_pos * u_rect.zw) / u_view * 2.0 - 1.0, 0.0, 1.0);\n"
            + "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform sampler2D u_tex;\n"
            + "varying vec2 v_tex;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(u_tex, v_tex);\n"
            + "}\n";
    // The unit square as a triangle strip, scaled to the bounds by the vertex shader.
    private static final FloatBuffer QUAD = ByteBuffer.allocateDirect(8 * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(new float[] {0, 0, 1, 0, 0, 1, 1, 1});

    protected int m_x;
    protected int m_y;
    protected int m_width;
    protected int m_height;
    protected Bitmap m_bitmap;
    /**
     * Set by setBitmap and by onSurfaceCreated; cleared only when the texture is re-uploaded.
     */
    private boolean m_bitmapChanged;
    private int m_program;
    private int m_texture;

    public void setBounds(int x, int y, int width, int height) {
        m_x = x;
        m_y = y;
        m_width = width;
        m_height = height;
    }

    public synchronized void setBitmap(Bitmap bitmap) {
        m_bitmap = bitmap;
        m_bitmapChanged = true;
    }

    /**
     * Creates the layer's GL state anew, as a new surface has lost the old one.
     */
    public synchronized void onSurfaceCreated() {
        m_program = GLES20.glCreateProgram();
        GLES20.glAttachShader(m_program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(m_program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(m_program);
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        m_texture = textures[0];
        // A newly generated texture is empty, so the current bitmap has to be uploaded again on
        // the next draw.
        m_bitmapChanged = true;
    }

    public synchronized void onDrawFrame(double duration) {
        // With no bitmap, nothing is drawn and no GL state is touched.
        if (m_bitmap == null) {
            return;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_texture);
        if (m_bitmapChanged) {
            // Cleared before the upload, so each change is uploaded once.
            m_bitmapChanged = false;
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // texImage2D re-specifies the whole texture, so a bitmap of a new size simply replaces
            // the old one.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, m_bitmap, 0);
        }
        GLES20.glUseProgram(m_program);
        int[] viewport = new int[4];
        // The viewport is read on every frame, so u_view follows whatever size onSurfaceChanged
        // last set with glViewport.
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(m_program, "u_view"), viewport[2], viewport[3]);
        GLES20.glUniform4f(GLES20.glGetUniformLocation(m_program, "u_rect"), m_x, m_y, m_width, m_height);
        int position = GLES20.glGetAttribLocation(m_program, "a_pos");
        // glVertexAttribPointer reads from the buffer's current position, so the shared static
        // buffer is rewound first.
        QUAD.position(0);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, QUAD);
        // Blends by the bitmap's alpha, so transparent pixels show what was drawn underneath.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
