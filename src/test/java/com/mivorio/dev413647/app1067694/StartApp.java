/*
 * Starts the app the way a launcher does and records what it shows. It resolves the package's
 * launch intent, builds that activity through Robolectric's full lifecycle and walks the window's
 * view tree to print the visible text. It then draws the decor view into a bitmap and writes it as
 * a PNG. Native graphics mode is needed so the drawing produces real pixels.
 */
package com.mivorio.dev413647.app1067694;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way the system does: resolves the launcher intent of the package and brings
 * that activity to the screen. Prints the visible text and saves a screenshot as
 * target/screen-launcher.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // Returns null when the package declares no launcher activity, and then the next line
        // throws.
        final Intent main = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the resolved component is not an Activity.
        final Class<? extends Activity> launcher = Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create through resume and makes the window visible, so the decor view is laid
        // out with a nonzero size.
        final Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
        final View root = activity.getWindow().getDecorView();
        System.out.println("=== Screen: " + activity.getTitle());
        printText(root);
        // createBitmap needs a positive width and height, which the laid-out root supplies.
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, which under mvn is the project
        // root.
        final File file = new File("target/screen-launcher.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Walks the tree depth first and prunes a branch as soon as a view is not shown, since its
     * descendants cannot be shown either; every TextView subclass with nonempty text is printed.
     */
    private static void printText(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
