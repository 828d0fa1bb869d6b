// Where a MraidView is shown: full screen or inline (the banner).
package com.cyreno.mwx2.internal.mraid;

public enum MraidPlacementType {
    INTERSTITIAL,
    /**
     * Hides the close button and is reported to the page as "inline" by mraid.getPlacementType.
     */
    INLINE
}
