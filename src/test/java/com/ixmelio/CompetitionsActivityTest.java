/*
 * Robolectric tests that seed database paths through Seed, open CompetitionsActivity lists or
 * MainActivity, act on rows and dialogs, and then read paths back through Screens to check what
 * the screens wrote. Before every test, bob and cid are seeded as male candidates and a signed-in
 * female candidate is created, whose id is kept in me. The helpers find laid-out rows by the text
 * they show, tap a view and then idle, and look up dialog fragments by tag after idling, so a
 * dialog opened by a tap can be asserted on straight away. Start dates are offsets from now, and
 * the offset decides whether a row reads as running ("Ends: ") or ended ("Ended: ").
 */
package com.ixmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmelio.fragments.ChooseChallengerDialogFragment;
import com.ixmelio.fragments.CompetitionInfoDialogFragment;
import com.ixmelio.fragments.FightDialogFragment;
import com.ixmelio.fragments.NewCompetitionDialogFragment;
import com.ixmelio.fragments.ProfileFragment;
import com.ixmelio.model.Challenge;
import com.ixmelio.model.Competition;
import com.ixmelio.model.User;
import com.ixmelio.model.VoteCount;
import com.ixmelio.util.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Competitions, from the lists of CompetitionsActivity and the main screen's button. */
@RunWith(RobolectricTestRunner.class)
public class CompetitionsActivityTest {
    private static final long HOUR = DateUtils.HOUR_IN_MILLIS;
    private static final long DAY = DateUtils.DAY_IN_MILLIS;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Taken once per test instance, so every seeded start date in a test shares one reference
     * point: now - HOUR keeps a competition running, while now - 2 * DAY puts it past its end.
     */
    private final long now = System.currentTimeMillis();
    /**
     * Set by seed before each test; tests build paths such as userCompetitions/<me>/… from it
     * rather than from a literal id.
     */
    private String me;

    @Before
    public void seed() {
        Seed.candidate("bob", "Bob", User.Gender.MALE);
        Seed.candidate("cid", "Cid", User.Gender.MALE);
        me = Seed.signedInCandidate("Ann", User.Gender.FEMALE);
    }

    /**
     * Every seeded competition gets description "About " + name and a competitor count of 3, which
     * is where the "About …" and "3 competitors" texts asserted below come from.
     */
    private static void competition(String path, String name, String uid, long start) {
        Seed.set(path, new Competition(name, "About " + name, 3, uid, start, 0));
    }

    /**
     * The drawer test maps 1001 to all competitions, 1002 to the user's own and 1003 to invites,
     * and these tests use the same numbers.
     */
    private CompetitionsActivity list(int type) {
        return Screens.start(CompetitionsActivity.createIntent(context, type));
    }

    private static RecyclerView rows(Activity list) {
        return (RecyclerView) list.findViewById(R.id.recycler_competitions);
    }

    /** The laid-out row whose view with the given id shows the text. */
    private static View row(ViewGroup rows, int id, String text) {
        // Only the children the RecyclerView currently has laid out are searched, so a row
        // scrolled out of view is not found and the AssertionError is thrown.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (Screens.texts(rows.getChildAt(i), id).contains(text))
                return rows.getChildAt(i);
        throw new AssertionError("no row " + text);
    }

    /** The texts of the views with the given id under root, in layout order. */
    private static List<String> inOrder(View root, int id) {
        // Text order follows the order of Screens.views, which is what lets ranking and comment
        // order be compared with a list.
        List<String> texts = new ArrayList<>();
        for (TextView view : Screens.views(root, TextView.class))
            if (view.getId() == id)
                texts.add(view.getText().toString());
        return texts;
    }

    private static void tap(View view) {
        // The idle after the click lets work queued by the click run before the caller asserts
        // anything.
        view.performClick();
        Screens.idle();
    }

    @SuppressWarnings("unchecked")
    private static <T> T shown(FragmentActivity host, String tag) {
        Screens.idle();
        // Null when nothing with that tag is added yet, which several tests assert with
        // assertNull.
        return (T) host.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Numbers come back as Long (0L, 1L) and object nodes as maps, which is how the assertions
     * compare them.
     */
    private static Object value(String path) {
        return Screens.read(path).getValue();
    }

    @Test
    public void listsShowAllMineAndInvitesAndLoadMoreOnScroll() {
        // bob's competition at the shared path, started an hour ago, so it is still running in the
        // "all" list.
        competition("competitions/c1", "Running", "bob", now - HOUR);
        // Twenty old competitions of the user, a10 to a29; with z1 to z3 that makes 23 under
        // userCompetitions/<me>.
        for (int i = 10; i < 30; i++)
            competition("userCompetitions/" + me + "/a" + i, "Old " + i, me, now - 3 * DAY);
        competition("userCompetitions/" + me + "/z1", "Won", me, now - 2 * DAY);
        competition("userCompetitions/" + me + "/z2", "Lost", "bob", now - 2 * DAY);
        competition("userCompetitions/" + me + "/z3", "Open", me, now - HOUR);
        Seed.set("userInvites/" + me + "/c1", new Challenge("Running", "bob"));

        View running = row(rows(list(1001)), R.id.competition_name, "Running");
        assertEquals(Arrays.asList("About Running"), Screens.texts(running, R.id.competition_desc));
        assertEquals(Arrays.asList("3 competitors"), Screens.texts(running, R.id.num_competitors));
        TextView ends = (TextView) running.findViewById(R.id.end_date);
        assertTrue(ends.getText().toString().startsWith("Ends: "));
        // A running competition takes the state color for false, while an ended one takes the
        // color for true.
        assertEquals(PrefsHelper.getStateColor(context, false), ends.getCurrentTextColor());
        assertEquals(View.INVISIBLE, running.findViewById(R.id.won_lost_overlay).getVisibility());

        RecyclerView mine = rows(list(1002));
        // Only the first page is loaded: 20 of the 23 seeded rows.
        assertEquals(20, mine.getAdapter().getItemCount());
        // Scrolling to position 19, the last row of the first page, triggers the next load.
        mine.scrollToPosition(19);
        Screens.idle();
        // The remaining three arrive: 20 + 3 = 23.
        assertEquals(23, mine.getAdapter().getItemCount());
        View won = row(mine, R.id.competition_name, "Won");
        TextView ended = (TextView) won.findViewById(R.id.end_date);
        assertTrue(ended.getText().toString().startsWith("Ended: "));
        assertEquals(PrefsHelper.getStateColor(context, true), ended.getCurrentTextColor());
        // "Won" is the user's own competition and has ended, so it gets the crown; "Lost" is bob's
        // and ended, so it gets the poop drawable; "Open" is the user's but still running, so no
        // overlay.
        assertEquals(R.drawable.ic_crown, overlay(won));
        assertEquals(R.drawable.ic_poop, overlay(row(mine, R.id.competition_name, "Lost")));
        assertEquals(View.INVISIBLE, row(mine, R.id.competition_name, "Open").findViewById(R.id.won_lost_overlay).getVisibility());

        // The invites list shows the Challenge's title.
        assertEquals(Arrays.asList("Running"), Screens.texts(rows(list(1003)), R.id.invite_title));
    }

    private static int overlay(View row) {
        // Fails unless the overlay is visible, then returns the resource the drawable was created
        // from through its Robolectric shadow.
        ImageView overlay = (ImageView) row.findViewById(R.id.won_lost_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        return shadowOf(overlay.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void ownAndDueRowsOpenTheInfoOthersRunningOnesTheFight() {
        // Someone else's running competition with two challengers, so a fight has a pair to show.
        competition("competitions/c1", "Theirs", "bob", now - HOUR);
        Seed.set("challengers/c1/amy", new VoteCount(0));
        Seed.set("challengers/c1/bob", new VoteCount(0));
        // The user's own running competition: tapping it must open the info, not a fight.
        competition("competitions/c2", "Mine", me, now - HOUR);
        // bob's competition, but two days old, so it has ended and opens the info even though it
        // is not the user's.
        competition("userCompetitions/" + me + "/c3", "Over", "bob", now - 2 * DAY);

        CompetitionsActivity all = list(1001);
        tap(row(rows(all), R.id.competition_name, "Mine"));
        assertTrue(shown(all, "tag_competition_fragment") instanceof CompetitionInfoDialogFragment);
        assertNull(shown(all, "tag_fight_fragment"));
        tap(row(rows(all), R.id.competition_name, "Theirs"));
        // Only a running competition created by someone else opens the fight dialog.
        assertTrue(shown(all, "tag_fight_fragment") instanceof FightDialogFragment);

        CompetitionsActivity mine = list(1002);
        tap(row(rows(mine), R.id.competition_name, "Over"));
        assertTrue(shown(mine, "tag_competition_fragment") instanceof CompetitionInfoDialogFragment);
        assertNull(shown(mine, "tag_fight_fragment"));
    }

    @Test
    public void fightVotesForTheLastKeptChallenger() {
        competition("competitions/c1", "Smile", "bob", now - HOUR);
        // Three challengers, so one vote leaves one newcomer to bring in before nobody is left.
        for (String uid : new String[]{"amy", "bob", "cid"})
            Seed.set("challengers/c1/" + uid, new VoteCount(0));
        CompetitionsActivity all = list(1001);
        tap(row(rows(all), R.id.competition_name, "Smile"));
        FightDialogFragment fight = shown(all, "tag_fight_fragment");

        tap(fight.getView().findViewById(R.id.bottom_picture)); // bob stays, cid comes on top
        tap(fight.getView().findViewById(R.id.top_picture)); // cid stays, nobody is left
        // With nobody left, the fight dialog removes itself.
        assertFalse(fight.isAdded());
        // Only the last challenger kept gets a vote; tapping bob in the first round recorded
        // nothing for him.
        assertEquals(0L, value("challengers/c1/amy/votes"));
        assertEquals(0L, value("challengers/c1/bob/votes"));
        assertEquals(1L, value("challengers/c1/cid/votes"));
    }

    @Test
    public void voteLeavesAMissingCountMissing() {
        competition("competitions/c1", "Smile", "bob", now - HOUR);
        Seed.set("challengers/c1/amy", new VoteCount(0));
        Seed.set("challengers/c1/bob", new VoteCount(0));
        CompetitionsActivity all = list(1001);
        tap(row(rows(all), R.id.competition_name, "Smile"));
        FightDialogFragment fight = shown(all, "tag_fight_fragment");
        // bob's entry is deleted after the fight has loaded it, so the vote targets a node that no
        // longer exists.
        Seed.set("challengers/c1/bob", null);
        tap(fight.getView().findViewById(R.id.bottom_picture));
        // The vote does not recreate the deleted node.
        assertFalse(Screens.read("challengers/c1/bob").exists());
    }

    @Test
    public void adLoadsAtShowAdInitShowsAtShowAdIntervalAndTheCountRestarts() {
        // Two challengers are enough for a fight to open each time the row is tapped.
        competition("competitions/c1", "Smile", "bob", now - HOUR);
        Seed.set("challengers/c1/amy", new VoteCount(0));
        Seed.set("challengers/c1/bob", new VoteCount(0));
        // The count in key_fights_voted carries over between screens: the first screen's four
        // cancels store 4, the second screen's two more reach 6, where the ad is shown and the
        // count goes back to 0.
        assertEquals(4, cancelledFights(4)); // 3 loads the ad, which is not shown before 5
        assertEquals(0, cancelledFights(2)); // 5 loads one on this screen, 6 shows it
    }

    /** Cancels fights on a new list screen, closes it and returns the count it stored. */
    private int cancelledFights(int fights) {
        // Built through its own controller, not Screens.start, so the activity can be paused,
        // stopped and destroyed before the stored count is read.
        ActivityController<CompetitionsActivity> screen = Robolectric.buildActivity(
                CompetitionsActivity.class, CompetitionsActivity.createIntent(context, 1001)).setup();
        Screens.idle();
        for (int i = 0; i < fights; i++) {
            tap(row(rows(screen.get()), R.id.competition_name, "Smile"));
            FightDialogFragment fight = shown(screen.get(), "tag_fight_fragment");
            // Backing out cancels the fight without a vote, and each cancel still adds to the
            // count.
            fight.getDialog().onBackPressed();
            Screens.idle();
        }
        screen.pause().stop().destroy();
        // The default of -1 tells a count that was never stored apart from a stored 0.
        return PrefsHelper.getPrefs(context).getInt("key_fights_voted", -1);
    }

    @Test
    public void aRecreatedListShowsItsRowsAgain() {
        competition("competitions/c1", "Running", "bob", now - HOUR);
        ActivityController<CompetitionsActivity> screen = Robolectric.buildActivity(
                CompetitionsActivity.class, CompetitionsActivity.createIntent(context, 1001)).setup();
        Screens.idle();
        // Recreating throws away the old views, so the rows must be loaded again for the lookup
        // below to succeed.
        screen.recreate();
        Screens.idle();
        // The return value is unused; row throws if the row is missing, which is the assertion.
        row(rows(screen.get()), R.id.competition_name, "Running");
        screen.pause().stop().destroy();
    }

    @Test
    public void inviteOpensTheInfoWithRankedChallengersAndTheirProfiles() {
        competition("competitions/c1", "Smile", "bob", now - HOUR);
        Seed.set("userInvites/" + me + "/c1", new Challenge("Smile", "bob"));
        // Votes of 3, 0 and 1 give the ranking 0, 1, 3, so cid ends up last.
        Seed.set("challengers/c1/cid", new VoteCount(3));
        Seed.set("challengers/c1/bob", new VoteCount(0));
        Seed.set("challengers/c1/" + me, new VoteCount(1));
        CompetitionsActivity invites = list(1003);
        tap(row(rows(invites), R.id.invite_title, "Smile"));

        CompetitionInfoDialogFragment info = shown(invites, "tag_competition_fragment");
        View view = info.getView();
        assertEquals(Arrays.asList("Smile"), Screens.texts(view, R.id.competition_name));
        assertEquals(Arrays.asList("About Smile"), Screens.texts(view, R.id.competition_desc));
        assertEquals(Arrays.asList("3 competitors"), Screens.texts(view, R.id.num_competitors));
        assertTrue(Screens.texts(view, R.id.end_date).get(0).startsWith("Ends: "));
        RecyclerView grid = (RecyclerView) view.findViewById(R.id.recycler_challengers_grid);
        // Challengers are shown in ascending vote order, and the count is singular at 1 ("1
        // like").
        assertEquals(Arrays.asList("0 likes", "1 like", "3 likes"), inOrder(grid, R.id.thumb_num_votes));

        // The third grid cell is cid's, the one with 3 votes, so the profile must open for cid.
        tap(grid.getChildAt(2));
        ProfileFragment profile = shown(invites, "tag_profile_fragment");
        assertEquals("cid", profile.getArguments().getString("arg_inviter_id"));
    }

    @Test
    public void commentsAreSentListedInOrderAndCounted() {
        competition("competitions/c1", "Smile", me, now - HOUR);
        // The same competition sits at both paths, so the comment count can be checked at each.
        competition("userCompetitions/" + me + "/c1", "Smile", me, now - HOUR);
        CompetitionsActivity mine = list(1002);
        tap(row(rows(mine), R.id.competition_name, "Smile"));
        View view = ((CompetitionInfoDialogFragment) shown(mine, "tag_competition_fragment")).getView();

        // Opening the comments for the first time also shows the slide-up hint once and stores
        // that it was shown.
        tap(view.findViewById(R.id.show_comments_btn));
        // the slide-up hint was shown once for this dialog class
        assertFalse(context.getSharedPreferences("CompetitionInfoDialogFragment", Context.MODE_PRIVATE)
                .getBoolean("pref_showcase_slideup", true));
        EditText input = (EditText) view.findViewById(R.id.comment_input);
        // " " is whitespace only and is not sent, so two comments are stored, not three.
        for (String text : new String[]{" ", "first", "second"}) {
            input.setText(text);
            tap(view.findViewById(R.id.send_comment));
        }
        // The sheet is expanded so that the comment rows are laid out and can be read.
        BottomSheetBehavior.from(view.findViewById(R.id.comments_bottom_sheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
        Screens.idle();
        assertEquals(Arrays.asList("first", "second"), inOrder(view.findViewById(R.id.commentsList), R.id.comment_text));
        assertEquals(2L, Screens.read("compComments/c1").getChildrenCount());
        // numComments reaches 2 at both competition paths, matching the two nodes under
        // compComments/c1.
        assertEquals(2L, value("competitions/c1/numComments"));
        assertEquals(2L, value("userCompetitions/" + me + "/c1/numComments"));
    }

    private NewCompetitionDialogFragment newCompetition(MainActivity main, String title, String description) {
        // Opens the form from the main screen's button, fills both fields and confirms; the form
        // is returned so callers can read field errors.
        tap(main.mAddPicStartCompetitionFab);
        NewCompetitionDialogFragment form = shown(main, "tag_new_competition");
        field(form, R.id.edit_name).getEditText().setText(title);
        field(form, R.id.edit_desc).getEditText().setText(description);
        tap(form.getView().findViewById(R.id.competition_confirm));
        return form;
    }

    private static TextInputLayout field(NewCompetitionDialogFragment form, int id) {
        return (TextInputLayout) form.getView().findViewById(id);
    }

    @Test
    public void newCompetitionInvitesThePickedChallengers() {
        // The user has 30 votes; bob at 10 sits exactly at 30 - 20 and is still offered, so that
        // limit is inclusive, and cid at 45 is offered too.
        Seed.set("userStats/" + me + "/numVotes", 30);
        Seed.set("userStats/bob/numVotes", 10);
        Seed.set("userStats/cid/numVotes", 45);
        Seed.candidate("dan", "Dan", User.Gender.MALE); // 0 votes: below 30 less vote_range 20
        MainActivity main = Screens.start(new Intent(context, MainActivity.class));
        newCompetition(main, "Best smile", "Smile!");

        ChooseChallengerDialogFragment chooser = shown(main, "tag_choose_fragment");
        ViewGroup picks = (ViewGroup) chooser.getView().findViewById(R.id.recycler_challengers);
        List<View> shownPicks = new ArrayList<>();
        for (int i = 0; i < picks.getChildCount(); i++)
            if (picks.getChildAt(i).getVisibility() == View.VISIBLE)
                shownPicks.add(picks.getChildAt(i));
        assertEquals(2, shownPicks.size()); // bob and cid; the user's own row is hidden
        for (View pick : shownPicks)
            tap(pick);
        // Backing out of the chooser with picks made creates the competition.
        chooser.getDialog().onBackPressed();
        Screens.idle();

        // The competition id is generated, so it is taken from the only child of competitions.
        String id = Screens.read("competitions").getChildren().iterator().next().getKey();
        Competition competition = Screens.read("competitions/" + id).getValue(Competition.class);
        assertEquals("Best smile", competition.getName());
        assertEquals("Smile!", competition.getDescription());
        // Three competitors: the two picked challengers plus the creator.
        assertEquals(3, competition.getNumCompetitors());
        assertEquals(me, competition.getUid());
        // The start date is stored as a Long.
        assertTrue(competition.getStartDate() instanceof Long);
        // The same competition is copied under the creator's userCompetitions.
        assertEquals(value("competitions/" + id), value("userCompetitions/" + me + "/" + id));
        Map<String, Object> votes = new HashMap<>();
        for (String uid : new String[]{"bob", "cid", me})
            votes.put(uid, Collections.singletonMap("votes", 0L));
        // Every competitor, the creator included, starts with a votes entry of 0.
        assertEquals(votes, value("challengers/" + id));
        Map<String, Object> invite = new HashMap<>();
        invite.put("title", "Best smile");
        invite.put("creatorUid", me);
        // Each picked challenger gets an invite holding the title and the creator's uid.
        assertEquals(invite, value("userInvites/bob/" + id));
        assertEquals(invite, value("userInvites/cid/" + id));
        // dan was below the vote range, so he was never offered and gets no invite.
        assertFalse(Screens.read("userInvites/dan").exists());
        assertEquals(context.getString(R.string.competition_create_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newCompetitionNeedsTitleDescriptionAndAChallenger() {
        MainActivity main = Screens.start(new Intent(context, MainActivity.class));
        String required = context.getString(R.string.field_required);
        // A title of " " counts as missing, so the chooser does not open.
        NewCompetitionDialogFragment form = newCompetition(main, " ", "Smile!");
        assertEquals(required, String.valueOf(field(form, R.id.edit_name).getError()));
        assertNull(shown(main, "tag_choose_fragment"));

        field(form, R.id.edit_name).getEditText().setText("Best smile");
        field(form, R.id.edit_desc).getEditText().setText("");
        tap(form.getView().findViewById(R.id.competition_confirm));
        // Confirming again clears the name error once the name is valid and flags the empty
        // description instead.
        assertNull(field(form, R.id.edit_name).getError());
        assertEquals(required, String.valueOf(field(form, R.id.edit_desc).getError()));
        assertNull(shown(main, "tag_choose_fragment"));

        field(form, R.id.edit_desc).getEditText().setText("Smile!");
        tap(form.getView().findViewById(R.id.competition_confirm));
        ChooseChallengerDialogFragment chooser = shown(main, "tag_choose_fragment");
        // Backing out with no challenger picked shows no_challengers and writes no competition.
        chooser.getDialog().onBackPressed();
        Screens.idle();
        assertEquals(context.getString(R.string.no_challengers), ShadowToast.getTextOfLatestToast());
        assertFalse(Screens.read("competitions").exists());
        tap(form.getView().findViewById(R.id.competition_confirm));
        Object again = shown(main, "tag_choose_fragment");
        assertTrue(again instanceof ChooseChallengerDialogFragment);
        // Confirming again opens a new chooser instance, not the one that was dismissed.
        assertNotSame(chooser, again);
    }

    @Test
    public void aFightOfOneChallengerAndAnInviteToARemovedCompetitionOpen() {
        competition("competitions/c1", "Solo", "bob", now - HOUR);
        // A single challenger: the fight still opens and one tap ends it.
        Seed.set("challengers/c1/amy", new VoteCount(0));
        // An invite to c2, which has no node under competitions.
        Seed.set("userInvites/" + me + "/c2", new Challenge("Gone", "bob"));
        CompetitionsActivity all = list(1001);
        tap(row(rows(all), R.id.competition_name, "Solo"));
        FightDialogFragment fight = shown(all, "tag_fight_fragment");
        tap(fight.getView().findViewById(R.id.top_picture)); // amy stays, nobody is left
        assertFalse(fight.isAdded());
        assertEquals(1L, value("challengers/c1/amy/votes"));

        CompetitionsActivity invites = list(1003);
        tap(row(rows(invites), R.id.invite_title, "Gone"));
        View info = ((CompetitionInfoDialogFragment) shown(invites, "tag_competition_fragment")).getView();
        // The info dialog still opens, with an empty name.
        assertEquals(Arrays.asList(""), Screens.texts(info, R.id.competition_name));
    }

    @Test
    public void fightAndChallengerPickerWorkAgainAfterARotation() {
        competition("competitions/c1", "Smile", "bob", now - HOUR);
        for (String uid : new String[]{"amy", "bob", "cid"})
            Seed.set("challengers/c1/" + uid, new VoteCount(0));
        ActivityController<CompetitionsActivity> all = Robolectric.buildActivity(
                CompetitionsActivity.class, CompetitionsActivity.createIntent(context, 1001)).setup();
        Screens.idle();
        tap(row(rows(all.get()), R.id.competition_name, "Smile"));
        FightDialogFragment fight = shown(all.get(), "tag_fight_fragment");
        tap(fight.getView().findViewById(R.id.bottom_picture)); // bob stays, cid comes on top
        // Recreating the screen restores the fight dialog, but not its progress through the
        // challengers.
        all.recreate();
        fight = shown(all.get(), "tag_fight_fragment"); // starts again with amy and bob
        tap(fight.getView().findViewById(R.id.top_picture)); // amy stays, cid comes at the bottom
        tap(fight.getView().findViewById(R.id.top_picture)); // amy stays, nobody is left
        assertFalse(fight.isAdded());
        assertEquals(1L, value("challengers/c1/amy/votes"));
        // bob's vote from before the rotation was never stored; only amy, kept to the end, gets a
        // vote.
        assertEquals(0L, value("challengers/c1/bob/votes"));

        // Same vote counts as in the creation test, so bob ("10 likes") and cid are offered.
        Seed.set("userStats/" + me + "/numVotes", 30);
        Seed.set("userStats/bob/numVotes", 10);
        Seed.set("userStats/cid/numVotes", 45);
        ActivityController<MainActivity> main = Robolectric.buildActivity(
                MainActivity.class, new Intent(context, MainActivity.class)).setup();
        Screens.idle();
        newCompetition(main.get(), "Best smile", "Smile!");
        ChooseChallengerDialogFragment chooser = shown(main.get(), "tag_choose_fragment");
        // Picks only bob, found by his vote count.
        tap(row((ViewGroup) chooser.getView().findViewById(R.id.recycler_challengers), R.id.challenger_num_votes, "10 likes"));
        main.recreate();
        chooser = shown(main.get(), "tag_choose_fragment");
        ViewGroup picks = (ViewGroup) chooser.getView().findViewById(R.id.recycler_challengers);
        // The pick survives the rotation and is still checked.
        assertEquals(View.VISIBLE, row(picks, R.id.challenger_num_votes, "10 likes").findViewById(R.id.checked_icon).getVisibility());
        // Nothing is written while the chooser is open.
        assertFalse(Screens.read("userCompetitions/" + me).exists());
        chooser.getDialog().onBackPressed();
        Screens.idle();

        String id = Screens.read("userCompetitions/" + me).getChildren().iterator().next().getKey();
        assertEquals("Best smile", Screens.read("userCompetitions/" + me + "/" + id + "/name").getValue());
        Map<String, Object> votes = new HashMap<>();
        for (String uid : new String[]{"bob", me})
            votes.put(uid, Collections.singletonMap("votes", 0L));
        // Only bob and the creator are competitors, since cid was never picked.
        assertEquals(votes, value("challengers/" + id));
    }
}
