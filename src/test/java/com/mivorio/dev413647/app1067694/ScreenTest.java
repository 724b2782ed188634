package com.mivorio.dev413647.app1067694;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * A list screen built on MivorioActivity the way the podcast screens are.
     */
    public static class ListScreen extends MivorioActivity
            implements View.OnClickListener, PodcastListAdapter.ItemClickListener, PodcastListAdapter.ContextMenuListener {
        boolean adLoaded;
        int clickedRow = -1;
        int menuRow = -1;

        @Override protected void setContentView() { setContentView(R.layout.audio_main); }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected boolean isParentReachable() { return false; }
        @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected String getActivityTitleForAnalytics() { return ""; }
        @Override protected String getActivityTypeForAnalytics() { return "Podcast"; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected void onToolbarSwatchReady(int color, int titleColor) { }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            getMenuInflater().inflate(R.menu.podcast_list_options_menu, menu);
            return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
        }

        @Override public void onDelayedAdLoad() { adLoaded = true; }
        @Override public void onClick(View v) { }
        @Override public void onItemClick(int position) { clickedRow = position; }
        @Override public void onCreateItemMenu(ContextMenu menu, int position) { menuRow = position; }
    }

    @Test
    public void screenLoadsItsAdsLaterAndItsAboutItemShowsTheAboutDialog() {
        final ListScreen screen = Robolectric.buildActivity(ListScreen.class).setup().get();
        assertFalse(screen.adLoaded);
        shadowOf(Looper.getMainLooper()).idleFor(MivorioActivity.AD_LOAD_DELAY_MILLIS, TimeUnit.MILLISECONDS);
        assertTrue(screen.adLoaded);

        final Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.share));
        assertNotNull(menu.findItem(R.id.about));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.about));
        final Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(screen.getString(R.string.about_text), ((TextView) about.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void listShowsAnEpisodeARowAndPassesOnTapsAndContextMenus() {
        final ListScreen screen = Robolectric.buildActivity(ListScreen.class).setup().get();
        final Playlist playlist = new Playlist.PlaylistBuilder("list", "List").addTracks(
                new String[] { "http://localhost/1.mp3", "http://localhost/2.mp3" },
                new String[] { "First", "Second" },
                new String[] { "", "" },
                new String[] { "REMOTE", "REMOTE" }).build();
        playlist.setCurrentIndex(1);
        final CacheStore cache = new CacheStore() {
            @Override public int indexOf(String url) { return -1; }
            @Override public CacheItem.CacheItemStatus getItem(String url) {
                return url.endsWith("2.mp3") ? CacheItem.CacheItemStatus.DOWNLOADED : CacheItem.CacheItemStatus.NONE;
            }
        };
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(screen));
        final PodcastListAdapter adapter = new PodcastListAdapter(screen, screen, screen, playlist, cache, R.layout.podcast_list_row_podcast39813);
        list.setAdapter(adapter);
        layOut(list);

        assertEquals(2, list.getChildCount());
        final View second = list.getChildAt(1);
        assertEquals("Second", ((TextView) second.findViewById(R.id.row_title)).getText().toString());
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED.toDisplayString(screen), ((TextView) second.findViewById(R.id.row_status)).getText().toString());
        assertTrue(second.isActivated());
        assertFalse(list.getChildAt(0).isActivated());
        assertEquals("First", adapter.getItem(0).title);

        second.performClick();
        assertEquals(1, screen.clickedRow);
        second.performLongClick();
        assertEquals(1, screen.menuRow);

        adapter.setCacheStore(null);
        layOut(list);
        assertEquals("", ((TextView) list.getChildAt(1).findViewById(R.id.row_status)).getText().toString());
    }

    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }
}
