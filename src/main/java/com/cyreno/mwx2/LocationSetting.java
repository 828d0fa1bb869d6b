// Whether the SDK may use the device location.
package com.cyreno.mwx2;

public enum LocationSetting {
    /**
     * The only constant, so no other setting can be chosen.
     */
    DISABLED
}
