/*
 * Shows shared content inside the plane's bounds, fitted with its aspect ratio kept, and draws a
 * cursor icon and a pause icon over it; the user can pan and pinch-zoom. Touch events go through
 * the gesture detector to the anonymous listener. The listener moves or rescales the content
 * rectangle, pushes it to the layer, recomputes the icon bounds and requests a render. When the
 * layer reports a new bitmap size, the fitted rectangle is rebuilt, and that rectangle is the
 * baseline for zoom limits and icon scaling. The cursor position and pause flag live in the state
 * object passed to the constructor and are read on every frame.
 */
package com.jaltatia.clientservices.collaboration.contentsharing;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;

import com.jaltatia.clientservices.R;
import com.jaltatia.clientservices.client.Log;
import com.jaltatia.clientservices.media.gui.BitmapPlane;
import com.jaltatia.clientservices.media.gui.MultiTouchGestureDetector;
import com.jaltatia.clientservices.media.gui.MultiTouchGestureListener;
import com.jaltatia.clientservices.media.gui.Plane;

class ContentSharingPlane extends Plane {

    private static final String TAG = ContentSharingPlane.class.getSimpleName() + "."; //$NON-NLS-1$

    /**
     * Pixel sizes of the cursor and pause bitmaps, taken in setCursorIcon and setPauseIcon; they
     * are multiplied by the zoom ratio when the icons are placed.
     */
    private int mCursorHeight = 0;
    private int mCursorWidth;
    private int mPauseHeight;
    private int mPauseWidth;

    // Current screen size of the whole app stage.
    private int mContentSharingWidth;
    private int mContentSharingHeight;
    // Screen offset (x,y) of the app stage.
    private int mContentSharingX;
    private int mContentSharingY;
    /**
     * Bitmap size reported by the layer; cursor coordinates are in these pixels and are scaled to
     * the displayed size.
     */
    private int mContentSharingBitmapWidth;
    private int mContentSharingBitmapHeight;
    // Content width fitted to the bounds, before any zoom.
    private int mOriginalWidth;
    // Content height fitted to the bounds, before any zoom.
    private int mOriginalHeight;
    private float mContentSharingAspectRatio;
    private ContentSharingLayer mLayer;
    private BitmapPlane mCursorPlane = null;
    private BitmapPlane mPausePlane = null;
    private ContentSharingState mContentSharingState;
    private final ContentSharingOpenGLRenderer mOGLRenderer; // ContentSharing default renderer
    private final MultiTouchGestureDetector mGestureDetector;
    private MultiTouchGestureListener mGestureListener = new MultiTouchGestureListener() {
        // Offset of the touch point from the content's origin, so a drag keeps the grabbed point
        // under the finger.
        private int mDownX;
        private int mDownY;
        // Offset and size captured when a pinch begins; each scale event is applied to this
        // snapshot, not added to the previous result.
        private int mScaleX;
        private int mScaleY;
        private int mScaleWidth;
        private int mScaleHeight;

        @Override
        public boolean onTouchDown(double timeStamp, float x, float y) {
            int dx = (int)x;
            int dy = (int)y;

            // Half-open hit test: a touch on the right or bottom edge misses, and returning false
            // leaves the gesture unclaimed.
            if (mContentSharingX <= dx && dx < mContentSharingX + mContentSharingWidth &&
                    mContentSharingY <= dy && dy < mContentSharingY + mContentSharingHeight) {
                mDownX = dx - mContentSharingX;
                mDownY = dy - mContentSharingY;
                return true;
            }
            return false;
        }

        @Override
        public void onTouchMove(double timeStamp, float x, float y) {
            // The grip offset is subtracted to get the new origin. Example: content at x 100,
            // touch at 150 gives mDownX 50; a move to 200 places the content at 150.
            int dx = (int)x - mDownX;
            int dy = (int)y - mDownY;

            dragPosition(dx, dy);
            updateCursorBounds();
            updatePauseBounds();

            mOGLRenderer.requestRender();
        }

        @Override
        public void onTouchUp(double timeStamp, float x, float y) {
            // Panning is unconstrained while moving; only on release is the rectangle clamped or
            // centred in the bounds.
            handleImageConstraints();
            updateCursorBounds();
            updatePauseBounds();

            mOGLRenderer.requestRender();
        }

        @Override
        public void onTouchCancel(double timeStamp) {
        }

        @Override
        public void onTouchTransfer(double timeStamp, float x, float y) {
            // The grip offset is shifted by the given amounts, and later moves subtract the
            // adjusted offset.
            mDownX += x;
            mDownY += y;
        }

        @Override
        public void onTouchScaleBegan(double timeStamp) {
            mScaleX = mDownX;
            mScaleY = mDownY;
            mScaleWidth = mContentSharingWidth;
            mScaleHeight = mContentSharingHeight;
        }

        @Override
        public void onTouchScaleChanged(double timeStamp, float scale) {
            int w = Math.round(mScaleWidth * scale);
            int h = Math.round(mScaleHeight * scale);

            // Zoom is limited to 5x; below 1x it snaps back to the fitted size.
            if ((float)w / (float) mOriginalWidth > 5) {
                return;
            }
            // Example: fitted width 800, width 1000 at pinch start, scale 0.5 gives 500; 500/800
            // is below 1, so both sides reset to the fitted size.
            if ((float)w / (float)mOriginalWidth < 1) {
                w = mOriginalWidth;
                h = mOriginalHeight;
            }
            // ws is the factor actually applied after the limits. The grip offset is scaled by it,
            // so mScaleX 50 with a width going from 1000 to 2000 gives mDownX 100.
            float ws = (float)w / (float)mScaleWidth;
            mContentSharingWidth = w;
            mContentSharingHeight = h;
            mDownX = Math.round(mScaleX * ws);
            mDownY = Math.round(mScaleY * ws);
            if (mLayer != null) {
                // The origin is not changed by scaling, so the content grows right and down from
                // its corner until the next move or release repositions it.
                mLayer.setBounds(mContentSharingX, mContentSharingY, mContentSharingWidth, mContentSharingHeight);
            }
            updateCursorBounds();
            updatePauseBounds();

            mOGLRenderer.requestRender();
        }

        @Override
        public void onTouchScaleEnded(double timeStamp) {
        }

        // Content larger than the bounds is clamped so no gap shows: bounds 1000 at x 0, width 1500
        // gives diff -500 and X in [-500, 0]. Smaller content is centred: width 800 gives X=100.
        private void handleImageConstraints() {
            int diffWidth = m_boundsWidth - mContentSharingWidth;
            int diffHeight = m_boundsHeight - mContentSharingHeight;

            if (diffWidth < 0) {
                if (mContentSharingX > m_boundsX) {
                    mContentSharingX = m_boundsX;
                } else if (mContentSharingX < m_boundsX + diffWidth) {
                    mContentSharingX = m_boundsX + diffWidth;
                }
            } else {
                mContentSharingX = m_boundsX + diffWidth / 2;
            }
            if (diffHeight < 0) {
                if (mContentSharingY > m_boundsY) {
                    mContentSharingY = m_boundsY;
                } else if (mContentSharingY < m_boundsY + diffHeight) {
                    mContentSharingY = m_boundsY + diffHeight;
                }
            } else {
                mContentSharingY = m_boundsY + diffHeight / 2;
            }

            // The layer only gets the new position; its size was already set while scaling.
            if (mLayer != null) {
                mLayer.setPosition(mContentSharingX, mContentSharingY);
            }
        }
    };
    protected ContentSharingLayerListener mLayerListener = new ContentSharingLayerListener() {
        @Override
        public void onContentSharingSizeChanged(int width, int height) {
            // Called by the layer when its bitmap size changes; this resets the fit and any zoom
            // or pan.
            setContentSharingSize(width, height);
        }
    };

    /**
     * Both icon bitmaps are decoded from the app's resources here, so the icon sizes are known
     * before any bounds are computed.
     */
    ContentSharingPlane(Context context, ContentSharingOpenGLRenderer OGLRenderer, ContentSharingState state) {
        super();
        mOGLRenderer = OGLRenderer;
        mContentSharingState = state;
        mGestureDetector = new MultiTouchGestureDetector(mGestureListener);
        addCursor(context);
        addPause(context);
    }

    private void addCursor(Context context) {
        mCursorPlane = new BitmapPlane();
        Resources resources = context.getResources();
        Bitmap cursor = BitmapFactory.decodeResource(resources, R.drawable.cursor);
        setCursorIcon(cursor);
    }

    private void addPause(Context context) {
        mPausePlane = new BitmapPlane();
        Resources resources = context.getResources();
        Bitmap icon = BitmapFactory.decodeResource(resources, R.drawable.pause);
        setPauseIcon(icon);
    }

    /**
     * Coordinates are in bitmap pixels; they are stored in the shared state, so onDrawFrame sees
     * them too.
     */
    public void setCursorPosition(int x, int y) {
        mContentSharingState.cursorX = x;
        mContentSharingState.cursorY = y;
        updateCursorBounds();
        mOGLRenderer.requestRender();
    }

    private void updateCursorBounds() {
        // The content scales map bitmap pixels to screen pixels. The ratio is the current zoom
        // relative to the fitted height, so the icon grows with the content.
        double contentScaleX = (double) mContentSharingWidth / mContentSharingBitmapWidth;
        double contentScaleY = (double) mContentSharingHeight / mContentSharingBitmapHeight;
        double ratio = (double) mContentSharingHeight / mOriginalHeight;
        int cursorBoundsX = (int) (mContentSharingX + mContentSharingState.cursorX * contentScaleX);
        // Y is measured from the far edge of the content, then moved by the scaled icon height.
        // Example: content Y 0, height 600, bitmap height 300 (scale 2), cursorY 100, icon 20 at
        // ratio 1 gives 600 - 200 - 20 = 380.
        int cursorBoundsY = (int) (mContentSharingY + mContentSharingHeight - mContentSharingState.cursorY * contentScaleY - mCursorHeight * ratio);
        mCursorPlane.getBitmapLayer().setBounds(cursorBoundsX, cursorBoundsY, (int) (mCursorWidth * ratio), (int) (mCursorHeight * ratio));
    }

    private void updatePauseBounds() {
        // The pause icon is scaled by the same zoom ratio and centred on the content rectangle,
        // not on the plane bounds.
        double ratio = (double) mContentSharingHeight / mOriginalHeight;
        double pw = mPauseWidth * ratio;
        double ph = mPauseHeight * ratio;
        double cx = (mContentSharingX + mContentSharingX + mContentSharingWidth) / 2.0;
        double cy = (mContentSharingY + mContentSharingY + mContentSharingHeight) / 2.0;
        mPausePlane.getBitmapLayer().setBounds((int) (cx - pw / 2), (int) (cy - ph / 2), (int) pw, (int) ph);
    }

    /**
     * Sets the origin as given, with no clamping; handleImageConstraints applies the limits when
     * the touch ends.
     */
    protected synchronized void dragPosition(int x, int y) {
        mContentSharingX = x;
        mContentSharingY = y;
        if (mLayer != null) {
            mLayer.setPosition(mContentSharingX, mContentSharingY);
        }
    }

    private void setContentSharingSize(int width, int height) {
        // Stored before setContentSharingRect runs, because the fit reads the aspect ratio.
        mContentSharingAspectRatio = (float)width / (float)height;
        mContentSharingBitmapWidth = width;
        mContentSharingBitmapHeight = height;

        setContentSharingRect();
        updateCursorBounds();
        updatePauseBounds();
    }

    /**
     * Fits the bitmap inside the bounds with its aspect kept and centres it, dropping any zoom.
     * Example: bounds 1000x500 (ratio 2), content ratio 1.33 fits to height 500, width 667, X =
     * (1000 - 667) / 2 = 166.
     */
    private void setContentSharingRect() {
        mContentSharingWidth = m_boundsWidth;
        mContentSharingHeight = m_boundsHeight;

        if (mContentSharingAspectRatio < m_boundsAspectRatio) {
            // fit to height
            mContentSharingWidth = Math.round(mContentSharingHeight * mContentSharingAspectRatio);
        } else {
            // fit to width
            mContentSharingHeight = Math.round(mContentSharingWidth / mContentSharingAspectRatio);
        }

        mContentSharingX = m_boundsX + (m_boundsWidth - mContentSharingWidth) / 2;
        mContentSharingY = m_boundsY + (m_boundsHeight - mContentSharingHeight) / 2;
        // Kept as the unzoomed baseline: the 1x–5x zoom limits and the icon scale ratio are
        // measured against these values.
        mOriginalWidth = mContentSharingWidth;
        mOriginalHeight = mContentSharingHeight;

        if (mLayer != null) {
            mLayer.setBounds(mContentSharingX, mContentSharingY, mOriginalWidth, mOriginalHeight);
        }
    }

    @Override
    public void onSurfaceCreated() {
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
    }

    @Override
    public void onDrawFrame(double duration) {
        // Drawn in this order so the cursor and pause icons appear over the content.
        if (mLayer != null) {
            mLayer.onDrawFrame(duration);
        }
        // A cursor at (0, 0) or with both coordinates negative is treated as absent and not drawn.
        if (mContentSharingState.cursorX > 0 || mContentSharingState.cursorY > 0) {
            mCursorPlane.onDrawFrame(duration);
        }
        if (mContentSharingState.paused) {
            mPausePlane.onDrawFrame(duration);
        }
    }

    @Override
    public boolean onTouchEvent(double timeStamp, MotionEvent event, int height) {
        return mGestureDetector.onTouchEvent(timeStamp, event, height);
    }

    /**
     * Detaches the listener from the previous layer, then registers the new one with the renderer
     * and attaches this plane's listener. A null argument leaves no layer, which every use of
     * mLayer checks for.
     */
    public synchronized void setContentSharingLayer(ContentSharingLayer layer) {
        if (mLayer != null) {
            mLayer.setListener(null);
        }
        if (layer != null) {
            if (m_renderer != null) {
                m_renderer.addRenderable(layer);
            } else {
                Log.e(TAG + "setContentSharingLayer(): no renderer");
            }
            layer.setListener(mLayerListener);
        }
        mLayer = layer;
    }

    @Override
    protected void onBoundsChanged() {
        // Any bounds change resets zoom and pan to the fitted rectangle before the icons are
        // placed again.
        setContentSharingRect();
        // Only the cursor plane's own bounds change here; its bitmap layer is placed by
        // updateCursorBounds.
        mCursorPlane.setBounds(m_boundsX, m_boundsY, m_boundsWidth, m_boundsHeight);
        updatePauseBounds();
    }

    @Override
    protected void onPositionChanged() {
        // A position change also refits the content, which discards any pan or zoom.
        setContentSharingRect();
    }

    @Override
    protected void onRendererChanged() {
        if (m_renderer != null) {
            m_renderer.addRenderable(mLayer);
        }
        // Both icon planes follow this plane's renderer, so they draw in the same context as the
        // content.
        mCursorPlane.setRenderer(m_renderer);
        mPausePlane.setRenderer(m_renderer);
        // With no layer yet, setContentSharingLayer hands the layer over later.
        if (mLayer != null) {
            mLayer.refreshBitmap();
        }
    }

    public void setPaused(boolean paused) {
        mContentSharingState.paused = paused;
        mOGLRenderer.requestRender();
    }

    public void setCursorIcon(Bitmap icon) {
        // The cursor size is recorded before it is used; updateCursorBounds reads it to size and
        // offset the icon.
        mCursorHeight = icon.getHeight();
        mCursorWidth = icon.getWidth();
        mCursorPlane.setBitmap(icon);
    }

    public void setPauseIcon(Bitmap icon) {
        mPausePlane.setBitmap(icon);
        mPauseWidth = icon.getWidth();
        mPauseHeight = icon.getHeight();
    }

    @Override
    protected void finalize() throws Throwable {
        // The icon planes are created in the constructor, so both exist and are destroyed here.
        mPausePlane.destroy();
        mCursorPlane.destroy();
        super.finalize();
    }
}
