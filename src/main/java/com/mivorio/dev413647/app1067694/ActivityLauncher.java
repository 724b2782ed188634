package com.mivorio.dev413647.app1067694;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity later, for example once an interstitial has closed.
 */
public class ActivityLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
