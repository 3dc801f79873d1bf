/*
 * Robolectric smoke tests that seed a small database and then open every screen. The seed step
 * signs in a candidate, adds a second candidate named Bob, one competition with two challengers,
 * one picture of the signed-in user and a conversation with Bob under key k1. One test starts
 * activities from their intents and checks that none closes itself. The other starts activities as
 * hosts and shows dialog fragments on them, setting a target fragment where one dialog reports
 * back to another.
 */
package com.ixmelio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixmelio.audio.MusicPlayerActivity;
import com.ixmelio.fragments.ChatFragment;
import com.ixmelio.fragments.ChatSettingsDialogFragment;
import com.ixmelio.fragments.ChooseChallengerDialogFragment;
import com.ixmelio.fragments.CompetitionInfoDialogFragment;
import com.ixmelio.fragments.FightDialogFragment;
import com.ixmelio.fragments.FriendRequestsDialogFragment;
import com.ixmelio.fragments.FriendsDialogFragment;
import com.ixmelio.fragments.ImageViewerDialogFragment;
import com.ixmelio.fragments.NewCandidateDialogFragment;
import com.ixmelio.fragments.NewCompetitionDialogFragment;
import com.ixmelio.fragments.NewFriendRequestDialogFragment;
import com.ixmelio.fragments.ProfileFragment;
import com.ixmelio.fragments.SlideShowDialogFragment;
import com.ixmelio.model.Competition;
import com.ixmelio.model.Engagement;
import com.ixmelio.model.User;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.MessageSender;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** Every activity of the manifest starts from its intent, and every dialog of the app shows. */
@RunWith(RobolectricTestRunner.class)
public class AllScreensTest {
    /**
     * The test application, used to build every intent.
     */
    private Context context;
    /**
     * The uid of the signed-in candidate, as the seed step returns it.
     */
    private String me;
    /**
     * The signed-in user's own User object; the conversation and dialogs that need the current
     * user's profile take it.
     */
    private User ann;
    private User bob;
    /**
     * Kept so the info intent and the info dialog show the same seeded competition c1.
     */
    private Competition competition;

    @Before
    public void seed() {
        context = RuntimeEnvironment.getApplication();
        me = Seed.signedInCandidate("Ann", User.Gender.FEMALE);
        // Seeds the same uid again as a candidate, so ann is the node for me.
        ann = Seed.candidate(me, "Ann", User.Gender.FEMALE);
        bob = Seed.candidate("bob", "Bob", User.Gender.MALE);
        competition = new Competition("Best smile", "Smile!", 1, "bob", System.currentTimeMillis(), 0);
        Seed.set("competitions/c1", competition);
        // Two challengers with zero votes each; carl has no seeded user node.
        Seed.set("challengers/c1/bob/votes", 0);
        Seed.set("challengers/c1/carl/votes", 0);
        // The same picture key p1 and engagement values are handed to the slideshow dialog later.
        Seed.set("pictures/" + me + "/p1", new Engagement(1000, 0, 0));
        // Creates conversation k1, the key that the chat intent, the chat fragment and the chat
        // settings dialog all open.
        MessageSender.createConversation(ann, me, bob, "bob", "k1");
        // Runs before any screen opens, so every screen starts after the seeding step has
        // finished.
        Screens.idle();
    }

    @Test
    public void everyActivityStarts() {
        // createIntent is called with three different int arguments so each of its variants gets
        // started.
        for (Intent intent : Arrays.asList(
                new Intent(context, MainActivity.class),
                CompetitionsActivity.createIntent(context, 1001),
                CompetitionsActivity.createIntent(context, 1002),
                CompetitionsActivity.createIntent(context, 1003),
                CompetitionsActivity.createInfoIntent(context, "c1", competition),
                new Intent(context, ChatActivity.class).putExtra("extra_conv_key", "k1").putExtra("extra_conv_title", "Bob"),
                new Intent(context, ProfileActivity.class).putExtra("extra_user_id", "bob"),
                new Intent(context, SettingsActivity.class),
                new Intent(Intent.ACTION_SEND).setClass(context, ShareActivity.class).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, "hello"),
                MusicPlayerActivity.newIntent(context, me))) {
            Activity activity = Screens.start(intent);
            // The intent's text is the failure message, so a failing case names the intent that
            // finished.
            assertFalse(intent.toString(), activity.isFinishing());
        }
        // these two move on at once: the signed-in user to the main screen, the dummy out of the app
        Screens.start(new Intent(context, SignInActivity.class));
        Screens.start(new Intent(context, DummyActivity.class));
    }

    @Test
    public void everyDialogShows() {
        MainActivity main = Screens.start(new Intent(context, MainActivity.class));
        Screens.show(main, FriendsDialogFragment.newInstance(me));
        Screens.show(main, FriendRequestsDialogFragment.newInstance(me));
        Screens.show(main, NewFriendRequestDialogFragment.newInstance("bob", bob, me, ann));
        Screens.show(main, ChatFragment.newInstance("k1", "Bob", false, me));
        // Kept so the challenger chooser can use it as its target fragment.
        NewCompetitionDialogFragment newCompetition = Screens.show(main, NewCompetitionDialogFragment.newInstance(me, ann));
        ChooseChallengerDialogFragment chooser = ChooseChallengerDialogFragment.newInstance(me, ann);
        // The chooser reports to the new-competition dialog, which must be showing first.
        chooser.setTargetFragment(newCompetition, 0);
        Screens.show(main, chooser);

        CompetitionsActivity competitions = Screens.start(CompetitionsActivity.createIntent(context, 1001));
        Screens.show(competitions, CompetitionInfoDialogFragment.newInstance("c1", competition, 0));
        Screens.show(competitions, FightDialogFragment.newInstance("c1"));
        // The viewer lives in the framework fragment manager rather than the support one, so it is
        // shown directly and then checked by hand.
        ImageViewerDialogFragment viewer = ImageViewerDialogFragment.newInstance(FirebaseRefs.defaultFullPicRef("bob").toString());
        viewer.show(competitions.getFragmentManager(), "viewer");
        // Lets the show transaction run before the dialog is checked.
        Screens.idle();
        assertTrue(viewer.getDialog().isShowing());

        // The signed-in user's own profile screen hosts the profile dialog and the dialogs that
        // hang off it.
        ProfileActivity profile = Screens.start(new Intent(context, ProfileActivity.class).putExtra("extra_user_id", me));
        ProfileFragment profileDialog = Screens.show(profile, ProfileFragment.newInstance("bob"));
        NewCandidateDialogFragment newCandidate = NewCandidateDialogFragment.newInstance("Ann");
        // The new-candidate dialog reports to the profile dialog shown just before.
        newCandidate.setTargetFragment(profileDialog, 0);
        Screens.show(profile, newCandidate);
        // The engagement list and the key list run in parallel: index 0 of each describes picture
        // p1.
        Screens.show(profile, SlideShowDialogFragment.newInstance(0, new ArrayList<>(Collections.singletonList(new Engagement(1000, 0, 0))),
                new ArrayList<>(Collections.singletonList("p1")), me, "Ann"));

        // A chat list started without extras, used only as the host for the settings dialog of k1.
        ChatActivity chat = Screens.start(new Intent(context, ChatActivity.class));
        Screens.show(chat, ChatSettingsDialogFragment.newInstance("k1", false));
    }
}
