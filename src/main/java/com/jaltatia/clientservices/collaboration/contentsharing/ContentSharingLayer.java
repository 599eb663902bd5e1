package com.jaltatia.clientservices.collaboration.contentsharing;

import android.graphics.Bitmap;

import com.jaltatia.clientservices.media.gui.BitmapLayer;

/**
 * The layer showing the shared content. A frame of another size than the last one is announced
 * to the listener.
 */
class ContentSharingLayer extends BitmapLayer {
    private ContentSharingLayerListener mListener;

    void setListener(ContentSharingLayerListener listener) {
        mListener = listener;
    }

    void setPosition(int x, int y) {
        setBounds(x, y, m_width, m_height);
    }

    void setFrame(Bitmap frame) {
        Bitmap last = m_bitmap;
        boolean sizeChanged = last == null || last.getWidth() != frame.getWidth()
                || last.getHeight() != frame.getHeight();
        setBitmap(frame);
        if (sizeChanged && mListener != null) {
            mListener.onContentSharingSizeChanged(frame.getWidth(), frame.getHeight());
        }
    }

    /**
     * Uploads the current frame again and announces its size, so that a new listener fits it.
     */
    void refreshBitmap() {
        Bitmap frame = m_bitmap;
        if (frame != null) {
            setBitmap(frame);
            if (mListener != null) {
                mListener.onContentSharingSizeChanged(frame.getWidth(), frame.getHeight());
            }
        }
    }
}
