/*
 * Shows the app's preferences and, when an intent carrying a specific action reaches the running
 * activity, a dialog of third-party licence notices. onCreate places SettingsFragment in the
 * content area and applies the XML defaults. The fragment loads the same XML. On first creation it
 * fills the gender-interest summary and enables the offline and silent-chat options only when a
 * full user profile exists. It keeps that summary current by listening for preference changes
 * between onResume and onPause.
 */
package com.ixmelio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.ixmelio.util.CurrentUserProfile;
import com.ixmelio.util.LogTags;

import de.psdev.licensesdialog.LicensesDialog;
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;
import de.psdev.licensesdialog.licenses.MITLicense;
import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;

public class SettingsActivity extends Activity {

    private static final String TAG = LogTags.tag("SettingsActivity");

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
        // With readAgain false, defaults are written only if they were never applied before, so
        // values the user already chose are kept.
        PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.preferences, false);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents delivered to an existing instance are checked; the action of the intent
        // that first starts the activity is not examined in onCreate.
        if("com.ixmelio.settings.show_licences".equals(intent.getAction())) {
            showLicenses();
        }
    }

    private void showLicenses() {
        ApacheSoftwareLicense20 apache = new ApacheSoftwareLicense20();
        MITLicense mit = new MITLicense();

        Notices notices = new Notices();
        notices.addNotice(new Notice("UI bindings for Firebase",
                null,
                null,
                apache));
        notices.addNotice(new Notice("SweetAlert for Android",
                "http://robin-sample.example",
                "Copyright (c) 2014 Robin Sample",
                mit));
        notices.addNotice(new Notice("SwipeToAction",
                null,
                "Copyright (C) 2015 Dift.co",
                apache));
        notices.addNotice(new Notice("easypermissions",
                null,
                null,
                apache));
        notices.addNotice(new Notice("CircleImageView",
                null,
                "Copyright 2014 - 2017 Jonas Beispiel",
                apache));
        notices.addNotice(new Notice("SuperNova-Emoji",
                null,
                "Copyright 2016 Sami Noor",
                apache));
        notices.addNotice(new Notice("Shape Image View",
                null,
                "Copyright (c) 2015 Deniz Kaya",
                mit));
        notices.addNotice(new Notice("ButterKnife",
                null,
                "Copyright 2013 Chris Porter",
                apache));
        notices.addNotice(new Notice("OkHttp",
                null,
                "Copyright 2016 Square, Inc.",
                apache));
        notices.addNotice(new Notice("PinchToZoom",
                null,
                "Copyright (c) 2017 Pieter Jansen",
                mit));
        notices.addNotice(new Notice("NavigationTabBar",
                null,
                null,
                apache));
        notices.addNotice(new Notice("dualcache",
                null,
                "Copyright 2016 Luc Moreau",
                apache));
        notices.addNotice(new Notice("Picasso",
                null,
                "Copyright 2013 Square, Inc.",
                apache));
        notices.addNotice(new Notice("ElasticDownload",
                null,
                "Copyright 2015 Hugo Lefevre and Einar Jonsson",
                apache));
        notices.addNotice(new Notice("TapTargetView",
                null,
                "Copyright 2016 Keepsafe Software Inc.",
                apache));

        // setIncludeOwnLicense(true) adds the dialog library's own notice, and
        // setShowFullLicenseText(false) shows licence summaries instead of full texts.
        new LicensesDialog.Builder(this)
                .setNotices(notices)
                .setIncludeOwnLicense(true)
                .setShowFullLicenseText(false)
                .setTitle(R.string.notices_title)
                .build()
                .show();
    }

    public static class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Static, so it outlives a single fragment instance. It is filled only in
         * onActivityCreated and must be set before updateGenderSummary indexes into it.
         */
        private static String[] genderEntries;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences);

        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Setup runs only without saved state, so a recreated fragment relies on the
            // genderEntries array the static field already holds.
            if (savedInstanceState == null) {
                genderEntries = getActivity().getResources()
                        .getStringArray(R.array.pref_gender_interest_entries);
                updateGenderSummary(getPreferenceScreen().getSharedPreferences());

                final Preference offlinePref = findPreference("pref_offline");
                final Preference silentChatPref = findPreference("pref_silent_chat");

                // A null instance or a partial profile disables both options; for example, a
                // profile whose isFullProfile() is false leaves offline and silent chat greyed
                // out.
                final CurrentUserProfile profile = CurrentUserProfile.getInstance(null);

                final boolean userProfileAvailable = profile != null && profile.isFullProfile();

                offlinePref.setEnabled(userProfileAvailable);
                silentChatPref.setEnabled(userProfileAvailable);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Paired with the unregister in onPause, so summary updates happen only while the
            // screen is in the foreground and no listener stays registered afterwards.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener
                    (this);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener
                    (this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            // Only the gender-interest key needs handling; every other change is ignored.
            switch (key) {
                case "pref_gender_interest":
                    updateGenderSummary(preferences);
                    break;
                default:
                    break;
            }
        }

        private void updateGenderSummary(SharedPreferences preferences) {
            // The preference stores an entry index as a string: "2" selects genderEntries[2], and
            // the default "0" gives the first entry when nothing is saved. The stored value must
            // parse as an int within the array bounds.
            int i = Integer.valueOf(preferences.getString("pref_gender_interest",
                    "0"));
            findPreference("pref_gender_interest")
                    .setSummary(genderEntries[i]);
        }
    }
}
