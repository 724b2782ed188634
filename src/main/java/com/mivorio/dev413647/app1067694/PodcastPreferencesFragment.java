/*
 * Preference screen that inflates its items from XML and shows each list preference's chosen entry
 * as its summary. onResume sets the play-mode summary once and starts listening to default shared
 * preferences, and onPause stops listening, so summaries update only while the screen is in front.
 */
package com.mivorio.dev413647.app1067694;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat  implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflate the preferences and install them as this fragment's screen
        addPreferencesFromResource(R.xml.podcast_preferences);
        // This key must match the one PodcastPreferences.getDefaultPlayMode reads.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    /**
     * Only list preferences on this screen are updated; a key with no preference here yields null,
     * which fails the instanceof test.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        final Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference)preference;
            listPreference.setSummary(listPreference.getEntry());
        }
    }

    public void onResume() {
        super.onResume();
        // The change listener fires only on later changes, so the summary for the value already
        // stored is set here.
        playModePreference.setSummary(playModePreference.getEntry().toString());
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
