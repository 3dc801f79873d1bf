/*
 * Keeps one growing chat history per conversation key in static maps and posts it as a
 * high-priority message notification, tagged with that key under the fixed id 9357, so each new
 * message replaces the conversation's earlier notification. A single instance, built through
 * getInstance, registers itself for delete and direct-reply broadcasts and for preference changes.
 * notifyNewMessage loads the conversation, appends the message and calls showNotification, which
 * attaches content, delete and reply intents and a large icon loaded in the background. A delete
 * broadcast drops that conversation's state, and when no histories remain the instance unregisters
 * itself and clears the singleton. A direct reply is sent first and then appended and re-posted.
 */
package com.ixmelio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.Action;
import android.support.v4.app.NotificationCompat.MessagingStyle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.ixmelio.data.conversation.Conversation;
import com.ixmelio.model.Post;
import com.ixmelio.util.ConvInfoCache;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.LogTags;
import com.ixmelio.util.MessageSender;
import com.ixmelio.util.PrefsHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Builds chat message notifications and handles their delete and direct-reply broadcasts.
 */
public final class ChatNotificationManager extends BroadcastReceiver implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = LogTags.tag("ChatNotificationManager");
    /**
     * Keyed by conversation key; each style collects every message shown so far in that
     * conversation's notification and is created on the conversation's first message.
     */
    private static Map<String, MessagingStyle> messagingStyles = new HashMap<>();
    /**
     * Glide loads of each conversation's large icon; the first notification starts the load, and
     * later notifications wait on the same request in a background task.
     */
    private static Map<String, FutureTarget> largeIconRequests = new HashMap<>();
    /**
     * Keys in first-notified order, used only to offset PendingIntent request codes so each
     * conversation gets its own intents; keys are appended but not removed here, and indexOf
     * returns the first occurrence, so a re-added key keeps its earlier index.
     */
    private static List<String> activeConvKeys = new ArrayList<>();
    private static ChatNotificationManager instance;
    private final Uri outgoingSoundUri;
    private final Uri incomingSoundUri;
    private final int accentColor;
    private final NotificationManagerCompat notificationManager;
    private Context context;
    /**
     * Inverse of the pref_silent_chat preference, kept current by onSharedPreferenceChanged.
     */
    private boolean soundEnabled;
    private ConvInfoCache conversationStore;

    /**
     * A new instance starts with cleared static maps, so state from a torn-down instance is not
     * carried over.
     */
    public static synchronized ChatNotificationManager getInstance(@NonNull Context context) {
        if (instance == null) {
            messagingStyles.clear();
            largeIconRequests.clear();
            activeConvKeys.clear();
            instance = new ChatNotificationManager(context);
        }
        return instance;
    }

    private ChatNotificationManager(Context context) {
        Log.d(TAG, "creating new instance");
        // The application context is kept so the receiver registration outlives the component that
        // called getInstance.
        this.context = context.getApplicationContext();
        conversationStore = ConvInfoCache.getInstance(context);
        outgoingSoundUri = PrefsHelper.getResourceUri(context, R.raw.outgoing_chat);
        incomingSoundUri = PrefsHelper.getResourceUri(context, R.raw.incoming_chat);
        accentColor = ContextCompat.getColor(context, R.color.primary_light);
        notificationManager = NotificationManagerCompat.from(context);
        // Delete broadcasts are always received; direct-reply broadcasts only on N and later,
        // where the reply action sends a broadcast instead of opening ChatActivity.
        IntentFilter intentFilter = new IntentFilter("com.ixmelio.notify_delete");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            intentFilter.addAction("com.ixmelio.direct_reply");
        this.context.registerReceiver(this, intentFilter);
        // The new instance has no histories, so notifications still showing from earlier are
        // cancelled rather than left without their message history.
        notificationManager.cancelAll();
        SharedPreferences prefs = PrefsHelper.getPrefs(this.context);
        // A missing preference reads as false, so sound is enabled by default.
        soundEnabled = !prefs.getBoolean("pref_silent_chat", false);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Loads the conversation, adds the message to its styling and shows the notification.
     */
    public synchronized void notifyNewMessage(final String convKey,
                                              final int messageType,
                                              final int senderIndex,
                                              final String data) {
        // The lookup calls back asynchronously, so the notification appears only once the
        // conversation has loaded.
        conversationStore.fetchConversation(convKey, new ConvInfoCache.Callback() {
            @Override
            public void onLoaded(Conversation convInfo) {
                // Without conversation data the message is dropped and no notification is shown.
                if (convInfo == null) {
                    Log.e(TAG, "unable to get ConversationInfo instance for " + convKey);
                    return;
                }
                String messageText = getMessageText(messageType, data);
                MessagingStyle msgStyling = messagingStyles.get(convKey);
                String convTitle = convInfo.getTitle();
                // First message of this conversation: the history is created with the user's
                // display name and the key is registered, which fixes its request-code index.
                if (msgStyling == null) {
                    msgStyling = new MessagingStyle(context.getString(R.string.messaging_style_me));
                    if (convTitle != null) msgStyling.setConversationTitle(convTitle);
                    messagingStyles.put(convKey, msgStyling);
                    activeConvKeys.add(convKey);
                }
                // Conversations without a title use the sender's name as the notification title.
                if (convTitle == null) convTitle = convInfo.getMember(senderIndex).getName();
                msgStyling.addMessage(messageText, System.currentTimeMillis(),
                        convInfo.getMember(senderIndex).getName());
                // A null context makes showNotification post through the compat manager held in
                // this instance.
                showNotification(null, convKey, senderIndex, messageText, convTitle, convInfo, false);
            }
        });
    }

    /**
     * Text posts show their own data; image, user image and comp posts show a fixed string, and
     * any other type shows an empty string.
     */
    private String getMessageText(int type, String data) {
        String text;
        switch (type) {
            case Post.TYPE_TEXT:
                text = data;
                break;
            case Post.TYPE_IMAGE:
                text = context.getString(R.string.image_msg);
                break;
            case Post.TYPE_USER_IMAGE:
                text = context.getString(R.string.user_image_msg);
                break;
            case Post.TYPE_COMP:
                text = context.getString(R.string.comp_msg);
                break;
            default:
                text = "";
        }
        return text;
    }

    /**
     * The context argument is non-null only for direct replies, which pass null text and title and
     * asReply true.
     */
    private synchronized void showNotification(Context context,
                                               final String convKey,
                                               final int senderIndex,
                                               final CharSequence text,
                                               final String contentTitle,
                                               Conversation convInfo,
                                               final boolean asReply) {
        Conversation.Member sender = convInfo.getMember(senderIndex);
        String convTitle = convInfo.getTitle() != null ? convInfo.getTitle() : sender.getName();
        // this intent is used to start the conversation upon selecting the 'main' notification area
        PendingIntent contentIntent = createContentIntent(convKey, convTitle, false);
        // Request code is index plus 20, e.g. the conversation at index 2 gets 22;
        // FLAG_UPDATE_CURRENT swaps in the current key extra.
        Intent deleteData = new Intent("com.ixmelio.notify_delete");
        deleteData.putExtra("extra_convkey", convKey);
        deleteData.setPackage(this.context.getPackageName());
        PendingIntent deleteIntent = PendingIntent.getBroadcast(this.context, activeConvKeys.indexOf(convKey) + 20,
                deleteData, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(contentTitle)
                .setContentText(text)
                .setTicker(contentTitle)
                .setStyle(messagingStyles.get(convKey))
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setColor(accentColor)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setDeleteIntent(deleteIntent);
        // Replies play the outgoing sound and received messages the incoming one; in silent mode
        // only the default vibration is used.
        if (soundEnabled)
            builder.setSound(asReply ? outgoingSoundUri : incomingSoundUri,
                    AudioManager.STREAM_NOTIFICATION);
        else builder.setDefaults(Notification.DEFAULT_VIBRATE);
        // supply bitmap large icon
        if (largeIconRequests.containsKey(convKey)) {
            // A load already exists for this conversation; get() blocks, so it is waited on off
            // the main thread and the notification is re-posted once the bitmap arrives.
            final FutureTarget largeIconRequest = largeIconRequests.get(convKey);
            new AsyncTask<Object, Void, Void>() {
                @Override
                protected Void doInBackground(Object... params) {
                    // The outer builder is passed in as the task parameter; it is the same object
                    // the re-post in onPostExecute builds from.
                    NotificationCompat.Builder builder = (NotificationCompat.Builder) params[0];
                    try {
                        builder.setLargeIcon((Bitmap) largeIconRequest.get());
                    } catch (InterruptedException | ExecutionException e) {
                        Log.e(TAG, String.valueOf(e.getMessage()));
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // the notification was shown before the icon came: shown again, silently,
                    // unless the conversation was dismissed meanwhile
                    if (largeIconRequests.get(convKey) == largeIconRequest)
                        notificationManager.notify(convKey, 9357, builder.setOnlyAlertOnce(true).build());
                }
            }.execute(builder);
        } else {
            // Titled conversations show the conversation avatar, untitled ones the sender's
            // thumbnail.
            StorageReference ref = convInfo.getTitle() != null ?
                    FirebaseRefs.gavatarRef(convKey) : FirebaseRefs.defaultThumbRef(sender.getUid());
            // The request is stored so later notifications for this conversation reuse it instead
            // of loading again.
            largeIconRequests.put(convKey, PrefsHelper.loadLargeIcon(this.context, builder, ref, null, DiskCacheStrategy.SOURCE));
        }
        PendingIntent replyIntent;
        // Before N, tapping reply opens ChatActivity with the keyboard shown, using the reply
        // request-code range.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            replyIntent = createContentIntent(convKey, convTitle, true);
        else {
            Intent replyData = new Intent("com.ixmelio.direct_reply");
            // disable implicit broadcast
            replyData.setPackage(this.context.getPackageName());
            replyData.putExtra("extra_convkey", convKey);
            replyData.putExtra("extra_reply_convinfo", convInfo);
            replyData.putExtra("extra_reply_senderidx", senderIndex);
            // Request code is index plus 2000; FLAG_UPDATE_CURRENT replaces the extras so the
            // conversation and sender index match the latest message.
            replyIntent = PendingIntent.getBroadcast(this.context, activeConvKeys.indexOf(convKey) + 2000,
                    replyData, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // The result key must match the one read from the reply bundle in onReceive.
        RemoteInput directRemoteInput = new RemoteInput.Builder("key_text_reply")
                .setLabel(this.context.getString(R.string.messenger_input_hint))
                .build();
        builder.addAction(new Action.Builder(R.drawable.ic_reply, this.context.getString(R.string.action_reply), replyIntent)
                .addRemoteInput(directRemoteInput).build());
        // Either path posts under the same tag and id, replacing the conversation's current
        // notification.
        if (context != null) {
            // called from the direct reply receiver
            ((NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                    .notify(convKey, 9357, builder.build());
        } else {
            // called for a newly received message
            notificationManager.notify(convKey, 9357, builder.build());
        }
    }

    /**
     * @param convTitle the conversation title passed to ChatActivity
     * @param replyMode true to have ChatActivity display the keyboard
     * @return a PendingIntent that opens the conversation in ChatActivity
     */
    private PendingIntent createContentIntent(String convKey, String convTitle, boolean replyMode) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("extra_conv_key", convKey);
        intent.putExtra("extra_conv_title", convTitle);
        intent.putExtra("extra_display_keyboard", replyMode);
        intent.setPackage(context.getPackageName());
        // The parent stack of ChatActivity is added so back navigation from a notification-opened
        // chat leads to its parent activity.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(ChatActivity.class);
        stackBuilder.addNextIntent(intent);
        // reply and content intents differ by their request codes to submit separate extras bundles
        return stackBuilder.getPendingIntent(replyMode ? 1000 + activeConvKeys.indexOf(convKey) : 3000 + activeConvKeys.indexOf(convKey),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Runs when a notification is swiped away; cancels the icon load so a pending re-post is
     * skipped, and tears the instance down once no conversation histories remain.
     */
    public synchronized void removeConversation(String convKey) {
        messagingStyles.remove(convKey);
        if (largeIconRequests.containsKey(convKey)) {
            Glide.clear(largeIconRequests.get(convKey));
            largeIconRequests.remove(convKey);
        }
        // destroy all data when the last conversation notification has been dismissed
        if (messagingStyles.isEmpty()) {
            // After teardown the next getInstance call builds a fresh instance that registers
            // again.
            context.unregisterReceiver(this);
            PrefsHelper.getPrefs(context).unregisterOnSharedPreferenceChangeListener(this);
            context = null;
            instance = null;
        }
    }

    /**
     * Drops one conversation's history and icon load and cancels its notification, without needing
     * an instance or unregistering anything.
     */
    public static void dismissNotification(Context context, String convKey) {
        messagingStyles.remove(convKey);
        if (largeIconRequests.containsKey(convKey)) {
            Glide.clear(largeIconRequests.get(convKey));
            largeIconRequests.remove(convKey);
        }
        NotificationManagerCompat.from(context).cancel(convKey, 9357);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any preference key may arrive here; only the silent-chat key changes the sound setting.
        if (key.equals("pref_silent_chat"))
            soundEnabled = !sharedPreferences.getBoolean("pref_silent_chat", false);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        switch (intent.getAction()) {
            case "com.ixmelio.notify_delete":
                removeConversation(intent.getStringExtra("extra_convkey"));
                break;
            case "com.ixmelio.direct_reply":
                // With no RemoteInput results in the intent nothing is sent.
                Bundle replyBundle = RemoteInput.getResultsFromIntent(intent);
                if (replyBundle != null) {
                    final CharSequence reply = replyBundle.getCharSequence("key_text_reply");
                    final String convKey = intent.getStringExtra("extra_convkey");
                    final Conversation convInfo = (Conversation) intent.getSerializableExtra("extra_reply_convinfo");
                    final int senderIndex = intent.getIntExtra("extra_reply_senderidx", 0);
                    // The reply is sent as a text post to the conversation's members; only after
                    // it succeeds is it appended, with a null sender so MessagingStyle shows it as
                    // the user's own, and re-posted with the outgoing sound.
                    MessageSender.sendMessage(Post.TYPE_TEXT, convKey, reply.toString(),
                            null, null, convInfo.getMembers(), false, new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        MessagingStyle msgStyling = messagingStyles.get(convKey);
                                        // If the conversation was dismissed while sending, its
                                        // history is gone and no notification is re-posted.
                                        if (msgStyling != null) {
                                            msgStyling.addMessage(reply, System.currentTimeMillis(), (CharSequence) null);
                                            showNotification(context, convKey, senderIndex, null, null, convInfo, true);
                                        }
                                    }
                                }
                            });
                }
                break;
        }
    }
}
