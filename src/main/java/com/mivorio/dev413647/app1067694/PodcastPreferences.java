/*
 * Shows the app's preference screen. The activity inflates a layout, places a
 * PodcastPreferencesFragment in its content container, and makes the toolbar its action bar with
 * an up arrow that closes the screen. The static getDefaultPlayMode lets other code read the
 * chosen playback mode from default shared preferences, under the same DEFAULT_PLAY_MODE key the
 * fragment binds.
 */
package com.mivorio.dev413647.app1067694;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // Using replace keeps a single fragment in the container, even when the activity is
        // recreated.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        // Setup Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }

    /**
     * Falls back to STREAM when the key is unset. A stored value must exactly match a PlaybackMode
     * constant name, because valueOf rejects anything else.
     */
    public static PlaybackMode getDefaultPlayMode(final Context ctx)
    {
        PlaybackMode defaultPlayMode = PlaybackMode.STREAM;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (prefs != null)
        {
            defaultPlayMode = PlaybackMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlaybackMode.STREAM.name()));
        }
        return defaultPlayMode;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            // The up arrow finishes the activity instead of navigating to a parent, and the item
            // is still passed to super afterwards.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onStart() {

        super.onStart();

    }

    public void onStop() {

        super.onStop();

        // AdHelper is notified each time this screen stops.
        AdHelper.onActivityStop(this);
    }

    public void onResume() {
        super.onResume();

    }
}
