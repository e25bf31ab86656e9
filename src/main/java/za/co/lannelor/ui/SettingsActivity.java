/*
 * Sets the settings layout, shows the up arrow when an action bar exists, and puts a new settings
 * fragment into the container only on a first creation.
 */
package za.co.lannelor.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import za.co.lannelor.getawaymagazine.R;

/**
 * Hosts the settings (SettingsFragment, a framework PreferenceFragment) under the toolbar.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // On re-creation the fragment manager has already restored the fragment into the
        // container, so replacing it here would swap in a fresh instance and lose its restored
        // state.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.container, new SettingsFragment()).commit();
        }
    }
}
