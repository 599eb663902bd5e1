package com.jaltatia.clientservices.collaboration.contentsharing;

import android.graphics.Bitmap;

import com.jaltatia.clientservices.media.gui.BitmapLayer;

/**
 * The layer showing the shared content. A frame of another size than the last one is announced
 * to the listener.
 */
class ContentSharingLayer extends BitmapLayer {
    private ContentSharingLayerListener mListener;
    private Bitmap mFrame;

    void setListener(ContentSharingLayerListener listener) {
        mListener = listener;
    }

    void setPosition(int x, int y) {
        setBounds(x, y, m_width, m_height);
    }

    void setFrame(Bitmap frame) {
        boolean sizeChanged = mFrame == null || mFrame.getWidth() != frame.getWidth()
                || mFrame.getHeight() != frame.getHeight();
        mFrame = frame;
        setBitmap(frame);
        if (sizeChanged && mListener != null) {
            mListener.onContentSharingSizeChanged(frame.getWidth(), frame.getHeight());
        }
    }

    /**
     * Uploads the current frame again and announces its size, so that a new listener fits it.
     */
    void refreshBitmap() {
        if (mFrame != null) {
            setBitmap(mFrame);
            if (mListener != null) {
                mListener.onContentSharingSizeChanged(mFrame.getWidth(), mFrame.getHeight());
            }
        }
    }
}
