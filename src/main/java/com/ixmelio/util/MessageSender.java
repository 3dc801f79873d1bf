/*
 * Performs social and chat writes to Firebase: following, accepting or removing friendships,
 * sending chat messages, and creating private conversations. Most operations gather path-to-value
 * entries from FirebaseRefs into one updateChildren map so that nodes on both users' sides change
 * in a single multi-path update. Transactions are used only for counters. follow keeps caller
 * callbacks in a static map that its two completion handlers look up and clear. follow and
 * sendMessage take the acting user from FirebaseRefs.currentUid.
 */
package com.ixmelio.util;

import android.util.Log;

import com.ixmelio.model.Comment;
import com.ixmelio.model.Post;
import com.ixmelio.model.User;
import com.ixmelio.data.conversation.Conversation;
import com.ixmelio.data.conversation.NotificationSettings;
import com.ixmelio.data.conversation.PrivateConversation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class MessageSender {
    private static final String TAG = LogTags.tag("SocialActions");
    /**
     * Keyed by the other user's id, so a second follow call for the same user before the first
     * completes replaces the earlier callback.
     */
    private static Map<String, SocialCallback> pendingCallbacks = new HashMap<>();

    /**
     * One call writes the follow edges and separately adjusts the followed user's follower count.
     * The registered callback receives whichever of the two completions arrives first, because
     * each handler removes it after calling it.
     */
    public static void follow(final String otherUid, final User user, final boolean follow, SocialCallback callback) {
        if (callback != null)
            pendingCallbacks.put(otherUid, callback);

        final String myUid = FirebaseRefs.currentUid();
        Map<String, Object> updates = new HashMap<>();
        String followingListPath = FirebaseRefs.followingPath(myUid) + otherUid;
        String followPath = FirebaseRefs.followingListPath(myUid) + otherUid;

        // Following stores the User object under following/<me>/<other> and true under
        // followingList/<me>/<other>. Unfollowing puts null at both, which updateChildren treats
        // as deletion.
        if (follow) {
            updates.put(followingListPath, user);
            updates.put(followPath, true);
        }
        else {
            updates.put(followingListPath, null);
            updates.put(followPath, null);
        }
        // for otherUser
        String otherPath = FirebaseRefs.followersPath(otherUid) + myUid;
        if (follow)
            updates.put(otherPath, true);
        else
            updates.put(otherPath, null);

        FirebaseRefs.rootRef().updateChildren(updates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                SocialCallback callback = pendingCallbacks.get(otherUid);
                if (callback != null) {
                    callback.onComplete(error, ref);
                    pendingCallbacks.remove(otherUid);
                }
                if (error != null) {
                    Log.e(TAG, "followCandidate.onComplete: " + error.getMessage());
                } else {
                    // The topic subscription changes only after the update succeeds, joining or
                    // leaving the topic built from otherUid.
                    if (follow)
                        FirebaseMessaging.getInstance().subscribeToTopic(FirebaseRefs.topicPath(otherUid));
                    else
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(FirebaseRefs.topicPath(otherUid));
                }
            }
        });

        // stats
        FirebaseRefs.userStatsRef(otherUid).child("numFollowers").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Long numFollowers = mutableData.getValue(Long.class);
                // Returning success on null lets Firebase rerun the handler with the server value
                // when the first run sees an empty local cache. A counter that is truly absent
                // stays absent rather than starting at 1.
                if (numFollowers == null) {
                    return Transaction.success(mutableData);
                }
                if (follow) {
                    numFollowers++;
                } else {
                    // Unfollowing at zero aborts so the count never goes negative: 0 aborts, while
                    // 3 becomes 2.
                    if (numFollowers <= 0L) {
                        return Transaction.abort();
                    }
                    numFollowers--;
                }
                // Set value and report transaction success
                mutableData.setValue(numFollowers);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
                SocialCallback callback = pendingCallbacks.get(otherUid);
                if (callback != null) {
                    callback.onTransactionComplete(databaseError, committed, currentData);
                    pendingCallbacks.remove(otherUid);
                }
                if(databaseError != null) {
                    Log.e(TAG, "followCandidate.onTransactionComplete: " + databaseError.getMessage());
                }
            }
        });
    }
	/**
	 * Removes a registered callback so neither pending follow completion will call it.
	 */
	public static void removeCallback(String id) {
        pendingCallbacks.remove(id);
    }

    /**
     * onComplete reports the multi-path write and onTransactionComplete the follower-count
     * transaction; at most one of them runs for each registration.
     */
    public interface SocialCallback {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
        void onTransactionComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot);
    }

    /**
     * Reads any existing chat with the friend first, then writes both friend nodes in the
     * listener, so the lookup and the update are separate steps.
     */
    public static void acceptFriendship(String friendId, String currentUserId) {
        Query query = FirebaseRefs.otherIdQuery(currentUserId, friendId);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String oldConvKey = null;
                if (snapshot.exists()) {
                    Iterator<DataSnapshot> children = snapshot.getChildren().iterator();
                    // otherIdQuery limits the result to one child, whose key is the conversation
                    // key.
                    if (children.hasNext())
                        oldConvKey = children.next().getKey();
                }
                String acceptorPath = "friends/" + currentUserId + "/" + friendId;
                String senderPath = "friends/" + friendId + "/" + currentUserId;
                // For acceptance we update the type on both sides,
                // remove the message on acceptors side
                // and, if a conversation already exists, store its key on both sides.
                Map<String, Object> updates = new HashMap<>(3);
                // 1001 marks accepted friends on both sides, the value friendsQuery
                // filters on.
                updates.put(senderPath + "/type", 1001);
                updates.put(acceptorPath + "/type", 1001);
                // Remove the request on acceptors side
                updates.put(acceptorPath + "/msg", null);
                // convKey is written only when a chat already exists; createConversation is the
                // other writer of this field.
                if(oldConvKey != null) {
                    Log.d(TAG, oldConvKey + " is their old conversation");
                    updates.put(acceptorPath + "/convKey", oldConvKey);
                    updates.put(senderPath + "/convKey", oldConvKey);
                }
                FirebaseRefs.rootRef().updateChildren(updates, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        if(databaseError != null)
                            Log.e(TAG, "unable to accept friendship: " + databaseError.getMessage());
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "acceptFriendShip get convkey: " + databaseError.getMessage());
            }
        });
    }

    /**
     * Null values delete both directional friend nodes in one update, whatever their type.
     */
    public static void unfriend(String currentUserId, String friendId) {
        String senderPath = "friends/" + friendId + "/" + currentUserId;
        String acceptorPath = "friends/" + currentUserId + "/" + friendId;
        Map<String, Object> updates = new HashMap<>(2);
        updates.put(senderPath, null);
        updates.put(acceptorPath, null);
        FirebaseRefs.rootRef().updateChildren(updates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if(databaseError != null)
                    Log.e(TAG, "unable to unfriend or cancel request: " + databaseError.getMessage());
            }
        });
    }

    /**
     * The listener tracks only the message write. The lastmsg update and the unread transactions
     * below are started separately and are not awaited.
     */
    public static synchronized void sendMessage(int type, final String conversationKey, String data, String extra, String reportedPostKey, List<Conversation.Member> members, boolean looking, OnCompleteListener<Void> listener) {
        final String senderId = FirebaseRefs.currentUid();
        // The sender must be in members: indexOf returns -1 otherwise, and members.get(-1) throws.
        int memberIdx = indexOf(members, senderId);
        Conversation.Member me = members.get(memberIdx);
        // The post records its sender as an index into members; for example, 1 means the second
        // member.
        Post post = new Post(type, data, ServerValue.TIMESTAMP, memberIdx, extra);

        // Only text messages carry their text into the lastmsg preview; every other type stores a
        // null caption.
        String avatarCaption = (type == Post.TYPE_TEXT) ? data : null;
        Comment comment = new Comment(avatarCaption, ServerValue.TIMESTAMP, Comment.buildAvatar(senderId));
        DatabaseReference messagesRef = FirebaseRefs.messagesRef(conversationKey);

        // Text, user-image and comp posts get a new push key, while TYPE_IMAGE is written at
        // reportedPostKey, which must then be non-null. Any other type writes no message but still
        // updates lastmsg and the counters.
        switch (type) {
            case Post.TYPE_TEXT:
            case Post.TYPE_USER_IMAGE:
            case Post.TYPE_COMP:
                messagesRef.push()
                        .setValue(post)
                        .addOnCompleteListener(listener);
                break;
            case Post.TYPE_IMAGE:
                messagesRef.child(reportedPostKey)
                        .setValue(post)
                        .addOnCompleteListener(listener);
                break;
            default:
                break;
        }

        // User chats relationship
        Map<String, Object> updates = new HashMap<>(members.size() * 2);
        // Every member, sender included, gets the same lastmsg under
        // userChats/<uid>/<conversationKey>.
        for (Conversation.Member member : members) {
            updates.put(FirebaseRefs.userChatPath(member.getUid(), conversationKey) + "lastmsg", comment);
            // only the other members get the unread counter
            if (!member.getUid().equals(senderId)) {
                // in a group the unread counter is always incremented
                if (members.size() > 2 || !looking) {
                    Log.d(TAG, "group conversation or other not looking, increment unread counter");
                    // The false argument tells Firebase not to fire local events for intermediate
                    // transaction states.
                    FirebaseRefs.userChatRef(member.getUid(), conversationKey).child("unread")
                            .runTransaction(new Transaction.Handler() {
                                @Override
                                public Transaction.Result doTransaction(MutableData mutableData) {
                                    Integer unreadCounter = mutableData.getValue(Integer.class);
                                    Transaction.Result result;
                                    // A null counter commits unchanged, which lets Firebase rerun
                                    // with the server value if the local cache was empty; an
                                    // absent counter stays absent.
                                    if (unreadCounter == null) {
                                        result = Transaction.success(mutableData);
                                    } else {
                                        // A run again after a conflict counts on the new value.
                                        unreadCounter++;
                                        mutableData.setValue(unreadCounter);
                                        result = Transaction.success(mutableData);
                                    }
                                    return result;
                                }

                                @Override
                                public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                                    if (databaseError != null)
                                        Log.e(TAG, "increment unread count failed " + databaseError.getMessage());
                                }
                            }, false);
                }
            }
        }
        // All lastmsg entries change together in one multi-path update.
        FirebaseRefs.rootRef().updateChildren(updates);
    }

    /**
     * Linear scan by uid that returns the first match or -1; a uid at the third of three positions
     * gives 2.
     */
    private static int indexOf(List<Conversation.Member> members, String uid) {
        int memberIdx = 0;
        while (memberIdx < members.size() && !members.get(memberIdx).getUid().equals(uid))
            memberIdx++;
        if (memberIdx == members.size())
            return -1;
        return memberIdx;
    }

    /**
     * The timestamp string becomes the conversation key. conversations/<key> is set on its own
     * before the multi-path update, and only the update's Task is returned, so waiting on the
     * result does not wait for the notification-settings write.
     */
    public static Task<Void> createConversation(User myUser, String myId, User otherUser, String otherId, String timestamp) {
        // creates the conversation node
        Map<String, NotificationSettings> notifications = new HashMap<>(2);
        notifications.put(otherId, new NotificationSettings(false, true));
        notifications.put(myId, new NotificationSettings(false, true));
        Map<String, Conversation.Member> members = new HashMap<>(2);
        // The members map, keyed by user id with a null first field and the display name, is
        // stored at conversationInfo/<key>/members.
        members.put(otherId, new Conversation.Member(null, otherUser.getDisplayName()));
        members.put(myId, new Conversation.Member(null, myUser.getDisplayName()));
        FirebaseRefs.conversationsRef(timestamp).setValue(notifications);

        // creates a new private chat item for both
        Map<String, Object> updates = new HashMap<>();
        updates.put(FirebaseRefs.conversationInfoPath(timestamp) + "members", members);
        PrivateConversation myPrivChat =
                new PrivateConversation(myUser.getDisplayName(), null, 0, false, myId);
        PrivateConversation otherPrivChat =
                new PrivateConversation(otherUser.getDisplayName(), null, 0, false, otherId);
        // Each user's chat entry describes the other person: the other user's list gets my name
        // and id, and mine gets theirs.
        updates.put(FirebaseRefs.userChatPath(otherId, timestamp), myPrivChat);
        updates.put(FirebaseRefs.userChatPath(myId, timestamp), otherPrivChat);

        // convKey on both friend nodes links the friendship to this conversation; acceptFriendship
        // fills the same field for an existing chat.
        updates.put(FirebaseRefs.friendPath(otherId, myId) + "convKey", timestamp);
        updates.put(FirebaseRefs.friendPath(myId, otherId) + "convKey", timestamp);

        return FirebaseRefs.rootRef().updateChildren(updates);
    }
}
