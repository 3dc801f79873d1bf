/*
 * Turns incoming Firebase data messages into system notifications. onMessageReceived reads the
 * numeric "type" from the data map and hands the other fields to one notify method per type, each
 * posting under its own fixed id so a newer notification of a kind replaces the older one.
 * New-picture messages also raise static unread counters, which other code reads and lowers
 * through the static synchronized methods. Chat messages are passed to ChatNotificationManager
 * unless their conversation key equals the one set through setCurrentConvKey. Friend requests
 * carry accept and delete buttons whose broadcasts FriendshipReceiver handles.
 */
package com.ixmelio.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.provider.Settings;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.ixmelio.ChatNotificationManager;
import com.ixmelio.CompetitionsActivity;
import com.ixmelio.LeakCatcher;
import com.ixmelio.MainActivity;
import com.ixmelio.R;
import com.ixmelio.model.Competition;
import com.ixmelio.model.Post;
import com.ixmelio.data.request.FriendMessageRequest;
import com.ixmelio.data.request.FriendRequest;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.LogTags;
import com.ixmelio.util.PrefsHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.storage.StorageReference;

import java.util.HashMap;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String logTag = LogTags.tag("MyFirebaseMessagingService");

    /**
     * Per liker id, how many new pictures arrived since that entry was last cleared; unreadTotal
     * below is a separate running count raised along with each entry here.
     */
    private static Map<String, Integer> unreadCounts = new HashMap<>();
    private static int unreadTotal = 0;

    /**
     * Conversation key of the chat the user has open, or null; chat messages for this key get no
     * notification, and a null key lets every chat message through.
     */
    private static String currentConvKey;

    /**
     * Passed to showNotification as its lastFuture argument, one field per notification kind:
     * picIcon for invites, friendIcon for new friends and requestIcon for friend requests.
     */
    private FutureTarget<Bitmap> friendIcon,
                picIcon,
                requestIcon;

    private int primaryColor;

    public static synchronized void setCurrentConvKey(String convKey) {
        currentConvKey = convKey;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Read here because a Context is needed; used as the accent colour of the friend and
        // friend-request notifications.
        primaryColor = ContextCompat.getColor(this, R.color.primary_light);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMsg) {
        // With no data map there is no type to dispatch on, so the message is only logged.
        if (remoteMsg.getData() == null) {
            Log.e(logTag, "no data section found in remote message");
            return;
        }

        final Map<String, String> data = remoteMsg.getData();
        // A missing or non-numeric type throws NumberFormatException here, before any branch runs.
        final int type = Integer.valueOf(data.get("type"));

        switch (type) {
            case 104 :
                Log.d(logTag, "TYPE_NEWFRIEND");
                notifyNewFriend(data.get("friendId"), new FriendRequest(1001, data.get("name"), null));
                break;
            case 103 :
                Log.d(logTag, "TYPE_FRIEND_REQ");
                FriendMessageRequest request = new FriendMessageRequest(1002,
                        data.get("name"), null, data.get("msg"));
                request.setFriendId(data.get("friendId"));

                notifyFriendRequest(request);
                break;
            case 100 :
                Log.d(logTag, "TYPE_NEWPIC");
                // The liker id is the third piece of the sender: "/topics/abc" splits into ["",
                // "topics", "abc"], giving abc.
                final String likerId = remoteMsg.getFrom().split("/")[2]; // from: /topics/{likerId}
                notifyNewPic(likerId, data.get("name"));
                break;
            case 102 :
                Log.d(logTag, "TYPE_NEWWINW");
                // Built from string fields, so num must parse as an int and start as a long; the
                // current user's id fills the fourth argument.
                final Competition win = new Competition(
                        data.get("title"),
                        data.get("desc"),
                        Integer.valueOf(data.get("num")),
                        FirebaseRefs.currentUid(),
                        Long.valueOf(data.get("start")), 0);

                notifyNewWin(data.get("id"), win);
                break;
            case 101 :
                Log.d(logTag, "TYPE_NEWINVITE");
                notifyInvite(data.get("title"), data.get("uid"));
                break;
            case Post.TYPE_TEXT :
            case Post.TYPE_IMAGE :
            case Post.TYPE_USER_IMAGE :
            case Post.TYPE_COMP :
                Log.d(logTag, "Chat message");
                final String convKey = data.get("convKey");
                // Messages for the open conversation are dropped silently and never reach
                // ChatNotificationManager.
                if (!convKey.equals(currentConvKey))
                    ChatNotificationManager.getInstance(this)
                            .notifyNewMessage(convKey, type,
                                    Integer.valueOf(data.get("id")),
                                    data.get("text"));
                break;
            default :
                // Unknown types are only logged; no notification is posted.
                Log.e(logTag, "ok this wasn't expected, unknown message type");
        }

    }


    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    /**
     * Removes one liker's entry only; unreadTotal is not lowered here, so callers lower it
     * themselves through subtractUnread.
     */
    public static synchronized void clearUnread(String userId) {
        unreadCounts.remove(userId);
    }

    public static synchronized void subtractUnread(int amount) {
        // There is no floor at zero: subtracting more than the total leaves it negative.
        unreadTotal -= amount;
    }

    /**
     * Returns the live map, not a copy, so callers see later changes and any edits they make
     * change these counts directly.
     */
    public static Map<String, Integer> getUnreadCounts() {
        return unreadCounts;
    }

    public static int getUnreadTotal() {
        return unreadTotal;
    }

    // Notifications creators
    private void notifyNewPic(String likerId, String likerName) {
        // An absent liker starts at 1, and a liker at 2 goes to 3. The lock is the one that
        // clearUnread and subtractUnread hold.
        synchronized (MyFirebaseMessagingService.class) {
            unreadCounts.put(likerId, unreadCounts.get(likerId) != null ?
                    unreadCounts.get(likerId) + 1 : 1);
            unreadTotal++;
        }

        // When the application reports a main activity, the new total goes to its badge and no
        // notification is shown.
        LeakCatcher application = (LeakCatcher) getApplication();

        if (application.getMainActivity() != null) {
            application.getMainActivity().setBadgeCount(unreadTotal);
        }
        else { // showing notification
            String title, text;

            // Distinct likers choose the wording and total pictures the title: likers A with 2 and
            // B with 1 give size 2 and total 3, so the plural uploader text and the numbered title
            // are used.
            if (unreadCounts.size() > 1)
                text = getString(R.string.new_pic_uploaders, likerName);
            else
                text = getString(R.string.new_pic_uploader, likerName);

            if (unreadTotal != 1)
                title = getString(R.string.new_pic_title_num, unreadTotal);
            else
                title = getString(R.string.new_pic_title_one, unreadTotal);

            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.putExtra("extra_show_following", true);
            // Only a single liker can be opened directly; with several, MainActivity gets just
            // extra_show_following.
            if (unreadCounts.size() == 1) notificationIntent.putExtra("extra_userid", likerId);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses the pending intent and swaps in these
            // extras, so an older extra_userid is dropped once a second liker arrives.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setAutoCancel(true)
                    .setTicker(title)
                    .setContentText(text + " " + title)
                    .setCategory(Notification.CATEGORY_SOCIAL)
                    .setPriority(Notification.PRIORITY_LOW)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setContentIntent(contentIntent);
            // Sound plays only while one liker is counted, so later notifications covering several
            // likers arrive silently.
            if (unreadCounts.size() == 1)
                builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Fixed id 1000 makes each call replace the previous picture notification with the
            // updated counts.
            notificationManager.notify(1000, builder.build());
        }
    }

    private void notifyInvite(String invitation, String uid) {
        Intent intent = CompetitionsActivity.createIntent(this, 1003);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        // The back stack holds the parents declared for CompetitionsActivity, so Back from the
        // opened screen returns to them rather than leaving the task.
        stackBuilder.addParentStack(CompetitionsActivity.class);
        stackBuilder.addNextIntent(intent);

        // Request codes 1 and 2 keep the invite and win pending intents apart, so
        // FLAG_UPDATE_CURRENT on one does not rewrite the other.
        PendingIntent inviteIntent = stackBuilder.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(invitation)
                .setContentText(getString(R.string.new_invite_thick, invitation))
                .setAutoCancel(true)
                .setTicker(getString(R.string.new_invite_thick, invitation))
                .setContentIntent(inviteIntent)
                .setCategory(Notification.CATEGORY_SOCIAL)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

        // Called before build() so any large icon set on the builder by then is part of the posted
        // notification; invites load the picture with DiskCacheStrategy.NONE, the friend
        // notifications with SOURCE.
        showNotification(builder, FirebaseRefs.defaultFullPicRef(uid), picIcon, DiskCacheStrategy.NONE);

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(2000, builder.build());
    }

    private void notifyNewWin(String winId, Competition win) {
        Intent intent = CompetitionsActivity.createInfoIntent(this, winId, win);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addParentStack(CompetitionsActivity.class);
        stackBuilder.addNextIntent(intent);

        PendingIntent winIntent = stackBuilder.getPendingIntent(2, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(win.getDescription())
                .setAutoCancel(true)
                .setTicker(getString(R.string.new_win_thick))
                .setContentText(getString(R.string.new_win_title, win.getNumCompetitors(), win.getName()))
                .setCategory(Notification.CATEGORY_SOCIAL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentIntent(winIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Id 3000 replaces any earlier win notification rather than stacking beside it.
        notificationManager.notify(3000, builder.build());
    }

    private void notifyNewFriend(String friendId, FriendRequest request) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("extra_show_friends", true);
        // setPackage keeps the intent inside this app.
        intent.setPackage(getPackageName());
        PendingIntent friendIntent = PendingIntent.getActivity(this, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(request.getName())
                .setContentText(getString(R.string.new_friend_text, request.getName()))
                .setTicker(getString(R.string.new_friend_text, request.getName()))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setCategory(Notification.CATEGORY_SOCIAL)
                .setPriority(Notification.PRIORITY_HIGH)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setColor(primaryColor)
                .setAutoCancel(true)
                .setContentIntent(friendIntent)
                .setSound(PrefsHelper.getResourceUri(this, R.raw.isnt_it));

        showNotification(builder, FirebaseRefs.defaultFullPicRef(friendId), friendIcon, DiskCacheStrategy.SOURCE);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(4000, builder.build());
    }

    private void notifyFriendRequest(FriendMessageRequest req) {
        final String currentUserId = FirebaseRefs.currentUid();
        // Without a signed-in user there is no id to put in the button intents, so nothing is
        // posted.
        if (currentUserId == null)
            Log.e(logTag, "unauthenticated user received friendship request???");
        else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("extra_show_friend_reqs", true);
            // Distinct request codes 4, 5 and 6 keep the content and two button pending intents
            // separate.
            PendingIntent friendshipIntent = PendingIntent.getActivity(this, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent acceptIntent = new Intent("com.ixmelio.friendship.accept");
            acceptIntent.setPackage(getPackageName());
            acceptIntent.putExtra("extra_currentid", currentUserId);
            acceptIntent.putExtra("extra_friendid", req.getFriendId());
            PendingIntent bcastIntent = PendingIntent.getBroadcast(this, 5, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action acceptAction = new NotificationCompat.Action.Builder(R.drawable.ic_accept_friendship,
                    getString(R.string.action_accept_request),
                    bcastIntent).build();

            Intent deleteIntent = new Intent("com.ixmelio.friendship.delete");
            deleteIntent.setPackage(getPackageName());
            // Copies both id extras from acceptIntent, so the delete broadcast carries the same
            // pair of ids under a different action.
            deleteIntent.putExtras(acceptIntent);
            PendingIntent bcastIntent2 = PendingIntent.getBroadcast(this, 6, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action deleteAction = new NotificationCompat.Action.Builder(R.drawable.ic_delete_friendship,
                    getString(R.string.action_delete_request),
                    bcastIntent2).build();


            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(req.getName())
                    .setContentText(req.getMsg())
                    .setAutoCancel(true)
                    .setTicker(getString(R.string.new_friend_req_thick, req.getName()))
                    .setContentIntent(friendshipIntent)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setCategory(Notification.CATEGORY_SOCIAL)
                    .setSound(PrefsHelper.getResourceUri(this, R.raw.titan))
                    .setColor(primaryColor)
                    .addAction(acceptAction)
                    .addAction(deleteAction);

            showNotification(builder, FirebaseRefs.defaultFullPicRef(req.getFriendId()), requestIcon, DiskCacheStrategy.SOURCE);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Id 5000 is the one FriendshipReceiver cancels after either button is handled.
            notificationManager.notify(5000, builder.build());
        }
    }

    private void showNotification(NotificationCompat.Builder notBuilder,
                                     StorageReference picRef,
                                     FutureTarget<Bitmap> lastFuture,
                                     DiskCacheStrategy cacheStrategy) {
        // Only forwards to PrefsHelper.loadLargeIcon; the caller still builds and posts the
        // notification itself.
        PrefsHelper.loadLargeIcon(this, notBuilder, picRef, lastFuture, cacheStrategy);
    }
}
