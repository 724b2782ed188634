package com.mivorio.dev413647.app1067694;

import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

/**
 * The About dialog and Up navigation of the options menu.
 */
final class NavigationHelper {

    static boolean showAbout(AppCompatActivity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.about_text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }

    /**
     * Goes back to the parent that the manifest names, clearing the screens above it.
     */
    static boolean navigateUp(AppCompatActivity activity) {
        final Intent upIntent = NavUtils.getParentActivityIntent(activity);
        if (upIntent == null) {
            return false;
        }
        activity.startActivity(upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        activity.finish();
        return true;
    }
}
