/*
 * Shows the podcast settings screen built from the podcast_prefs XML. It keeps each list
 * preference's summary showing the entry currently chosen. Summaries are refreshed on resume and
 * again whenever a shared preference changes. The static getDefaultPlayMode lets other code read
 * the stored play mode without opening the screen.
 */
package galnotro.uae.radio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_prefs);

        // Initialize action bar settings.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarStyler.setDisplayFlags(actionBar, true, false);
            ActionBarStyler.setTitle(actionBar, getString(R.string.app_name));
            actionBar.setHomeButtonEnabled(false);
        }

        // This key is the same one getDefaultPlayMode reads.
        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    protected void onStart() {
        super.onStart();
        SessionTracker.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SessionTracker.activityStopped(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshed on every resume, because the value may have changed while the screen was away.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (sp != null)
            sp.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys not on this screen give null here and fail the instanceof check, so only list
        // preferences shown on this screen get their summary updated.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }

    }

    /**
     * Falls back to STREAM when nothing is stored. A stored string must exactly match a PlayMode
     * constant name, or valueOf throws IllegalArgumentException.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode playMode = PlayMode.STREAM;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp != null)
            playMode = PlayMode.valueOf(sp.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        return playMode;
    }
}
