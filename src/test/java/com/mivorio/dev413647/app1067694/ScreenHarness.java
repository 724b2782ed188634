package com.mivorio.dev413647.app1067694;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The system's part for the screen tests: the podcast host stand-in, the services bound to the
 * screens, started intents handed to their services, and the launcher that opens a screen.
 */
final class ScreenHarness {

    static final String PKG = "com.mivorio.dev413647.app1067694.";

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<ActivityController<? extends Activity>> shown = new ArrayList<>();
    private PodcastHost host;
    AudioService audio;
    AudioCacheService cache;

    /** Starts the host and the two bound services; every media source plays for a minute. */
    void start() throws Exception {
        host = PodcastHost.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        cache = (AudioCacheService) bindable(AudioCacheService.class, "AudioCache.action.START");
        audio = (AudioService) bindable(AudioService.class, "audio.action.START");
    }

    void stop() {
        host.stop();
        // The screens go away as the system closes them, so that their receivers no longer hear
        // the next test's broadcasts.
        for (ActivityController<? extends Activity> controller : shown) {
            controller.pause().stop().destroy();
        }
        // A destroyed IntentService still finishes the intent in hand on its worker thread; wait
        // for it, so that its results don't reach the next test.
        final List<Thread> workers = new ArrayList<>();
        for (ServiceController<? extends Service> controller : running.values()) {
            if (controller.get() instanceof IntentService) {
                workers.add(ReflectionHelpers.<Looper>getField(controller.get(), "mServiceLooper").getThread());
            }
            controller.destroy();
        }
        for (Thread worker : workers) {
            try {
                worker.join(10000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        AudioCacheService.registerCache("audio_cache.dat", null);
        for (int n = 39813; n <= 39820; n++) {
            AudioCacheService.registerCache("Podcast" + n + "_cache.dat", null);
        }
    }

    /** Taps entry index of the launcher and brings up the activity it starts. */
    Activity openFromLauncher(int index) {
        final Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final LauncherActivity launcher = (LauncherActivity) open(main);
        shadowOf(launcher.getListView()).performItemClick(index);
        return open(shadowOf(launcher).getNextStartedActivity());
    }

    /** Brings up the activity that an intent names, as the system does for startActivity. */
    @SuppressWarnings("unchecked")
    Activity open(Intent intent) {
        try {
            final Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            final ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            shown.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Long-presses a row and picks the first context-menu entry with one of the given labels. */
    void pickContextEntry(Activity screen, View row, int... labels) {
        row.performLongClick();
        final ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        final StringBuilder shown = new StringBuilder();
        for (int i = 0; i < items.getCount(); i++) {
            shown.append(items.getItemAtPosition(i)).append("; ");
            for (int label : labels) {
                if (screen.getString(label).equals(String.valueOf(items.getItemAtPosition(i)))) {
                    shadowOf(items).performItemClick(i);
                    return;
                }
            }
        }
        throw new AssertionError("no such context-menu entry in: " + shown);
    }

    /** Records into broadcasts the local broadcasts prefix + each action, as the screens hear them. */
    static void record(List<Intent> broadcasts, String prefix, String... actions) {
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(prefix + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Creates the service, so that a bind with the action gets its binder and started intents reach it. */
    private Service bindable(Class<? extends Service> type, String action) {
        final ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        running.put(type.getName(), controller);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(PKG + action, null, app, type),
                new ComponentName(app, type), controller.get().onBind(null));
        return controller.get();
    }

    /** Runs the main looper and hands each started intent to its service until the condition holds. */
    @SuppressWarnings("unchecked")
    void waitFor(BooleanSupplier condition) throws Exception {
        final long end = System.currentTimeMillis() + 10000;
        while (true) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                final String name = intent.getComponent().getClassName();
                if (!running.containsKey(name)) {
                    running.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
                }
                running.get(name).get().onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }
}
