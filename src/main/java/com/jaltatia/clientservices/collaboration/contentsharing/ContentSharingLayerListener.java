package com.jaltatia.clientservices.collaboration.contentsharing;

/**
 * Told when the shared content arrives in another size.
 */
interface ContentSharingLayerListener {
    void onContentSharingSizeChanged(int width, int height);
}
