/*
 * Checks four pieces of app startup under Robolectric: the launcher's list of screens and the
 * activity each row opens, the play-mode preference screen and the shared preference it writes,
 * the decode format the shared Glide instance ends up with, and a finder that pulls four views out
 * of an inflated item binding. Each test builds what it needs from the application context, and no
 * state is kept between tests.
 */
package com.mivorio.dev413647.app1067694;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.mivorio.dev413647.app1067694.databinding.ItemBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launcherListsThePodcastsAndOpensTheOneTapped() {
        // This is the intent the system itself would use to launch the app, so the test goes
        // through the manifest's launcher entry rather than naming the activity.
        final Intent main = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, main).setup().get();
        final ListView list = launcher.getListView();
        final String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // The row count is pinned at 8 on its own, apart from the titles array; the loop then
        // checks each title against the adapter's rows in array order.
        assertEquals(8, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
            // Robolectric records the click's activity start instead of performing it, and
            // getNextStartedActivity takes that intent off the queue, so each pass sees only the
            // start its own click made.
            shadowOf(list).performItemClick(i);
            assertEquals(podcastClassName(i), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Row index maps to a class name by offset: index 0 gives Podcast39813 and index 7 gives
     * Podcast39820.
     */
    private static String podcastClassName(int index) {
        return "com.mivorio.dev413647.app1067694.Podcast" + (39813 + index);
    }

    @Test
    public void preferencesShowThePlayModeAndStoreANewChoice() {
        final ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        final PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) controller.get()
                .getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        final ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // Before any choice the summary reads "Stream" and the stored default resolves to STREAM.
        assertEquals("Stream", playMode.getSummary());
        assertEquals(PlaybackMode.STREAM, PodcastPreferences.getDefaultPlayMode(context));

        // Setting the value through the preference persists it, so the static reader sees DOWNLOAD
        // and the summary follows the new entry.
        playMode.setValue(PlaybackMode.DOWNLOAD.name());
        assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(context));
        assertEquals("Download, then play", playMode.getSummary());
        // The raw stored value is the enum constant's name, written under the preference's key in
        // the default shared preferences.
        assertEquals("DOWNLOAD", PreferenceManager.getDefaultSharedPreferences(context).getString("DEFAULT_PLAY_MODE", null));
    }

    @Test
    public void glideAppliesTheModuleFromTheManifest() throws Exception {
        // getDecodeFormat is not public, so it is reached by reflection; getDeclaredMethod finds
        // it only because Glide declares it itself.
        final Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        // Glide.get builds the shared instance on first use, so this reads the decode format
        // chosen while it was configured.
        assertSame(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(Glide.get(context)));
    }

    @Test
    public void bindingViewFinderReturnsTheViewsOfAnItemBinding() {
        // A null parent with attach false gives a standalone root view that the holder can take as
        // its itemView.
        final ItemBinding binding = ItemBinding.inflate(LayoutInflater.from(context), null, false);
        final ItemViewHolder holder = new ItemViewHolder(binding);
        final BindingViewFinder finder = new BindingViewFinder();
        assertSame(binding.getRoot(), holder.itemView);
        assertSame(binding.getRoot().findViewById(R.id.primaryView), finder.getPrimaryView(binding));
        assertSame(binding.getRoot().findViewById(R.id.secondaryView), finder.getSecondaryView(binding));
        assertSame(binding.getRoot().findViewById(R.id.tertiaryView), finder.getTertiaryView(binding));
        assertSame(binding.getRoot().findViewById(R.id.quaternaryView), finder.getQuaternaryView(binding));
        // A null binding yields null rather than an exception.
        assertNull(finder.getPrimaryView(null));
    }
}
