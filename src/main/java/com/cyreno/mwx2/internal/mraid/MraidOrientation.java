// The orientation a creative forces through mraid.setOrientationProperties.
package com.cyreno.mwx2.internal.mraid;

public enum MraidOrientation {
    /**
     * Used when forceOrientation is missing, or when it is neither "portrait" nor "landscape"
     * ignoring case.
     */
    NONE,
    PORTRAIT,
    LANDSCAPE
}
