package com.jaltatia.clientservices.base;

/**
 * LAN for Wi-Fi and Ethernet, WAN for any other connected network, NONE when disconnected.
 */
public enum NetworkType {
    NONE,
    LAN,
    WAN
}
