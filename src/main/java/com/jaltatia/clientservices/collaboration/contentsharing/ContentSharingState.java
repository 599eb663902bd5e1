package com.jaltatia.clientservices.collaboration.contentsharing;

/**
 * What the host last told the content sharing view: the cursor position in content pixels,
 * counted from the content's top left, and whether sharing is paused.
 */
class ContentSharingState {
    int cursorX;
    int cursorY;
    boolean paused;
}
