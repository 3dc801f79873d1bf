/*
 * Robolectric tests of MainActivity: its four candidate tabs, the actions on a candidate's card,
 * the navigation drawer, the floating button for candidates and for voters, notification extras,
 * and the button hiding on scroll. Before each test a signed-in male candidate is seeded with four
 * other candidates, a Member "Voter" and a followed entry for Zoe. Helpers switch the pager to a
 * tab, reach that tab fragment's recycler_candidates through the FragmentListAdapter, and find a
 * card by the name it shows.
 */
package com.ixmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;

import com.ixmelio.adapters.FragmentListAdapter;
import com.ixmelio.audio.MusicPlayerActivity;
import com.ixmelio.fragments.FriendRequestsDialogFragment;
import com.ixmelio.fragments.FriendsDialogFragment;
import com.ixmelio.fragments.NewCompetitionDialogFragment;
import com.ixmelio.fragments.NewFriendRequestDialogFragment;
import com.ixmelio.model.Member;
import com.ixmelio.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private String me;

    @Before
    public void seed() {
        me = Seed.signedInCandidate("Me", User.Gender.MALE);
        Seed.candidate("m1", "Max", User.Gender.MALE);
        Seed.candidate("m2", "Tom", User.Gender.MALE);
        Seed.candidate("w1", "Eva", User.Gender.FEMALE);
        Seed.candidate("w2", "Zoe", User.Gender.FEMALE);
        // v1 is stored as a Member, not a candidate, and appears in no tab.
        Seed.set("users/v1", new Member("Voter"));
        // Zoe is followed, so the followed tab lists only her.
        Seed.set("following/" + me + "/w2", new User("Zoe", User.Gender.FEMALE));
    }

    private static MainActivity start(Intent intent) {
        // The class is set on the given intent, so any extras the test put on it reach the
        // activity.
        return Screens.start(intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Shows the tab and gives its rows' views. */
    private static ViewGroup tab(MainActivity main, int index) {
        main.mPager.setCurrentItem(index);
        Screens.idle();
        Fragment tab = ((FragmentListAdapter) main.mPager.getAdapter()).getItem(index);
        return (ViewGroup) tab.getView().findViewById(R.id.recycler_candidates);
    }

    private static View row(ViewGroup rows, String name) {
        for (int i = 0; i < rows.getChildCount(); i++)
            if (Screens.texts(rows.getChildAt(i), R.id.pic_candidate_name).contains(name))
                return rows.getChildAt(i);
        throw new AssertionError("no row for " + name);
    }

    @Test
    public void tabsListMenWomenEveryCandidateAndTheFollowed() {
        MainActivity main = start(new Intent());
        // Each tab lists names in alphabetical order; the signed-in user appears among the men.
        assertEquals(Arrays.asList("Max", "Me", "Tom"), Screens.texts(tab(main, 0), R.id.pic_candidate_name));
        assertEquals(Arrays.asList("Eva", "Zoe"), Screens.texts(tab(main, 1), R.id.pic_candidate_name));
        // The third tab holds every candidate of both genders, but not the Member v1.
        assertEquals(Arrays.asList("Eva", "Max", "Me", "Tom", "Zoe"), Screens.texts(tab(main, 2), R.id.pic_candidate_name));
        assertEquals(Arrays.asList("Zoe"), Screens.texts(tab(main, 3), R.id.pic_candidate_name));
    }

    @Test
    public void cardFollowsAndUnfollowsAndBefriends() {
        MainActivity main = start(new Intent());
        View card = row(tab(main, 0), "Max");
        // The card's menu is opened first, so that its follow and befriend actions can be clicked.
        card.findViewById(R.id.action_menu).performClick();
        Screens.idle();

        card.findViewById(R.id.action_follow).performClick();
        Screens.idle();
        // Following writes four places: the followed user's name, a true flag in followingList, a
        // true flag in the other user's followers, and a follower count of 1.
        assertEquals("Max", Screens.read("following/" + me + "/m1/displayName").getValue());
        assertEquals(true, Screens.read("followingList/" + me + "/m1").getValue());
        assertEquals(true, Screens.read("followers/m1/" + me).getValue());
        assertEquals(1L, Screens.read("userStats/m1/numFollowers").getValue());

        // The second tap undoes it: three entries are removed, and the count drops back to 0
        // rather than disappearing.
        card.findViewById(R.id.action_follow).performClick();
        Screens.idle();
        assertFalse(Screens.read("following/" + me + "/m1").exists());
        assertFalse(Screens.read("followingList/" + me + "/m1").exists());
        assertFalse(Screens.read("followers/m1/" + me).exists());
        assertEquals(0L, Screens.read("userStats/m1/numFollowers").getValue());

        card.findViewById(R.id.action_befriend).performClick();
        Screens.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("tag_new_request_fragment")
                instanceof NewFriendRequestDialogFragment);
    }

    @Test
    public void drawerOpensEveryScreen() {
        MainActivity main = start(new Intent());
        // items and expected are paired by index, so both lists must keep the same order.
        List<Integer> items = Arrays.asList(R.id.nav_competitions, R.id.nav_my_competitions, R.id.nav_invites,
                R.id.nav_chats, R.id.nav_profile, R.id.nav_tracks, R.id.nav_settings);
        List<Intent> expected = Arrays.asList(CompetitionsActivity.createIntent(main, 1001),
                CompetitionsActivity.createIntent(main, 1002), CompetitionsActivity.createIntent(main, 1003),
                new Intent(main, ChatActivity.class), new Intent(main, ProfileActivity.class).putExtra("extra_user_id", me),
                MusicPlayerActivity.newIntent(main, me), new Intent(main, SettingsActivity.class));
        for (int i = 0; i < items.size(); i++) {
            main.onNavigationItemSelected(main.mNavView.getMenu().findItem(items.get(i)));
            // filterEquals compares action, data, type, component and categories but not extras,
            // so the user id extras are not checked here.
            assertTrue(expected.get(i).filterEquals(Screens.started(main)));
        }
        // These two items open dialogs on this screen rather than starting activities.
        main.onNavigationItemSelected(main.mNavView.getMenu().findItem(R.id.nav_friends));
        main.onNavigationItemSelected(main.mNavView.getMenu().findItem(R.id.nav_friend_requests));
        Screens.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("tag_friends") instanceof FriendsDialogFragment);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("tag_friend_requests") instanceof FriendRequestsDialogFragment);
    }

    @Test
    public void fabStartsCompetitionForCandidateAndAddsPictureForVoter() {
        MainActivity main = start(new Intent());
        main.mAddPicStartCompetitionFab.performClick();
        Screens.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("tag_new_competition") instanceof NewCompetitionDialogFragment);

        // Signing in as a new user stored as a Member makes the next screen a voter's.
        Seed.set("users/" + Seed.signIn(), new Member("Voter"));
        MainActivity voterMain = start(new Intent());
        voterMain.mAddPicStartCompetitionFab.performClick();
        Screens.idle();
        Intent started = Screens.started(voterMain);
        assertEquals(ProfileActivity.class.getName(), started.getComponent().getClassName());
        // For a voter, the button opens the profile screen in add-picture mode.
        assertTrue(started.getBooleanExtra("extra_add_picture", false));
    }

    @Test
    public void notificationExtrasOpenTheirScreens() {
        MainActivity main = start(new Intent().putExtra("extra_show_following", true));
        // extra_show_following selects the followed tab (index 3) without opening the friends
        // dialog.
        assertEquals(3, main.mPager.getCurrentItem());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("tag_friends"));

        main = start(new Intent().putExtra("extra_show_friends", true));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("tag_friends") instanceof FriendsDialogFragment);
        // The extra also works on a running screen through onNewIntent.
        main.onNewIntent(new Intent().putExtra("extra_show_friend_reqs", true));
        Screens.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("tag_friend_requests") instanceof FriendRequestsDialogFragment);
    }

    /** The tab's list scrolls by dy, as a nested scroll through the screen's CoordinatorLayout. */
    private static void scroll(MainActivity main, ViewGroup list, int dy) {
        // The button's parent is the CoordinatorLayout whose behaviors react to the list's nested
        // scroll.
        CoordinatorLayout coordinator = (CoordinatorLayout) main.mAddPicStartCompetitionFab.getParent();
        View child = coordinator.getChildAt(0);
        coordinator.onStartNestedScroll(child, list, ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH);
        coordinator.onNestedScroll(list, 0, dy, 0, 0, ViewCompat.TYPE_TOUCH);
        coordinator.onStopNestedScroll(list, ViewCompat.TYPE_TOUCH);
        // Runs the main looper for a second so that delayed work started by the scroll finishes
        // before isShown is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void fabHidesWhileTheListScrollsDownAndComesBackOnScrollUp() {
        MainActivity main = start(new Intent());
        ViewGroup list = tab(main, 0);
        scroll(main, list, 30);
        assertFalse(main.mAddPicStartCompetitionFab.isShown());
        // A second downward scroll keeps the button hidden; only an upward scroll brings it back.
        scroll(main, list, 30);
        assertFalse(main.mAddPicStartCompetitionFab.isShown());
        scroll(main, list, -30);
        assertTrue(main.mAddPicStartCompetitionFab.isShown());
    }
}
