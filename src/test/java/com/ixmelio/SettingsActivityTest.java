/*
 * Opens the settings screen under Robolectric, finds each preference row by its title in the
 * screen's list, clicks it as a tap on a list item, and checks the stored preference, the summary
 * text, the row's enabled state or the presence data in the database. The presence test starts
 * PresenceService first so that turning offline has an online record to end.
 */
package com.ixmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.ixmelio.model.Member;
import com.ixmelio.model.User;
import com.ixmelio.services.PresenceService;
import com.ixmelio.util.CurrentUserProfile;
import com.ixmelio.util.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen, and what the services make of its preferences. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** The preference row with the given title. */
    private static View row(SettingsActivity settings, String title) {
        // Only rows the ListView has laid out are its children, so a preference not yet laid out
        // is not found.
        ListView list = Screens.views(settings, ListView.class).get(0);
        for (int i = 0; i < list.getChildCount(); i++)
            if (Screens.texts(list.getChildAt(i), android.R.id.title).contains(title))
                return list.getChildAt(i);
        throw new AssertionError("no preference " + title);
    }

    private static void click(SettingsActivity settings, String title) {
        View row = row(settings, title);
        ListView list = (ListView) row.getParent();
        int position = list.indexOfChild(row);
        // The position is passed as the item id too.
        list.performItemClick(row, position, position);
        Screens.idle();
    }

    private static String summary(SettingsActivity settings, String title) {
        return Screens.texts(row(settings, title), android.R.id.summary).get(0);
    }

    private static ActivityController<SettingsActivity> open() {
        // setup() creates, starts and resumes the activity; idle() then runs the callbacks it
        // posted.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        Screens.idle();
        return settings;
    }

    @Test
    public void appearingOfflineEndsThePresence() {
        String me = Seed.signedInCandidate("Ann", User.Gender.FEMALE);
        CurrentUserProfile.fetchProfile(null);
        // Starting the service marks the user online, which the assertion below confirms before
        // the setting is changed.
        Robolectric.buildService(PresenceService.class).create().startCommand(0, 1);
        Screens.idle();
        assertEquals(true, Screens.read("presence/" + me + "/online").getValue());

        SettingsActivity settings = open().get();
        String offline = settings.getString(R.string.pref_offline_title);
        click(settings, offline);
        assertTrue(PrefsHelper.getPrefs(settings).getBoolean("pref_offline", false));
        // Turning on the offline setting sets online to false and writes a lastSeen time.
        assertEquals(false, Screens.read("presence/" + me + "/online").getValue());
        assertTrue(Screens.read("presence/" + me + "/lastSeen").exists());
    }

    @Test
    public void aVoterCannotAppearOfflineOrSilenceChats() {
        // A Member with no candidate profile is a voter, for whom these rows are disabled.
        Seed.set("users/" + Seed.signIn(), new Member("Vic"));
        CurrentUserProfile.fetchProfile(null);
        Screens.idle();
        SettingsActivity settings = open().get();
        assertFalse(row(settings, settings.getString(R.string.pref_offline_title)).isEnabled());
        assertFalse(row(settings, settings.getString(R.string.pref_silent_chat_title)).isEnabled());
    }

    @Test
    public void genderInterestShowsTheChoiceAndLicencesOpen() {
        Seed.signedInCandidate("Ann", User.Gender.FEMALE);
        ActivityController<SettingsActivity> controller = open();
        SettingsActivity settings = controller.get();
        String[] entries = settings.getResources().getStringArray(R.array.pref_gender_interest_entries);
        String gender = settings.getString(R.string.pref_gender_interest_title);
        // The summary shows the first entry before any choice is made.
        assertEquals(entries[0], summary(settings, gender));
        click(settings, gender);
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        Screens.idle();
        // Picking the third item stores its index as the string "2", and the summary then shows
        // that entry.
        assertEquals("2", PrefsHelper.getPrefs(settings).getString("pref_gender_interest", null));
        assertEquals(entries[2], summary(settings, gender));

        // the licences entry sends its action to this single-top screen
        click(settings, settings.getString(R.string.notices_title));
        Intent licences = shadowOf(settings).getNextStartedActivity();
        assertEquals("com.ixmelio.settings.show_licences", licences.getAction());
        assertEquals(SettingsActivity.class.getName(), licences.getComponent().getClassName());
        // The action is delivered to the same activity through newIntent, and the screen answers
        // by showing the licences dialog.
        controller.newIntent(licences);
        Screens.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(settings.getString(R.string.notices_title), shadowOf(dialog).getTitle().toString());
    }
}
