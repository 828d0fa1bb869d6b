// Kinds of network connection.
package com.cyreno.mwx2.internal;

public enum NetworkType {
    /**
     * Returned when there is no active network, no capabilities or no listed transport, or when
     * any exception is thrown.
     */
    UNKNOWN,
    ETHERNET,
    WIFI,
    MOBILE
}
