/*
 * Drives the friends feature end to end: sending a request from a candidate card, the
 * incoming-requests list with its swipe and tap actions, the broadcasts behind the request
 * notification's buttons, and the friends list with its chat and group-chat flow. Accounts come
 * from account(), which keeps each user's phone and name in static maps so that main() and
 * drawer() can sign that user in again. Friendships and requests are seeded straight into the
 * database as mirrored pairs of entries, and results are checked by reading those paths back. Two
 * tests recreate the activity to check that dialogs and a pending group write survive a rotation.
 */
package com.ixmelio.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.ixmelio.MainActivity;
import com.ixmelio.ProfileActivity;
import com.ixmelio.R;
import com.ixmelio.Screens;
import com.ixmelio.Seed;
import com.ixmelio.data.conversation.PrivateConversation;
import com.ixmelio.data.presence.Presence;
import com.ixmelio.data.request.FriendMessageRequest;
import com.ixmelio.data.request.FriendRequest;
import com.ixmelio.model.User;
import com.ixmelio.util.FirebaseRefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Friend requests, the requests list, the notification's actions and the friends list. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    /**
     * Both maps are keyed by uid; the seed helpers and assertions look display names up in names.
     */
    private static final Map<String, String> phones = new HashMap<>();
    private static final Map<String, String> names = new HashMap<>();

    /** Signs a new candidate in under a phone number of its own, by which main signs it in again. */
    private static String account(String name) {
        // The suffix is the map's size before the put, so each new account gets an unused number:
        // the first is +16660000, the next +16660001.
        String phone = "+1666000" + phones.size();
        String uid = FirebaseAuth.getInstance().signIn("phone", phone, null).getUid();
        phones.put(uid, phone);
        names.put(uid, name);
        Seed.candidate(uid, name, User.Gender.MALE);
        return uid;
    }

    /** Signs the user in and starts the main screen with the notification extra given. */
    private static MainActivity main(String uid, String extra) {
        // Signing in again under the stored phone makes this user current; the extra, when given,
        // is a boolean true that picks the list the main screen opens.
        FirebaseAuth.getInstance().signIn("phone", phones.get(uid), null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Screens.start(extra == null ? intent : intent.putExtra(extra, true));
    }

    private static View dialog(MainActivity main, String tag) {
        // A tag with no fragment throws a NullPointerException here, so a missing dialog fails the
        // test at this call.
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** The row of a list under root that shows the text in the view with the given id. */
    private static View row(View root, int id, String text) {
        // Only rows attached to a list are searched, so an item scrolled out of view is not found
        // and the AssertionError is thrown.
        for (RecyclerView list : Screens.views(root, RecyclerView.class))
            for (int i = 0; i < list.getChildCount(); i++)
                if (Screens.texts(list.getChildAt(i), id).contains(text))
                    return list.getChildAt(i);
        throw new AssertionError("no row shows " + text);
    }

    /** Drags the row across its list with the finger, as a user swipes. */
    private static void swipe(View row, boolean right) {
        // The gesture runs from one edge of the list to the other in 20-pixel moves 10 ms apart;
        // swiping a 400-pixel list right goes down at 1, moves through 20, 40 … 380 and lifts at
        // 399, and a left swipe mirrors the x values.
        RecyclerView list = (RecyclerView) row.getParent();
        long t = SystemClock.uptimeMillis();
        float y = row.getY() + row.getHeight() / 2f;
        int width = list.getWidth();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right ? 1 : width - 1, y, 0));
        for (int x = 20; x < width; x += 20)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, right ? x : width - x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, right ? width - 1 : 1, y, 0));
        // Advancing the main looper by a second lets whatever the swipe posted run before the test
        // reads results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Writes both entries of each friendship, as an accepted request leaves them. */
    private static void friends(String me, String... others) {
        for (String other : others) {
            // Type 1001 on both sides is the state that the accept tests below expect an accepted
            // request to leave.
            Seed.set("friends/" + me + "/" + other, new FriendRequest(1001, names.get(other), null));
            Seed.set("friends/" + other + "/" + me, new FriendRequest(1001, names.get(me), null));
        }
    }

    /** Writes both entries of a request from one user to another, as the request dialog does. */
    private static void request(String from, String to) {
        // The receiver's entry has type 1002 and a "Hi <name>" message, and the sender's has type
        // 1003; the requests list shows only the first kind.
        Seed.set("friends/" + to + "/" + from, new FriendMessageRequest(1002, names.get(from), null, "Hi " + names.get(to)));
        Seed.set("friends/" + from + "/" + to, new FriendRequest(1003, names.get(to), null));
    }

    private static Object type(String me, String other) {
        // Firebase decodes whole numbers as Long, so assertions compare against values such as
        // 1001L.
        return Screens.read("friends/" + me + "/" + other + "/type").getValue();
    }

    @Test
    public void cardSendsRequestWithTheDefaultMessageWhenBlank() {
        String bob = account("Bob");
        String ann = account("Ann");
        MainActivity main = main(ann, null);
        View card = row(main.getWindow().getDecorView(), R.id.pic_candidate_name, "Bob");
        card.findViewById(R.id.action_menu).performClick();
        Screens.idle();
        card.findViewById(R.id.action_befriend).performClick();
        Screens.idle();
        View dialog = dialog(main, "tag_new_request_fragment");
        // Whitespace alone counts as blank, so the request falls back to the default message.
        Screens.views(dialog, EditText.class).get(0).setText("  ");
        dialog.findViewById(R.id.confirm).performClick();
        Screens.idle();

        FriendMessageRequest incoming = Screens.read("friends/" + bob + "/" + ann).getValue(FriendMessageRequest.class);
        assertEquals(1002, incoming.getType());
        assertEquals("Ann", incoming.getName());
        assertEquals(main.getString(R.string.default_req_message), incoming.getMsg());
        FriendRequest outgoing = Screens.read("friends/" + ann + "/" + bob).getValue(FriendRequest.class);
        assertEquals(1003, outgoing.getType());
        assertEquals("Bob", outgoing.getName());
        // The request dialog removes itself once the request is written.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("tag_new_request_fragment"));
    }

    @Test
    public void requestsListShowsIncomingRequestsAcceptsRightDeclinesLeftAndReportsATap() {
        String ann = account("Ann");
        String cat = account("Cat");
        String dan = account("Dan");
        String eve = account("Eve");
        String bob = account("Bob");
        request(ann, bob);
        request(cat, bob);
        request(eve, bob);
        // Bob's own request to Dan is an outgoing entry under Bob, so it must stay out of his
        // incoming list.
        request(bob, dan);
        MainActivity main = main(bob, "extra_show_friend_reqs");
        View list = dialog(main, "tag_friend_requests");
        assertEquals(Arrays.asList("Ann", "Cat", "Eve"), Screens.texts(list, R.id.requestor));
        assertTrue(Screens.texts(list, R.id.message).contains("Hi Bob"));

        // A right swipe accepts: both entries become friendships, and the request's message and
        // conversation key are dropped.
        swipe(row(list, R.id.requestor, "Ann"), true);
        assertEquals(1001L, type(bob, ann));
        assertEquals(1001L, type(ann, bob));
        assertFalse(Screens.read("friends/" + bob + "/" + ann + "/msg").exists());
        assertFalse(Screens.read("friends/" + bob + "/" + ann + "/convKey").exists());

        // A left swipe declines by deleting both entries, and the row leaves the list.
        swipe(row(list, R.id.requestor, "Cat"), false);
        assertFalse(Screens.read("friends/" + bob + "/" + cat).exists());
        assertFalse(Screens.read("friends/" + cat + "/" + bob).exists());
        assertEquals(Collections.singletonList("Eve"), Screens.texts(list, R.id.requestor));

        // Tapping a request opens the requester's profile without answering it, so Eve's entry
        // stays at 1002.
        row(list, R.id.requestor, "Eve").performClick();
        Screens.idle();
        Intent profile = Screens.started(main);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(eve, profile.getStringExtra("extra_user_id"));
        assertEquals(1002L, type(bob, eve));
    }

    @Test
    public void emptyListsSaySo() {
        String ann = account("Ann");
        MainActivity main = main(ann, "extra_show_friends");
        assertEquals(Collections.singletonList(main.getString(R.string.no_friends)),
                Screens.texts(dialog(main, "tag_friends"), R.id.snackbar_text));
        // A fresh main screen is started for the requests list; each empty list reports itself in
        // a snackbar inside its dialog.
        main = main(ann, "extra_show_friend_reqs");
        assertEquals(Collections.singletonList(main.getString(R.string.no_requests)),
                Screens.texts(dialog(main, "tag_friend_requests"), R.id.snackbar_text));
    }

    @Test
    public void notificationActionsAcceptWithTheFoundConversationAndDelete() {
        String bob = account("Bob");
        String cat = account("Cat");
        String ann = account("Ann");
        request(bob, ann);
        request(cat, ann);
        // Ann's existing private chat summary with Bob, under key k1, is the conversation that
        // accepting must find and store as the friendship's key.
        Seed.set("userChats/" + ann + "/k1", new PrivateConversation("Bob", null, 0, false, bob));
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification posted under id 5000 lets the test check that accepting clears it.
        notifications.notify(5000, new Notification());

        // The broadcast carries the accepting user's id and the requester's id.
        context.sendBroadcast(new Intent("com.ixmelio.friendship.accept")
                .putExtra("extra_currentid", ann).putExtra("extra_friendid", bob));
        Screens.idle();
        assertEquals(1001L, type(ann, bob));
        assertEquals(1001L, type(bob, ann));
        assertEquals("k1", Screens.read("friends/" + ann + "/" + bob + "/convKey").getValue());
        assertEquals("k1", Screens.read("friends/" + bob + "/" + ann + "/convKey").getValue());
        assertFalse(Screens.read("friends/" + ann + "/" + bob + "/msg").exists());
        assertNull(shadowOf(notifications).getNotification(5000));

        context.sendBroadcast(new Intent("com.ixmelio.friendship.delete")
                .putExtra("extra_currentid", ann).putExtra("extra_friendid", cat));
        Screens.idle();
        assertFalse(Screens.read("friends/" + ann + "/" + cat).exists());
        assertFalse(Screens.read("friends/" + cat + "/" + ann).exists());
    }

    @Test
    public void friendsListShowsFriendsOpensAChatAndMakesAGroupChat() throws Exception {
        String bob = account("Bob");
        String cat = account("Cat");
        String dan = account("Dan");
        String eve = account("Eve");
        String fay = account("Fay");
        String ann = account("Ann");
        // Eve's incoming and Fay's outgoing requests are seeded to check that the list shows
        // friends only.
        friends(ann, bob, cat, dan);
        request(eve, ann);
        request(ann, fay);
        // Only Bob is marked present, so only his row is checked for the online indicator.
        Seed.set("presence/" + bob, new Presence(true));
        // Thumbnails exist for Ann and the two friends put in the group below; Dan, who is only
        // opened as a chat, gets none.
        thumbs(ann, bob, cat);
        MainActivity main = main(ann, "extra_show_friends");
        View list = dialog(main, "tag_friends");
        assertEquals(Arrays.asList("Bob", "Cat", "Dan"), Screens.texts(list, R.id.friend_name));
        assertEquals(View.VISIBLE, row(list, R.id.friend_name, "Bob").findViewById(R.id.onlineIndicator).getVisibility());

        // Outside selection mode a tap opens a one-to-one chat; it is dismissed so that the later
        // group chat can be told apart from it.
        row(list, R.id.friend_name, "Dan").performClick();
        Screens.idle();
        Fragment chat = main.getSupportFragmentManager().findFragmentByTag("tag_chat_fragment");
        assertTrue(chat instanceof ChatFragment);
        ((ChatFragment) chat).dismiss();

        // The group button first turns on selection; pressed again after Bob and Cat are picked,
        // it asks for a title.
        list.findViewById(R.id.btn_group_chat).performClick();
        Screens.idle();
        row(list, R.id.friend_name, "Bob").performClick();
        Screens.idle();
        row(list, R.id.friend_name, "Cat").performClick();
        // Waiting here lets the picked rows' avatars finish loading before the group is made.
        awaitAvatars();
        list.findViewById(R.id.btn_group_chat).performClick();
        Screens.idle();
        FriendsDialogFragment.ConversationTitleDialogFragment title = title(main);
        ((EditText) title.getView().findViewById(R.id.conv_title)).setText("Pals");
        // Cancelling the title dialog still makes the group, with the title typed so far.
        title.getDialog().cancel();
        Screens.idle();

        String key = null;
        // The new conversation's key is not known ahead of time, so it is found by its title among
        // Ann's chat summaries.
        for (DataSnapshot summary : Screens.read("userChats/" + ann).getChildren())
            if ("Pals".equals(summary.child("title").getValue()))
                key = summary.getKey();
        assertEquals("Pals", Screens.read("conversationInfo/" + key + "/title").getValue());
        // Every member, Ann included, must get a member entry with their name, a summary with the
        // title, and notify set to true.
        for (String uid : new String[]{ann, bob, cat}) {
            assertEquals(names.get(uid), Screens.read("conversationInfo/" + key + "/members/" + uid + "/name").getValue());
            assertEquals("Pals", Screens.read("userChats/" + uid + "/" + key + "/title").getValue());
            assertEquals(true, Screens.read("conversations/" + key + "/" + uid + "/notify").getValue());
        }
        assertEquals(3, Screens.read("conversationInfo/" + key + "/members").getChildrenCount());
        // The group's avatar must have been uploaded to storage under the conversation key.
        assertTrue(FirebaseRefs.gavatarRef(key).getStream().isSuccessful());
        Fragment groupChat = main.getSupportFragmentManager().findFragmentByTag("tag_chat_fragment");
        assertTrue(groupChat instanceof ChatFragment && groupChat != chat);
    }

    /** Starts the main screen signed in as the user and opens the drawer's entries given. */
    private static ActivityController<MainActivity> drawer(String uid, int... items) {
        // Unlike main(), this keeps the ActivityController so that a test can recreate the
        // activity, and it opens the lists through the navigation menu's actions instead of an
        // intent extra.
        FirebaseAuth.getInstance().signIn("phone", phones.get(uid), null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        for (int item : items)
            ((NavigationView) main.get().findViewById(R.id.nav)).getMenu().performIdentifierAction(item, 0);
        Screens.idle();
        return main;
    }

    private static void thumbs(String... uids) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // One blank 300 by 300 bitmap, compressed to JPEG at quality 90, serves as every listed
        // user's thumbnail; the uploads are started here and not awaited.
        Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        for (String uid : uids)
            FirebaseRefs.defaultThumbRef(uid).putBytes(jpeg.toByteArray());
    }

    private static void awaitAvatars() throws InterruptedException {
        // Sixty rounds of idling with 50 ms sleeps give background work about three seconds, and
        // each idle delivers whatever that work has posted back to the main thread.
        for (int i = 0; i < 60; i++) { // the avatars load on Glide's threads
            Screens.idle();
            Thread.sleep(50);
        }
    }

    /** The title dialog shown for a new group. */
    private static FriendsDialogFragment.ConversationTitleDialogFragment title(MainActivity main) {
        // Yields null when the title dialog is not shown, which the loop in the last test relies
        // on.
        return (FriendsDialogFragment.ConversationTitleDialogFragment)
                main.getSupportFragmentManager().findFragmentByTag("tag_title_fragment");
    }

    /** The members of the only group chat made. */
    private static Set<String> groupMembers() {
        DataSnapshot groups = Screens.read("conversationInfo");
        // Fails unless exactly one group conversation exists, so a duplicate write is caught.
        assertEquals(1, groups.getChildrenCount());
        Set<String> members = new HashSet<>();
        for (DataSnapshot member : groups.getChildren().iterator().next().child("members").getChildren())
            members.add(member.getKey());
        return members;
    }

    @Test
    public void friendsAndRequestsListsShowAgainAfterARotation() {
        String bob = account("Bob");
        String cat = account("Cat");
        String ann = account("Ann");
        friends(ann, bob);
        request(cat, ann);
        // Both lists are open before the rotation, so both dialogs must come back after recreate.
        ActivityController<MainActivity> main = drawer(ann, R.id.nav_friends, R.id.nav_friend_requests);
        main.recreate();
        Screens.idle();
        assertEquals(Arrays.asList("Bob"), Screens.texts(dialog(main.get(), "tag_friends"), R.id.friend_name));
        assertEquals(Arrays.asList("Cat"), Screens.texts(dialog(main.get(), "tag_friend_requests"), R.id.requestor));
    }

    @Test
    public void scrolledRowsShowTheirOwnSelectionAndFourFriendsMakeAGroup() throws Exception {
        String ann = account("Ann");
        // Thirty friends, named F10 to F39, give the grid rows to move through when it scrolls to
        // the last position and back.
        String[] pals = new String[30];
        for (int i = 0; i < pals.length; i++)
            pals[i] = account("F" + (10 + i));
        friends(ann, pals);
        thumbs(pals);
        thumbs(ann);
        MainActivity main = main(ann, "extra_show_friends");
        View list = dialog(main, "tag_friends");
        RecyclerView grid = (RecyclerView) list.findViewById(R.id.friendList);
        list.findViewById(R.id.btn_group_chat).performClick();
        Screens.idle();
        Set<String> picked = new HashSet<>();
        // The first four attached rows are picked in selection mode, and their names are
        // remembered.
        for (int i = 0; i < 4; i++) {
            picked.add(Screens.texts(grid.getChildAt(i), R.id.friend_name).get(0));
            grid.getChildAt(i).performClick();
        }
        // After scrolling to the end and back to the start, each attached row must have a
        // foreground exactly when its friend was picked, so a reused row view never keeps another
        // friend's selection.
        for (int position : new int[]{pals.length - 1, 0}) {
            grid.scrollToPosition(position);
            Screens.idle();
            for (int i = 0; i < grid.getChildCount(); i++) {
                String name = Screens.texts(grid.getChildAt(i), R.id.friend_name).get(0);
                assertEquals(name, picked.contains(name), ((FrameLayout) grid.getChildAt(i)).getForeground() != null);
            }
        }
        awaitAvatars();
        list.findViewById(R.id.btn_group_chat).performClick();
        Screens.idle();
        // No title is typed, and cancelling still makes the group.
        title(main).getDialog().cancel();
        Screens.idle();
        // The expected members are Ann plus the four picked friends, mapped from names back to
        // uids.
        Set<String> members = new HashSet<>(Collections.singleton(ann));
        for (String pal : pals)
            if (picked.contains(names.get(pal)))
                members.add(pal);
        assertEquals(members, groupMembers());
    }

    @Test
    public void aTitleShownAgainAfterARotationMakesTheGroupOnceAndARotationDuringTheWriteIsSafe() throws Exception {
        String bob = account("Bob");
        String cat = account("Cat");
        String ann = account("Ann");
        friends(ann, bob, cat);
        thumbs(ann, bob, cat);
        ActivityController<MainActivity> main = drawer(ann, R.id.nav_friends);
        View list = dialog(main.get(), "tag_friends");
        list.findViewById(R.id.btn_group_chat).performClick();
        Screens.idle();
        row(list, R.id.friend_name, "Bob").performClick();
        row(list, R.id.friend_name, "Cat").performClick();
        awaitAvatars();
        list.findViewById(R.id.btn_group_chat).performClick();
        Screens.idle();
        ((EditText) title(main.get()).getView().findViewById(R.id.conv_title)).setText("Pals");

        // Rotating while the title dialog is open must not create the group yet, and the dialog
        // must come back with the new activity.
        main.recreate();
        Screens.idle();
        assertFalse(Screens.read("conversationInfo").exists());
        awaitAvatars();
        title(main.get()).getDialog().cancel();
        // Single main-looper tasks run only until the dialog fragment is gone, leaving the rest of
        // the queued work pending.
        while (title(main.get()) != null)
            shadowOf(Looper.getMainLooper()).runOneTask();
        main.recreate(); // the group's write has not ended yet
        Screens.idle();
        // One group with the three members and the typed title shows that the title outlived the
        // first rotation and that the second rotation neither repeated nor lost the write.
        assertEquals(new HashSet<>(Arrays.asList(ann, bob, cat)), groupMembers());
        assertEquals("Pals", Screens.read("conversationInfo").getChildren().iterator().next().child("title").getValue());
    }
}
