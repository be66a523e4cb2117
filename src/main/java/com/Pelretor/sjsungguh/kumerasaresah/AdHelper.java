/*
 * Screens pass their ad container here during set-up. The only effect is that the container goes
 * GONE, and a restart changes nothing.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens call: there is no ad network here, so it shows no ad
 * and keeps the ad slot hidden. The container may be null.
 */
final class AdHelper {
    /**
     * Only static methods are used, so no instances are made.
     */
    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    static void onActivityRestart() {
    }
}
