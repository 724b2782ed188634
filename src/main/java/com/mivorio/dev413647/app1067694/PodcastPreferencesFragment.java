package com.mivorio.dev413647.app1067694;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * The listener is registered only between onResume and onPause, so changes made while paused are
 * not heard.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat  implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    public final void a() {
        if (this.a_4 == null) {
            // Must run after super.onCreate, because a_4 is null before then.
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        // Inflate the preferences and install them as this fragment's screen
        PreferenceScreen screen = this.a_4.a(d_3, b());
        PreferenceManager preferenceManager = this.a_4;
        boolean screenChanged;
        // Only a different screen counts as a change. The old screen gets l() before it is
        // replaced.
        if (screen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = screen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }
        if (screenChanged && screen != null) {
            b = true;
            // Message 1 is posted only if none is already pending, so repeated changes queue it
            // once.
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // The screen must contain DEFAULT_PLAY_MODE, because onResume dereferences this field
        // without a null check.
        playModePreference = (ListPreference)b().c("DEFAULT_PLAY_MODE");
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        final Preference preference = a(key);
        // Only ListPreferences are refreshed. Changes to other preference types are ignored.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference)preference;
            listPreference.a(listPreference.f());
        }
    }

    public void onResume() {
        super.onResume();
        // Refreshed here because changes made while paused were not heard.
        playModePreference.a(playModePreference.f().toString());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

}
