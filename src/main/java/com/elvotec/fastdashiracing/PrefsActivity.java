package com.elvotec.fastdashiracing;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. Every preference is stored under the key and as the type that
 * Settings.loadSettings reads; MainActivity.onResume applies them.
 */
public class PrefsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the screen from the preferences XML; StartApp.set finds each setting here by its
        // key.
        addPreferencesFromResource(R.xml.preferences);
    }
}
