/*
 * Maps the running activity to its position in a string-array resource of activity class names,
 * and looks up its title by that same position in a parallel titles array. Both lookups return -1
 * when nothing matches, and getActivityTitle turns -1 or any out-of-range index into an empty
 * string. Menu selections for the about item and the home button are passed to NavigationHelper.
 */
package com.mivorio.dev413647.app1067694;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

final class ActivityLookup {

    ////--------------------------------------------------------------------
    //// Determine the index of the current activity in the list of configured activities 
    ////--------------------------------------------------------------------
    static int findActivityIndex(Context context) {
        final String[] itemClasses = context.getResources().getStringArray(R.array.activity_000_classes);
        final String className = context.getClass().getName();
        // Array entries hold names relative to the package, so an entry "Main" in package "com.x"
        // is compared against "com.x.Main".
        final String classPrefix = context.getPackageName() + ".";
        for (int i = 0, n = itemClasses.length; i < n; i++) {
            if (className.equals(classPrefix + itemClasses[i])) {
                return i;
            }
        }
        // -1 means the class is not listed; getActivityTitle maps it to "".
        return -1;
    }

    ////--------------------------------------------------------------------
    //// Determine the index of a class name in the list of configured activities 
    ////--------------------------------------------------------------------
    static int findActivityIndex(Context context, String className) {
        // Unlike the overload above, the class name is passed in, so classes other than the
        // calling context can be looked up; the index returned is within the first array that
        // contains a match.
        final int resIds[] = {
                R.array.activity_000_classes,
        };
        for (int j = 0; j <= resIds.length - 1; j++) {
            final int resId = resIds[j];
            final String[] itemClasses = context.getResources().getStringArray(resId);
            final String classPrefix = context.getPackageName() + ".";
            for (int i = 0, n = itemClasses.length; i < n; i++) {
                if (className.equals(classPrefix + itemClasses[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    ////--------------------------------------------------------------------
    //// Get the title of the activity at the specified id/index
    ////--------------------------------------------------------------------
    static String getActivityTitle(Context context, int index) {
        final String[] values = context.getResources().getStringArray(R.array.activity_000_titles);
        String title = "";
        // The bounds check also covers the -1 that findActivityIndex returns for an unlisted
        // class.
        if (values != null && index >= 0 && index < values.length) {
            title = values[index];
        }
        return title;
    }

    ////--------------------------------------------------------------------
    //// Handler for activity action bar/toolbar menu selections
    ////--------------------------------------------------------------------
    static boolean handleOptionsItemSelected(AppCompatActivity activity, MenuItem item) {
        // The result of each helper becomes the result here; false tells the caller the item was
        // not handled.
        switch (item.getItemId()) {

            case R.id.about:
                return NavigationHelper.showAbout(activity);

            case android.R.id.home:
                return NavigationHelper.navigateUp(activity);

            default:
                return false;
        }
    }

}
