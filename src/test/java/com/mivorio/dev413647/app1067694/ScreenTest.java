package com.mivorio.dev413647.app1067694;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Podcast39813 and its episode screen, opened from the launcher against the podcast host
 * stand-in. The test plays the system's part: it binds the screens to the real services, hands
 * each started intent to its service and runs the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private static final String PKG = "com.mivorio.dev413647.app1067694.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private PodcastHost host;
    private AudioService audio;
    private Podcast39813 screen;
    private RecyclerView list;

    @Before
    public void openMorningNotesFromTheLauncher() throws Exception {
        host = PodcastHost.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String file : new String[] { "/audio/morning_notes_1.mp3", "/audio/morning_notes_2.wav" }) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PodcastHost.address() + file), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        bindable(AudioCacheService.class, "AudioCache.action.START");
        audio = (AudioService) bindable(AudioService.class, "audio.action.START");

        final Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, main).setup().get();
        shadowOf(launcher.getListView()).performItemClick(0);
        screen = Robolectric.buildActivity(Podcast39813.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        waitFor(() -> list.getChildCount() == 3);
    }

    @After
    public void tearDown() {
        host.stop();
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast39813_cache.dat", null);
        Podcast39813_PlaylistManager.setPlaylist(null);
    }

    @Test
    public void theListShowsTheEpisodesOfTheFeedAndATapOpensOne() {
        assertEquals(Arrays.asList("Welcome to Morning Notes", "Morning Notes 2: Coffee", "Morning Notes 1: Sunrise"), rowTitles());

        list.getChildAt(1).performClick();
        final Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast39813_Episode.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void refreshExpandsTheFeedAgainWithTheSpinnerShowing() throws Exception {
        final MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());

        waitFor(() -> !refresh.isActionViewExpanded());
        assertEquals(3, list.getChildCount());
    }

    @Test
    public void streamARowThenPauseAndStopFromTheControls() throws Exception {
        streamRow(2);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals("Morning Notes 1: Sunrise", audio.getCurrentItem().title);

        screen.findViewById(R.id.pause).performClick();
        waitFor(() -> audio.getPlaybackState() == AudioService.PlaybackState.Paused);
        screen.findViewById(R.id.stop).performClick();
        waitFor(() -> audio.getPlaybackState() == AudioService.PlaybackState.Stopped);
    }

    @Test
    public void repeatModeFromTheMenuAndTheIndicator() throws Exception {
        streamRow(2);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);

        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackOpensTheEpisodeScreenWithItsTitleAndDescription() throws Exception {
        streamRow(2);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        final Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast39813_Episode.class.getName(), intent.getComponent().getClassName());

        final Podcast39813_Episode episode = Robolectric.buildActivity(Podcast39813_Episode.class, intent).setup().get();
        waitFor(() -> "Morning Notes 1: Sunrise".equals(text(episode, R.id.title_text)));
        assertEquals("Why the early hours matter.", text(episode, R.id.description_text));
        assertEquals(episode.getString(R.string.x_of_y, 3, 3), text(episode, R.id.track_text));
    }

    @Test
    public void shareSendsThePlayingTrack() throws Exception {
        streamRow(2);
        shadowOf(screen).clickMenuItem(R.id.share);
        final Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning Notes 1: Sunrise " + PodcastHost.address() + "/audio/morning_notes_1.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void preferencesAboutAndUpFromTheMenu() {
        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.about) != null);
        shadowOf(screen).clickMenuItem(R.id.about);
        final Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(screen.getString(R.string.about_text), text(about.findViewById(android.R.id.message)));

        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    private List<String> rowTitles() {
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i).findViewById(R.id.row_title)));
        }
        return titles;
    }

    /** Long-presses the row of a remote episode and picks Stream in its context menu, as the user does. */
    private void streamRow(int row) throws Exception {
        list.getChildAt(row).performLongClick();
        final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        final ListView items = menu.getListView();
        int stream = -1;
        for (int i = 0; i < items.getCount(); i++) {
            if (screen.getString(R.string.audio_context_menu_stream).equals(String.valueOf(items.getItemAtPosition(i)))) {
                stream = i;
            }
        }
        shadowOf(items).performItemClick(stream);
        waitFor(() -> audio.getPlaybackState() == AudioService.PlaybackState.Playing);
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    ////--------------------------------------------------------------------------------------
    //// The system's part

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
    private void waitFor(BooleanSupplier condition) throws Exception {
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
