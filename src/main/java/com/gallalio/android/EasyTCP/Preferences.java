/*
 * Builds the app's settings screen from an XML resource; the framework keeps the values in the
 * default shared preferences.
 */
package com.gallalio.android.EasyTCP;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen, over res/xml/preferences.xml.
 */
public class Preferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
