/*
 * Robolectric tests of how MyFirebaseMessagingService turns FCM data messages into notifications,
 * chosen by the numeric type value, and of what each notification opens or does. Messages go
 * straight to onMessageReceived through receive, and notifications are read back from the shadow
 * NotificationManager by tag and id, with opens taking the screen from a pending intent's saved
 * back stack. Chat tests build a real conversation first so the service can resolve the sender's
 * name and index. The new-picture counters are static, so seed resets them before every test.
 */
package com.ixmelio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.ixmelio.ChatActivity;
import com.ixmelio.CompetitionsActivity;
import com.ixmelio.MainActivity;
import com.ixmelio.R;
import com.ixmelio.Screens;
import com.ixmelio.Seed;
import com.ixmelio.model.Post;
import com.ixmelio.model.User;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.MessageSender;
import com.ixmelio.util.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import devlight.io.library.ntb.NavigationTabBar;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private Context context;
    private NotificationManager notifications;
    private String me;

    @Before
    public void seed() {
        context = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        me = Seed.signedInCandidate("Ann", User.Gender.FEMALE);
        // the new-picture counters live as long as the process, as in the app
        MyFirebaseMessagingService.getUnreadCounts().clear();
        // Subtracting the whole current total brings it back to zero alongside the cleared map.
        MyFirebaseMessagingService.subtractUnread(MyFirebaseMessagingService.getUnreadTotal());
    }

    /** Hands a data message to the app's service, as FCM does. */
    private static void receive(String from, String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments alternate key and value; an odd count throws on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2)
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        // A fresh service instance takes each message, so tests sending several messages depend on
        // state kept outside the instance, such as the static counters.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(from, data));
        // Idling lets the database reads and writes the message started finish before the caller
        // asserts.
        Screens.idle();
    }

    private Notification posted(String tag, int id) {
        // The tag is null for most kinds and the conversation key for chat notifications.
        Notification notification = shadowOf(notifications).getNotification(tag, id);
        assertNotNull("no notification " + id, notification);
        return notification;
    }

    /** The screen's intent a pending intent opens (the last of a back stack). */
    private static Intent opens(PendingIntent pending) {
        Intent[] intents = shadowOf(pending).getSavedIntents();
        // For a back-stack pending intent the screen opened is the last saved intent; an empty
        // array would throw.
        return intents[intents.length - 1];
    }

    /** The notification posted under id, with its title and text, opening the screen with the request code. */
    private Notification assertPosted(int id, String title, String text, Class<?> screen, int requestCode) {
        Notification notification = posted(null, id);
        // String.valueOf makes a missing title or text compare as "null" instead of throwing.
        assertEquals(title, String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(text, String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(screen.getName(), opens(notification.contentIntent).getComponent().getClassName());
        // Each kind of notification here uses its own request code, from 0 for new pictures to 4
        // for friend requests.
        assertEquals(requestCode, shadowOf(notification.contentIntent).getRequestCode());
        return notification;
    }

    /** A private conversation of Ann with Bob, with one message of Bob's; returns its key. */
    private String chatWithBob() {
        // The conversation key is a fresh push key; Bob's message is then written under
        // messages/<key> with Bob's member index as its sender id.
        String key = FirebaseRefs.conversationInfoRootRef().push().getKey();
        MessageSender.createConversation(new User("Ann", User.Gender.FEMALE), me, new User("Bob", User.Gender.MALE), "bob", key);
        FirebaseRefs.messagesRef(key).push().setValue(new Post(1000, "Hi Ann", 1000L, index("bob"), null));
        Screens.idle();
        return key;
    }

    /** A member's index in Ann's chat with Bob: the members are ordered by uid. */
    private int index(String uid) {
        // The member whose uid sorts first gets 0: if me were "ann", "ann".compareTo("bob") < 0
        // gives index("ann") = 0 and index("bob") = 1, and if me sorted after "bob" the two would
        // swap.
        return uid.compareTo(uid.equals(me) ? "bob" : me) < 0 ? 0 : 1;
    }

    private static List<String> lines(Notification notification) {
        List<String> lines = new ArrayList<>();
        for (NotificationCompat.MessagingStyle.Message message :
                NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification).getMessages())
            lines.add(message.getSender() + ": " + message.getText());
        return lines;
    }

    @Test
    public void newPictureNotifiesAndTheFollowedTabShowsTheLikersNewPictures() {
        Seed.candidate("liker", "Max", User.Gender.MALE);
        Seed.set("following/" + me + "/liker", new User("Max", User.Gender.MALE));
        // Two new-picture messages from one topic count together: the single notification under id
        // 1000 reads 2 new pictures.
        receive("/topics/liker", "type", "100", "name", "Max");
        receive("/topics/liker", "type", "100", "name", "Max");
        Notification notification = assertPosted(1000, "2 new pictures", "Max added a new picture 2 new pictures", MainActivity.class, 0);
        Intent intent = opens(notification.contentIntent);
        // The message has no uid key, so the user id in the opened intent comes from the topic
        // name after /topics/.
        assertEquals("liker", intent.getStringExtra("extra_userid"));

        MainActivity main = Screens.start(intent);
        List<View> badges = new ArrayList<>();
        // Only the followed liker seeded above shows a visible new-picture badge.
        for (View view : Screens.views(main, View.class))
            if (view.getId() == R.id.candidate_num_pics && view.getVisibility() == View.VISIBLE)
                badges.add(view);
        assertEquals(1, badges.size());
        assertEquals(Arrays.asList("2"), Screens.texts(badges.get(0), R.id.candidate_num_pics));
        // Showing the liker's new pictures uses up the counts, so the total is back at zero.
        assertEquals(0, MyFirebaseMessagingService.getUnreadTotal());
    }

    @Test
    public void newPictureOnlySetsTheBadgeWhileTheMainScreenIsInFront() {
        MainActivity main = Screens.start(new Intent(context, MainActivity.class));
        receive("/topics/liker2", "type", "100", "name", "Max");
        // With the main screen in front no notification is posted; the count goes to the tab bar's
        // badge instead.
        assertNull(shadowOf(notifications).getNotification(1000));
        // The tab bar draws its badge as text, so it is drawn on an offscreen canvas and the
        // shadow canvas's text history is searched for the count 1.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 100, Bitmap.Config.ARGB_8888));
        Screens.views(main, NavigationTabBar.class).get(0).draw(canvas);
        List<String> drawn = new ArrayList<>();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++)
            drawn.add(shadowOf(canvas).getDrawnTextEvent(i).text);
        assertTrue(drawn.toString(), drawn.contains("1"));
    }

    @Test
    public void inviteAndWinOpenTheCompetitions() {
        receive("/topics/x", "type", "101", "title", "Best smile", "uid", "bob");
        Notification invite = assertPosted(2000, "Best smile", "You are invited to Best smile", CompetitionsActivity.class, 1);
        // The invite opens the competitions with extra_type 1003; its title and text come from the
        // message's title.
        assertEquals(1003, opens(invite.contentIntent).getIntExtra("extra_type", 0));

        receive("/topics/x", "type", "102", "title", "Best smile", "desc", "Smile!", "num", "4",
                "start", "1000", "id", "c1");
        // The win takes its title from desc and builds its text from num and title, while the
        // message's id becomes extra_comp_id.
        Notification win = assertPosted(3000, "Smile!", "You beat 4 competitors in Best smile", CompetitionsActivity.class, 2);
        assertEquals("c1", opens(win.contentIntent).getStringExtra("extra_comp_id"));
    }

    @Test
    public void friendRequestOffersAcceptAndDeleteOnlyWhenSignedIn() {
        receive("/topics/x", "type", "103", "name", "Bob", "msg", "Hi, add me", "friendId", "bob");
        Notification request = assertPosted(5000, "Bob", "Hi, add me", MainActivity.class, 4);
        assertTrue(opens(request.contentIntent).getBooleanExtra("extra_show_friend_reqs", false));
        // Accept and Delete are the first and second actions; each sends its own intent carrying
        // the user's and the friend's ids.
        assertEquals("Accept", request.actions[0].title);
        assertEquals("Delete", request.actions[1].title);
        Intent accept = opens(request.actions[0].actionIntent);
        assertEquals("com.ixmelio.friendship.accept", accept.getAction());
        assertEquals(me, accept.getStringExtra("extra_currentid"));
        assertEquals("bob", opens(request.actions[1].actionIntent).getStringExtra("extra_friendid"));
        // Cancelling clears the first notification, so the null check below sees only what arrives
        // while signed out.
        notifications.cancelAll();

        FirebaseAuth.getInstance().signOut();
        receive("/topics/x", "type", "103", "name", "Bob", "msg", "Hi, add me", "friendId", "bob");
        // A friend request that arrives while signed out posts nothing.
        assertNull(shadowOf(notifications).getNotification(5000));
    }

    @Test
    public void newFriendOpensTheFriends() {
        receive("/topics/x", "type", "104", "name", "Bob", "friendId", "bob");
        Notification friend = assertPosted(4000, "Bob", "Bob is now your friend", MainActivity.class, 3);
        // The new-friend notification plays the app's raw isnt_it sound.
        assertEquals(PrefsHelper.getResourceUri(context, R.raw.isnt_it), friend.sound);
        assertTrue(opens(friend.contentIntent).getBooleanExtra("extra_show_friends", false));
    }

    @Test
    public void chatMessagesShareOneNotificationThatOpensTheConversation() throws Exception {
        String key = chatWithBob();
        String sender = String.valueOf(index("bob"));
        // Types 1000, 1001 and 1002 are a text, a picture and a shared profile picture; the id
        // field is the sender's member index, which the service turns into Bob's name.
        receive("/topics/x", "type", "1000", "convKey", key, "id", sender, "text", "Hi Ann");
        receive("/topics/x", "type", "1001", "convKey", key, "id", sender);
        // Chat notifications are tagged with the conversation key and share id 9357, so messages
        // of one conversation add to the same notification.
        Notification chat = posted(key, 9357);
        assertEquals(Arrays.asList("Bob: Hi Ann", "Bob: Sent a picture"), lines(chat));
        Intent intent = opens(chat.contentIntent);
        assertEquals(key, intent.getStringExtra("extra_conv_key"));
        assertEquals("Bob", intent.getStringExtra("extra_conv_title"));

        // Sending the delete intent clears the kept lines, so the next notification starts with
        // only the new one.
        chat.deleteIntent.send();
        Screens.idle();
        receive("/topics/x", "type", "1002", "convKey", key, "id", sender);
        assertEquals(Arrays.asList("Bob: Shared a profile picture"), lines(posted(key, 9357)));

        ChatActivity screen = Screens.start(intent);
        // Opening the conversation cancels its notification.
        assertNull(shadowOf(notifications).getNotification(key, 9357));
        // the open conversation is not notified
        receive("/topics/x", "type", "1000", "convKey", key, "id", sender, "text", "Still there?");
        assertNull(shadowOf(notifications).getNotification(key, 9357));
        // A message for the open conversation neither notifies nor closes the screen.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void laterChatMessagesKeepTheSendersNameAsTitleAndGetTheSendersPicture() throws Exception {
        String key = chatWithBob();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A JPEG thumbnail is stored for bob so the service has a picture to fetch.
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        FirebaseRefs.defaultThumbRef("bob").putBytes(jpeg.toByteArray());
        String sender = String.valueOf(index("bob"));
        receive("/topics/x", "type", "1000", "convKey", key, "id", sender, "text", "Hi Ann");
        receive("/topics/x", "type", "1000", "convKey", key, "id", sender, "text", "Still there?");
        // The second message still shows Bob as the ticker.
        assertEquals("Bob", String.valueOf(posted(key, 9357).tickerText));
        // The picture arrives in the background, so the loop sleeps and idles up to 200 times,
        // about four seconds, until the large icon is set.
        for (int i = 0; i < 200 && posted(key, 9357).getLargeIcon() == null; i++) {
            Thread.sleep(20);
            Screens.idle();
        }
        assertNotNull(posted(key, 9357).getLargeIcon());
        // The delete intent clears this conversation's kept lines at the end of the test.
        posted(key, 9357).deleteIntent.send();
        Screens.idle();
    }

    @Test
    public void directReplySendsTheTextAndAddsItToTheNotification() throws Exception {
        String key = chatWithBob();
        receive("/topics/x", "type", "1000", "convKey", key, "id", String.valueOf(index("bob")), "text", "Hi Ann");
        // The first action is the direct reply; its remote-input result is filled under
        // key_text_reply and broadcast as the system would after typing.
        NotificationCompat.Action reply = NotificationCompat.getAction(posted(key, 9357), 0);
        Intent answer = opens(reply.getActionIntent());
        Bundle typed = new Bundle();
        typed.putCharSequence("key_text_reply", "Hi Bob");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), answer, typed);
        context.sendBroadcast(answer);
        Screens.idle();

        Post sent = null;
        // Children come in push-key order, so the loop ends on the newest post, the reply.
        for (DataSnapshot post : Screens.read("messages/" + key).getChildren())
            sent = post.getValue(Post.class);
        assertEquals("Hi Bob", sent.getText());
        // The reply is sent with Ann's own member index as its id.
        assertEquals(index(me), sent.getId());
        // The reply is appended to the same notification after Bob's line.
        assertEquals(Arrays.asList("Bob: Hi Ann", "null: Hi Bob"), lines(posted(key, 9357)));
        posted(key, 9357).deleteIntent.send();
        Screens.idle();
    }

    @Test
    public void tokenIsRegisteredForTheSignedInUserOnly() {
        // The refresh made while signed in writes the token under tokens/<uid>; the one after
        // sign-out writes nothing, leaving one child.
        Robolectric.setupService(MyFirebaseInstanceIdService.class).onTokenRefresh();
        FirebaseAuth.getInstance().signOut();
        Robolectric.setupService(MyFirebaseInstanceIdService.class).onTokenRefresh();
        Screens.idle();
        assertEquals(1, Screens.read("tokens").getChildrenCount());
        assertEquals(true, Screens.read("tokens/" + me + "/" + FirebaseInstanceId.getInstance().getToken()).getValue());
    }
}
