package com.jaltatia.sonic;

/**
 * Result of a sonic signal request; the native caller gets its ordinal.
 */
enum SonicResult {
    FAILED,
    SUCCESS
}
