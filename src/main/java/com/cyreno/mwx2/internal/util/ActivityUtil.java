// Activity helpers.
package com.cyreno.mwx2.internal.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;

public class ActivityUtil {

    /**
     * The activity's current screen orientation as an ActivityInfo.SCREEN_ORIENTATION_ value.
     */
    public static int getScreenOrientation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int orientation = activity.getResources().getConfiguration().orientation;
        // Rotations 0 and 90 count as natural. Tracing the code: a portrait configuration at
        // rotation 180 gives REVERSE_PORTRAIT, landscape at 90 gives LANDSCAPE, and landscape at
        // 270 gives REVERSE_LANDSCAPE.
        boolean natural = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90);

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return natural ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return natural ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }
        // Any other configuration value, such as ORIENTATION_UNDEFINED, ends here whatever the
        // rotation is.
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }
}
