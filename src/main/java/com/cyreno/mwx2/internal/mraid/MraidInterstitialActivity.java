// Full-screen activity that shows an MraidInterstitialViewController's MraidView.
package com.cyreno.mwx2.internal.mraid;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

public class MraidInterstitialActivity extends Activity {
    /**
     * Looked up from the registry by the intent's id; it is null after onDestroy or when the
     * lookup found nothing.
     */
    MraidInterstitialViewController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 0 is used when the extra is missing; it never matches a registered id, so such a launch
        // finishes at once.
        controller = MraidData.getInstance().get(getIntent().getIntExtra("interstitial", 0));
        // When the controller's onCreate returns false, the activity finishes straight away.
        if (controller == null || !controller.onCreate(this)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (controller != null) {
            controller.onDestroy(this);
            // Cleared so that a later Back press goes to the default behaviour instead of to a
            // controller that has been torn down.
            controller = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (controller != null) {
            controller.onConfigurationChanged(this, newConfig);
        }
    }

    @Override
    public void onBackPressed() {
        if (controller != null) {
            // With a controller present, Back is left entirely to it; the default finish happens
            // only when there is no controller.
            controller.onBackPressed(this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only gaining focus is passed on; losing focus is not reported.
        if (hasFocus && controller != null) {
            controller.onWindowFocusChanged();
        }
    }

    // True when the activity's manifest entry declares an orientation that does not follow the device.
    public static boolean getOrientationLocked(Activity activity) {
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(new ComponentName(activity, activity.getClass()), 0);
            // Orientations that follow the sensor, the user setting or the activity behind count
            // as unlocked; any fixed or restricted value, such as portrait, landscape or
            // sensor-landscape, counts as locked.
            switch (info.screenOrientation) {
                case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
                case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
                case ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR:
                case ActivityInfo.SCREEN_ORIENTATION_USER:
                case ActivityInfo.SCREEN_ORIENTATION_FULL_USER:
                case ActivityInfo.SCREEN_ORIENTATION_BEHIND:
                    return false;
                default:
                    return true;
            }
        } catch (Throwable t) {
            // When the activity is not in the manifest or the lookup fails, the orientation is
            // treated as unlocked.
            return false;
        }
    }
}
