/*
 * Handles the accept and delete buttons of the friend-request notification. It reads the two user
 * ids the buttons carry as extras, passes them to the matching MessageSender call, then removes
 * the notification.
 */
package com.ixmelio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.ixmelio.util.MessageSender;

public class FriendshipReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String currentUserId = intent.getStringExtra("extra_currentid");
        final String friendId = intent.getStringExtra("extra_friendid");

        // Any other action skips both calls but still reaches the cancel below.
        switch (intent.getAction()) {
            case "com.ixmelio.friendship.accept":
                MessageSender.acceptFriendship(friendId, currentUserId);
                break;
            case "com.ixmelio.friendship.delete":
                MessageSender.unfriend(currentUserId, friendId);
                break;
        }

        // dismiss notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // 5000 is the id MyFirebaseMessagingService posts friend requests under.
        notificationManager.cancel(5000);
    }
}
