// Stand-in for the ad service: it shows no ad and runs what it is given.
package com.mivorio.dev413647.app1067694;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refreshAds() {
    }

    /**
     * No interstitial is shown, so the launcher runs at once.
     */
    public static void launchWithAd(Activity activity, ActivityLauncher launcher) {
        launcher.run();
    }

    public static void onActivityStop(Activity activity) {
    }
}
