/*
 * Robolectric tests of chatting: starting a private chat from a profile, the conversation list,
 * sending messages and keeping unread counters, presence and staring flags, the notification
 * volume, and pictures sent while the screen changes. Each account is signed in through user(),
 * which records its phone in a static map so signIn can switch back to it later. privateChat
 * builds the Ann and Bob conversation, members() gives the uid-sorted member list passed to
 * MessageSender, and the helpers reach the chat dialog's views and the list's rows. Database state
 * is read back through Screens.read and checked against what the screens show.
 */
package com.ixmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.MutableData;
import com.ixmelio.data.conversation.Conversation;
import com.ixmelio.data.conversation.ConversationSummary;
import com.ixmelio.data.presence.LastSeenPresence;
import com.ixmelio.data.presence.Presence;
import com.ixmelio.data.request.FriendRequest;
import com.ixmelio.fragments.ChatFragment;
import com.ixmelio.fragments.ChatSettingsDialogFragment;
import com.ixmelio.fragments.CompetitionInfoDialogFragment;
import com.ixmelio.fragments.ImageViewerDialogFragment;
import com.ixmelio.fragments.ProfileFragment;
import com.ixmelio.model.Competition;
import com.ixmelio.model.Post;
import com.ixmelio.model.User;
import com.ixmelio.util.CurrentUserProfile;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.MessageSender;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    /**
     * Phone number per uid, shared by every account the tests create.
     */
    private static final Map<String, String> phones = new HashMap<>();
    private Context context;
    private String ann;
    private String bob;

    @Before
    public void seed() {
        context = RuntimeEnvironment.getApplication();
        // Bob is created first and Ann last, so Ann stays signed in when each test starts.
        bob = user("Bob");
        ann = user("Ann");
    }

    /** Signs a new candidate's account in; signIn(uid) signs it in again later. */
    static String user(String name) {
        // The number is built from the map's size: the first account gets +15550800, the second
        // +15550801, so each new entry gets a new number.
        String phone = "+1555080" + phones.size();
        // Signing in also creates the account; its uid is the key the rest of the test uses.
        String uid = FirebaseAuth.getInstance().signIn("phone", phone, null).getUid();
        phones.put(uid, phone);
        // Every account, Bob's included, is seeded as a female candidate.
        Seed.candidate(uid, name, User.Gender.FEMALE);
        return uid;
    }

    static void signIn(String uid) {
        // Signing in with the stored phone makes that uid the current user again; a uid that
        // user() never made has no phone here.
        FirebaseAuth.getInstance().signIn("phone", phones.get(uid), null);
    }

    /** A private chat of the signed-in Ann with Bob, as the profile's chat button makes it. */
    private String privateChat() {
        // A fresh push key becomes the conversation key.
        String key = FirebaseRefs.conversationInfoRootRef().push().getKey();
        // Ann's uid and Bob's are passed with User objects built here, not read from the database.
        MessageSender.createConversation(new User("Ann", User.Gender.FEMALE), ann, new User("Bob", User.Gender.MALE), bob, key);
        Screens.idle();
        return key;
    }

    /** The members of a conversation in the order every reader gives them. */
    private static List<Conversation.Member> members(String... uids) {
        // Each member's name is its uid.
        List<Conversation.Member> members = new ArrayList<>();
        for (String uid : uids)
            members.add(new Conversation.Member(uid, uid));
        // Sorted by uid, so a member's index is how many uids sort before it; if Ann's uid sorts
        // after Bob's, the list is Bob then Ann and Ann's index is 1.
        members.sort((a, b) -> a.getUid().compareTo(b.getUid()));
        return members;
    }

    private static ChatFragment chat(FragmentActivity host) {
        // The chat is a dialog fragment added to the host's support manager under this tag.
        return (ChatFragment) host.getSupportFragmentManager().findFragmentByTag("tag_chat_fragment");
    }

    private static View chatView(FragmentActivity host) {
        // The chat's views live in its dialog window, not in the host's layout.
        return chat(host).getDialog().getWindow().getDecorView();
    }

    private static void send(View chat, String text) {
        ((EditText) chat.findViewById(R.id.messenger_input)).setText(text);
        chat.findViewById(R.id.messenger_send_button).performClick();
        // Lets the send and its database writes finish before the caller reads anything.
        Screens.idle();
    }

    /** Picks a picture from the gallery as a user would, granting the storage permission first. */
    private void pickPicture(FragmentActivity host, View chat, String key) throws Exception {
        ShadowActivity shadow = shadowOf(host);
        // Message count before the pick, used below to wait for the new message.
        long sent = Screens.read("messages/" + key).getChildrenCount();
        chat.findViewById(R.id.messenger_photo_button).performClick();
        // The photo button asks for storage permission first; the request is granted and its
        // result replayed to the host, where 0 is the granted result.
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        Screens.idle();
        // Once permission is in, the host opens a chooser; the test answers it instead of a
        // gallery.
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File picture = new File(context.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 1200 by 900 PNG is written to the cache so the chat has a real file to read and
            // upload.
            Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Waits at most 200 rounds of 20 ms, about four seconds, for the message count to grow; it
        // does not fail on timeout, the callers' checks do.
        for (int i = 0; i < 200 && Screens.read("messages/" + key).getChildrenCount() == sent; i++) {
            Thread.sleep(20);
            Screens.idle();
        }
    }

    /** The conversation rows' titles, from the top of the list. */
    private static List<String> rows(ChatActivity list) {
        RecyclerView rows = list.findViewById(R.id.conversationsList);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            views.add(rows.getChildAt(i));
        // Rows are ordered by their top edge, so the titles read as they appear on screen rather
        // than by child index.
        views.sort((a, b) -> a.getTop() - b.getTop());
        List<String> titles = new ArrayList<>();
        for (View row : views)
            titles.add(Screens.texts(row, R.id.dialogName).get(0));
        return titles;
    }

    private static View row(ChatActivity list, String title) {
        RecyclerView rows = list.findViewById(R.id.conversationsList);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (Screens.texts(rows.getChildAt(i), R.id.dialogName).contains(title))
                return rows.getChildAt(i);
        // Failing here names the missing title instead of returning null to the caller.
        throw new AssertionError("no row " + title);
    }

    @Test
    public void profileOpensPrivateChatWhereTextsAndPictureAreSent() throws Exception {
        // A friend entry from Ann to Bob; the test later finds the new conversation key stored on
        // it.
        Seed.set("friends/" + ann + "/" + bob, new FriendRequest(1001, "Bob", null));
        // Loads Ann's profile before the profile screen opens; no listener is passed.
        CurrentUserProfile.fetchProfile(null);
        Screens.idle();
        ProfileActivity profile = Screens.start(new Intent(context, ProfileActivity.class).putExtra("extra_user_id", bob));
        profile.findViewById(R.id.action_chat).performClick();
        Screens.idle();
        DataSnapshot chats = Screens.read("userChats/" + ann);
        // Exactly one conversation was created for Ann.
        assertEquals(1, chats.getChildrenCount());
        String key = chats.getChildren().iterator().next().getKey();
        // Each side's summary points at the other member, and the conversation info stores Bob's
        // name.
        assertEquals(bob, chats.child(key + "/otherId").getValue());
        assertEquals(ann, Screens.read("userChats/" + bob + "/" + key + "/otherId").getValue());
        assertEquals("Bob", Screens.read("conversationInfo/" + key + "/members/" + bob + "/name").getValue());
        assertEquals(key, Screens.read("friends/" + ann + "/" + bob + "/convKey").getValue());

        View chat = chatView(profile);
        // Opening the chat sets Ann's staring flag for this conversation.
        assertEquals(true, Screens.read("chatterP/" + ann + "/" + key).getValue());
        ((EditText) chat.findViewById(R.id.messenger_input)).setText("   ");
        // Whitespace-only input leaves the send button disabled, and clicking it anyway writes no
        // message.
        assertFalse(chat.findViewById(R.id.messenger_send_button).isEnabled());
        send(chat, "   ");
        assertFalse(Screens.read("messages/" + key).exists());
        send(chat, "Hi Bob");
        send(chat, "Are you there?");
        pickPicture(profile, chat, key);

        // Ann's position in the uid-sorted member list; every post stores its sender's index under
        // id.
        long annIndex = ann.compareTo(bob) < 0 ? 0 : 1;
        List<Object> types = new ArrayList<>();
        List<Object> texts = new ArrayList<>();
        for (DataSnapshot post : Screens.read("messages/" + key).getChildren()) {
            types.add(post.child("type").getValue());
            texts.add(post.child("text").getValue());
            assertEquals(annIndex, post.child("id").getValue());
        }
        // Two typed texts then the picked picture, which has its own type and no text.
        assertEquals(Arrays.asList(1000L, 1000L, 1001L), types);
        assertEquals(Arrays.asList("Hi Bob", "Are you there?", null), texts);
        // Bob's unread counts all three messages, while the sender's own counter stays zero.
        assertEquals(3L, Screens.read("userChats/" + bob + "/" + key + "/unread").getValue());
        assertEquals(0L, Screens.read("userChats/" + ann + "/" + key + "/unread").getValue());
        DataSnapshot lastmsg = Screens.read("userChats/" + bob + "/" + key + "/lastmsg");
        // The last message is the picture, so the summary has no text but still names Ann as its
        // sender.
        assertFalse(lastmsg.hasChild("text"));
        assertEquals(ann, lastmsg.child("uid").getValue());
        // Ann's own messages are outgoing rows: no sender avatar
        assertEquals(Arrays.asList("Are you there?", "Hi Bob"), Screens.texts(chat, R.id.messageText));
        assertTrue(Screens.views(chat, View.class).stream().noneMatch(v -> v.getId() == R.id.messageUserAvatar));

        // Clicking the picture message opens the full-size viewer in the framework fragment
        // manager.
        chat.findViewById(R.id.image).performClick();
        Screens.idle();
        assertTrue(profile.getFragmentManager().findFragmentByTag("tag_bigimage_fragment") instanceof ImageViewerDialogFragment);

        // the chat button opens the existing conversation again
        profile.findViewById(R.id.action_chat).performClick();
        Screens.idle();
        // The shown chat has the same conversation key, and no second summary was added.
        assertEquals(key, chat(profile).getArguments().getString("argument_convkey"));
        assertEquals(1, Screens.read("userChats/" + ann).getChildrenCount());
    }

    @Test
    public void listShowsChatsByUnreadAndOpensSilencesAndResetsThem() {
        String key = privateChat();
        List<Conversation.Member> both = members(ann, bob);
        // Three text messages in the private chat, sent while Ann is signed in.
        for (String text : Arrays.asList("one", "two", "three"))
            MessageSender.sendMessage(1000, key, text, null, null, both, false, null);
        String group = FirebaseRefs.conversationInfoRootRef().push().getKey();
        // A group summary seeded only for Bob, with no messages and zero unread.
        Seed.set("userChats/" + bob + "/" + group, new ConversationSummary("Team", null, 0, false));
        // Ann is marked online, so Bob's row for her should show the online dot.
        Seed.set("presence/" + ann, new Presence(true));
        // Switches to Bob, who has the unread messages.
        signIn(bob);
        Screens.idle();

        ChatActivity list = Screens.start(new Intent(context, ChatActivity.class));
        // Ann's chat, with three unread, is listed above the Team chat with none.
        assertEquals(Arrays.asList("Ann", "Team"), rows(list));
        View annRow = row(list, "Ann");
        assertEquals(Arrays.asList("3"), Screens.texts(annRow, R.id.dialogUnreadBubble));
        assertEquals(Arrays.asList("three"), Screens.texts(annRow, R.id.dialogLastMessage));
        assertEquals(View.VISIBLE, annRow.findViewById(R.id.onlineIndicator).getVisibility());
        assertNotEquals(View.VISIBLE, row(list, "Team").findViewById(R.id.onlineIndicator).getVisibility());

        annRow.performClick();
        Screens.idle();
        View chat = chatView(list);
        // All three messages are incoming for Bob, so each row shows the sender avatar.
        assertEquals(Arrays.asList("one", "three", "two"), Screens.texts(chat, R.id.messageText));
        assertEquals(3, Screens.views(chat, View.class).stream().filter(v -> v.getId() == R.id.messageUserAvatar).count());
        // Opening the conversation sets Bob's unread back to zero.
        assertEquals(0L, Screens.read("userChats/" + bob + "/" + key + "/unread").getValue());

        // A long press on a row opens that conversation's settings dialog.
        row(list, "Team").performLongClick();
        Screens.idle();
        ChatSettingsDialogFragment settings = (ChatSettingsDialogFragment) list.getSupportFragmentManager().findFragmentByTag("tag_settings_fragment");
        AlertDialog dialog = (AlertDialog) settings.getDialog();
        // The first settings item sets the conversation silent; dismissing the dialog then applies
        // it.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0);
        settings.dismiss();
        Screens.idle();
        assertEquals(true, Screens.read("conversations/" + group + "/" + bob + "/silent").getValue());
        // Silence is written both on the conversation and on Bob's summary of it.
        assertEquals(true, Screens.read("userChats/" + bob + "/" + group + "/silent").getValue());
    }

    @Test
    public void intentExtrasOpenTheConversationAtItsNewestMessage() {
        String key = privateChat();
        // Thirty messages, more than fit on screen, so the newest can only show if the list is
        // scrolled to it.
        for (int i = 1; i <= 30; i++)
            MessageSender.sendMessage(1000, key, "message " + i, null, null, members(ann, bob), false, null);
        ChatActivity list = Screens.start(new Intent(context, ChatActivity.class)
                .putExtra("extra_conv_key", key).putExtra("extra_conv_title", "Bob"));
        View chat = chatView(list);
        assertEquals(Arrays.asList("Bob"), Screens.texts(chat, R.id.title));
        assertTrue(Screens.texts(chat, R.id.messageText).contains("message 30"));
    }

    @Test
    public void leavingPutsBackTheNotificationVolumeTheUserSetWhileAway() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The user's notification volume before the chat list opens.
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 2, 0);
        ActivityController<ChatActivity> list = Robolectric.buildActivity(ChatActivity.class, new Intent(context, ChatActivity.class)).setup();
        Screens.idle();
        // While the list is showing it uses another notification volume.
        assertNotEquals(2, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        list.pause().stop();
        // Stopping the list puts the user's level back.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        // A level the user sets while the list is stopped is the one restored after the next
        // visit, not the first saved value.
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 1, 0);
        list.restart().resume().pause().stop();
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        list.destroy();
    }

    @Test
    public void sharedPhotoAndCompetitionMessagesOpenTheProfileAndTheCompetition() {
        String key = privateChat();
        // Any push key works as a competition id.
        String compId = FirebaseRefs.conversationInfoRootRef().push().getKey();
        Seed.set("competitions/" + compId, new Competition("Best smile", "Smile!", 1, bob, System.currentTimeMillis(), 0));
        // A shared-photo message pointing at Bob's profile and a competition message carrying the
        // competition id.
        MessageSender.sendMessage(1002, key, Post.buildSharedTextField(bob, System.currentTimeMillis()), "Bob", null, members(ann, bob), false, null);
        MessageSender.sendMessage(1003, key, compId, "Best smile", null, members(ann, bob), false, null);
        ChatActivity list = Screens.start(new Intent(context, ChatActivity.class).putExtra("extra_conv_key", key));
        View chat = chatView(list);
        // Both messages show a visible username view; clicking each should open its target.
        for (TextView name : Screens.views(chat, TextView.class))
            if (name.getId() == R.id.username && name.getVisibility() == View.VISIBLE)
                name.performClick();
        Screens.idle();
        // The shared photo opens Bob's profile and the competition message opens the competition
        // info.
        assertTrue(list.getSupportFragmentManager().findFragmentByTag("tag_profile_fragment") instanceof ProfileFragment);
        assertTrue(list.getSupportFragmentManager().findFragmentByTag("tag_competition_fragment") instanceof CompetitionInfoDialogFragment);
    }

    @Test
    public void privateChatShowsPresenceAndStaringAndCountsUnreadOnlyWhileNotLooking() {
        String key = privateChat();
        ChatActivity list = Screens.start(new Intent(context, ChatActivity.class).putExtra("extra_conv_key", key));
        View chat = chatView(list);
        // Opening the chat sets Ann's staring flag.
        assertEquals(true, Screens.read("chatterP/" + ann + "/" + key).getValue());
        // With no presence for Bob the status line is empty.
        assertEquals(Arrays.asList(""), Screens.texts(chat, R.id.online_status));

        Seed.set("presence/" + bob, new Presence(true));
        // Bob is online and looking at this conversation, so the staring indicator shows.
        Seed.set("chatterP/" + bob + "/" + key, true);
        Screens.idle();
        assertEquals(Arrays.asList("online"), Screens.texts(chat, R.id.online_status));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.stare_status).getVisibility());
        send(chat, "Bob is looking");
        // A message sent while Bob looks at the chat does not count as unread for him.
        assertEquals(0L, Screens.read("userChats/" + bob + "/" + key + "/unread").getValue());

        Seed.set("chatterP/" + bob + "/" + key, false);
        Screens.idle();
        send(chat, "Bob looked away");
        // After Bob looks away the next message is counted.
        assertEquals(1L, Screens.read("userChats/" + bob + "/" + key + "/unread").getValue());

        Seed.set("presence/" + bob, new LastSeenPresence(false, 1000L));
        Screens.idle();
        String status = Screens.texts(chat, R.id.online_status).get(0);
        // Offline with a last-seen time, the status is some text other than empty or online.
        assertFalse(status.isEmpty() || status.equals("online"));

        chat(list).dismiss();
        Screens.idle();
        // Closing the chat clears Ann's staring flag.
        assertEquals(false, Screens.read("chatterP/" + ann + "/" + key).getValue());
    }

    @Test
    public void groupMessageCountsUnreadForEveryOtherMemberAndCarriesTheSenderIndex() {
        // Cat is created last, so Cat is the signed-in sender.
        String cat = user("Cat");
        String group = FirebaseRefs.conversationInfoRootRef().push().getKey();
        List<Conversation.Member> members = members(ann, bob, cat);
        for (Conversation.Member member : members) {
            Seed.set("userChats/" + member.getUid() + "/" + group, new ConversationSummary("Team", null, 0, false));
            // Every member's staring flag is set, yet only the sender ends up with zero unread.
            Seed.set("chatterP/" + member.getUid() + "/" + group, true);
        }
        // The true argument marks this as a group send, unlike the private sends elsewhere.
        MessageSender.sendMessage(1000, group, "hello all", null, null, members, true, null);
        Screens.idle();
        // Counts the uids sorting before Cat's, which is Cat's index in the sorted member list.
        long catIndex = 0;
        for (Conversation.Member member : members) {
            DataSnapshot chat = Screens.read("userChats/" + member.getUid() + "/" + group);
            // Each other member gets one unread and everyone gets the text as last message.
            assertEquals(member.getUid().equals(cat) ? 0L : 1L, chat.child("unread").getValue());
            assertEquals("hello all", chat.child("lastmsg/text").getValue());
            if (member.getUid().compareTo(cat) < 0)
                catIndex++;
        }
        DataSnapshot post = Screens.read("messages/" + group).getChildren().iterator().next();
        // The post's id is the sender's index among the sorted members.
        assertEquals(catIndex, post.child("id").getValue());
    }

    /** Another member's device: its write reaches the server while this device's transaction runs. */
    @Implements(MutableData.class)
    public static class OtherDevice {
        static Runnable write;
        @RealObject MutableData data;

        @Implementation
        protected <T> T getValue(Class<T> type) {
            // The real getValue runs through the reflector so the shadow does not call itself.
            T value = reflector(Data.class, data).getValue(type);
            // The first non-null read runs the pending write once; clearing it before running
            // stops nested reads from running it again.
            Runnable pending = write;
            if (value != null && pending != null) {
                write = null;
                pending.run();
            }
            return value;
        }

        @ForType(MutableData.class)
        interface Data {
            @Direct
            <T> T getValue(Class<T> type);
        }
    }

    @Test
    @Config(instrumentedPackages = "com.google.firebase.database", shadows = OtherDevice.class)
    public void groupUnreadCountsAMessageSentWhileAnotherMemberSendsToo() {
        String cat = user("Cat");
        String group = FirebaseRefs.conversationInfoRootRef().push().getKey();
        Seed.set("userChats/" + bob + "/" + group, new ConversationSummary("Team", null, 0, false));
        // Bob's unread becomes 1 while the send's transaction is running, as if another member had
        // sent too.
        OtherDevice.write = () -> Seed.set("userChats/" + bob + "/" + group + "/unread", 1);
        MessageSender.sendMessage(1000, group, "hello all", null, null, members(ann, bob, cat), false, null);
        Screens.idle();
        // Both messages are counted: the transaction retries with the new value and raises 1 to 2.
        assertEquals(2L, Screens.read("userChats/" + bob + "/" + group + "/unread").getValue());
    }

    @Test
    public void recreatedChatLoadsItsConversationAndSendsEachPictureOnce() throws Exception {
        String key = privateChat();
        MessageSender.sendMessage(1000, key, "hello", null, null, members(ann, bob), false, null);
        // Every MediaPlayer data source gets this media info in the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class,
                new Intent(context, ChatActivity.class)).setup();
        Screens.idle();
        // Ann is signed in, so her conversation is the row titled Bob.
        row(screen.get(), "Bob").performClick();
        Screens.idle();
        // Recreating the activity must load the open conversation again.
        screen.recreate();
        Screens.idle();
        assertEquals(Arrays.asList("hello"), Screens.texts(chatView(screen.get()), R.id.messageText));
        pickPicture(screen.get(), chatView(screen.get()), key);
        // The earlier text plus the one picture, with no repeat after the recreate.
        assertEquals(2, Screens.read("messages/" + key).getChildrenCount());

        // a picture uploading while the chat is recreated, paused, stopped or closed is sent once
        String unread = "userChats/" + bob + "/" + key + "/unread";
        // Four changes made while a picture upload is running: recreate, pause and resume, stop
        // and start, and closing the chat.
        for (Runnable change : Arrays.<Runnable>asList(screen::recreate, () -> screen.pause().resume(),
                () -> screen.pause().stop().start().resume(), () -> chat(screen.get()).dismiss())) {
            long sent = Screens.read("messages/" + key).getChildrenCount();
            long unreadBefore = (Long) Screens.read(unread).getValue();
            // Storage permission was granted by the earlier pick, so the photo button goes
            // straight to the chooser.
            chatView(screen.get()).findViewById(R.id.messenger_photo_button).performClick();
            ShadowActivity shadow = shadowOf(screen.get());
            shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(new File(context.getCacheDir(), "picked.png"))));
            // Waits until exactly one upload is running, so the change happens during the upload.
            ProfileActivityTest.runUntil(() -> FirebaseRefs.conversationStorageRef(key).getActiveUploadTasks().size() == 1);
            change.run();
            ProfileActivityTest.settle();
            assertEquals(sent + 1, Screens.read("messages/" + key).getChildrenCount());
            // Exactly one new message and one more unread for Bob after each change.
            assertEquals(unreadBefore + 1, Screens.read(unread).getValue());
        }
    }

    @Test
    public void presenceUpdatesWhileOnlineWatchTheStaringFlagOnce() {
        String key = privateChat();
        ChatActivity list = Screens.start(new Intent(context, ChatActivity.class).putExtra("extra_conv_key", key));
        // Bob goes online, updates only his last-seen time while online, then goes offline with a
        // last-seen time.
        Seed.set("presence/" + bob, new Presence(true));
        Screens.idle();
        Seed.set("presence/" + bob + "/lastSeen", 5L);
        Screens.idle();
        Seed.set("presence/" + bob, new LastSeenPresence(false, 1000L));
        Screens.idle();
        // Bob is offline: his staring flag no longer counts, so the message is unread for him
        Seed.set("chatterP/" + bob + "/" + key, true);
        Screens.idle();
        send(chatView(list), "Bob went away");
        // The staring flag set after Bob went offline is ignored, so the message counts as unread.
        assertEquals(1L, Screens.read("userChats/" + bob + "/" + key + "/unread").getValue());
    }
}
