/*
 * Builds Firebase Realtime Database references and queries, Firebase Storage references, and
 * matching relative path strings for the app's data tree. Each method is static and stateless, and
 * resolves against the default FirebaseDatabase or FirebaseStorage instance at call time. The *Ref
 * methods return nodes that are read or written directly. The *Path strings are used as keys in
 * multi-location updateChildren maps, as MessageSender does, and most end with a slash so a child
 * key can be appended. A Path method and the Ref method for the same node must name the same
 * segments, or writes by path and reads by reference will land on different nodes.
 */
package com.ixmelio.util;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

public class FirebaseRefs {
    // STORAGE
    public static StorageReference userStorageRef(String uid) {
        // The user's uid is the top-level Storage folder, with full-size pictures under "full" and
        // thumbnails under "thumb".
        return FirebaseStorage.getInstance().getReference().child(uid);
    }
    public static StorageReference defaultFullPicRef(String uid) {
        return userStorageRef(uid).child("full/default.jpg");
    }
    public static StorageReference defaultThumbRef(String uid) {
        return userStorageRef(uid).child("thumb/default.jpg");
    }

    /**
     * File names are the timestamp plus ".jpg": uid "u1" and timestamp 1500 give u1/full/1500.jpg,
     * so two pictures with the same timestamp map to the same object.
     */
    public static StorageReference fullPicRef(String uid, long timestamp) {
        return userStorageRef(uid).child("full").child(timestamp + ".jpg");
    }
    public static StorageReference thumbPicRef(String uid, long timestamp) {
        return userStorageRef(uid).child("thumb").child(timestamp + ".jpg");
    }

    public static DatabaseReference rootRef() {
        return FirebaseDatabase.getInstance().getReference();
    }

    public static DatabaseReference usersRef() {
        return rootRef().child("users");
    }
    /**
     * The trailing slash lets callers append a key directly, as in "users/" + uid.
     */
    public static String usersPath() {
        return "users/";
    }

    /**
     * followingList is a separate node from following below; MessageSender.follow writes true here
     * and the User object under following.
     */
    public static DatabaseReference followingListRef(String uid) {
        return rootRef().child("followingList").child(uid);
    }
    public static String followingListPath(String uid) {
        return "followingList/" + uid + "/";
    }

    public static DatabaseReference userStatsRootRef() {
        return rootRef().child("userStats");
    }
    public static DatabaseReference userStatsRef(String uid) {
        return userStatsRootRef().child(uid);
    }
    public static String userStatsPath(String uid) {
        // This is the same userStats/<uid>/ node that userStatsRef reaches through child calls.
        return "userStats" + "/" + uid + "/";
    }

    public static DatabaseReference followingRef(String uid) {
        return rootRef().child("following").child(uid);
    }
    public static String followingPath(String uid) {
        return "following/" + uid + "/";
    }
    /**
     * followers has only a path form; MessageSender.follow writes true at
     * followers/<otherUid>/<myUid>.
     */
    public static String followersPath(String uid) {
        return "followers/" + uid + "/";
    }

    public static DatabaseReference picturesRef(String uid) {
        return rootRef().child("pictures").child(uid);
    }

    public static DatabaseReference pictureRef(String uid, String picKey) {
        return picturesRef(uid).child(picKey);
    }

    public static String picturesPath() {
        return "pictures/";
    }

    /**
     * Returns null when no user is signed in, so MessageSender methods that build paths from this
     * value need a signed-in user.
     */
    public static String currentUid() {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null)
            return currentUser.getUid();
        return null;
    }

    /**
     * Unlike the database paths, this starts with a slash and has no trailing one; MessageSender
     * passes it to FirebaseMessaging as the topic for a user id.
     */
    public static String topicPath(String uid) {
        return "/topics/" + uid;
    }

    /**
     * A slash inside the child() argument addresses the nested node directly, so this is the same
     * node as rootRef().child("challengers").child(picId).
     */
    public static DatabaseReference challengersRef(String picId) {
        return rootRef().child("challengers/" + picId);
    }

    public static String challengersPath(String picId) {
        return "challengers/" + picId + "/";
    }

    public static DatabaseReference competitionsRef() {
        return rootRef().child("competitions");
    }

    public static String competitionsPath() {
        return "competitions/";
    }

    public static DatabaseReference userCompetitionsRef(String userId) {
        return rootRef().child("userCompetitions/" + userId);
    }

    public static String userCompetitionsPath(String userId) {
        return "userCompetitions/" + userId + "/";
    }

    public static DatabaseReference userInvitesRef(String userId) {
        return rootRef().child("userInvites/" + userId);
    }

    public static String userInvitesPath(String userId) {
        return "userInvites/" + userId + "/";
    }

    public static DatabaseReference tokensRef(String userId) {
        return rootRef().child("tokens/" + userId);
    }

    // CHAT
    public static DatabaseReference userChatsRef(String uid) {
        return rootRef().child("userChats/" + uid);
    }
    /**
     * Finds the user's chat entry whose otherId child equals otherId, with at most one result;
     * acceptFriendship reads that child's key as an existing conversation key.
     */
    public static Query otherIdQuery(String uid, String otherId) {
        return userChatsRef(uid)
                .orderByChild("otherId")
                .equalTo(otherId)
                .limitToFirst(1);
    }
    public static DatabaseReference userChatRef(String uid, String conversationKey) {
        return userChatsRef(uid).child(conversationKey);
    }
    public static String userChatPath(String userId, String chatKey) {
        return "userChats/" + userId + "/" + chatKey + "/";
    }

    public static DatabaseReference conversationInfoRootRef() {
        return rootRef().child("conversationInfo");
    }
    /**
     * conversations/<key> holds per-member notification settings keyed by user id
     * (createConversation writes them), and conversationPath addresses one member's entry.
     */
    public static DatabaseReference conversationsRef(String conversationKey) {
        return rootRef().child("conversations" + "/" + conversationKey);
    }
    public static String conversationPath(String conversationKey, String userId) {
        return "conversations" + "/" + conversationKey + "/" + userId + "/";
    }
    public static DatabaseReference conversationInfoRef(String conversationKey) {
        return conversationInfoRootRef().child(conversationKey);
    }
    public static String conversationInfoPath(String conversationKey) {
        return "conversationInfo" + "/" + conversationKey + "/";
    }
    public static DatabaseReference presenceRef(String conversationKey) {
        return rootRef().child("presence" + "/" + conversationKey);
    }
    /**
     * Chat posts live under messages/<conversationKey>; sendMessage pushes new ones here or writes
     * them under a given key.
     */
    public static DatabaseReference messagesRef(String conversationKey) {
        return rootRef().child("messages" + "/" + conversationKey);
    }

    // CHATTER
    public static DatabaseReference chatterRef(String userId, String conversationKey) {
        return rootRef().child("chatterP/" + userId + "/" + conversationKey);
    }

    // STORAGE
    public static StorageReference conversationStorageRef(String conversationKey) {
        // getReference(String) resolves from the bucket root, so conversation files sit under
        // conversations/<key>/, and the group avatar always has the single fixed name gavatar.jpg.
        return FirebaseStorage.getInstance().getReference("conversations/" + conversationKey);
    }

    public static StorageReference gavatarRef(String conversationKey) {
        return conversationStorageRef(conversationKey).child("gavatar" + ".jpg");
    }

    public static StorageReference conversationFileRef(String conversationKey, String uniqueFilename) {
        return conversationStorageRef(conversationKey).child(uniqueFilename + ".jpg");
    }

    public static StorageReference sharedPicRef(String userId, long timestamp) {
        return FirebaseStorage.getInstance().getReference("shared" + "/" + userId + "/" + String.valueOf(timestamp) + ".jpg");
    }

    // FRIENDS
    public static Query friendsQuery(String userId) {
        // The type child holds the friendship state: acceptFriendship sets 1001 on both sides for
        // accepted friends, and friendRequestsQuery filters the same node on 1002. equalTo is
        // given a double so it matches a numeric stored value.
        return rootRef().child("friends/" + userId)
                .orderByChild("type")
                .equalTo(1001.0);
    }

    public static Query friendRequestsQuery(String userId) {
        return rootRef().child("friends/" + userId)
                .orderByChild("type")
                .equalTo(1002.0);
    }

    public static DatabaseReference friendRef(String userId, String friendId) {
        return rootRef().child("friends" + "/" + userId + "/" + friendId);
    }
    public static String friendPath(String userId, String friendId) {
        return "friends" + "/" + userId + "/" + friendId + "/";
    }

    public static DatabaseReference syncFriendsRef(String phoneNumber) {
        // This node is keyed by phone number, not by user id.
        return rootRef().child("syncFriends" + "/" + phoneNumber);
    }

    // TRACKS
    public static DatabaseReference tracksRef(String userId) {
        return rootRef().child("tracks/" + userId);
    }
    /**
     * Unlike most *Path methods this has no trailing slash, so callers add "/" before any child.
     */
    public static String trackPath(String userId, String trackId) {
        return "tracks/" + userId + "/" + trackId;
    }
    public static StorageReference trackFileRef(String userId, String uniqueFilename) {
        // Track files go into the user's own Storage folder, next to its full and thumb pictures.
        return FirebaseStorage.getInstance().getReference(userId + "/tracks/" + uniqueFilename);
    }

    // ACTIVITY
    public static Query picCommentsQuery(String picId, String highestKey) {
        // A DatabaseReference is a Query, so this returns the node itself with no ordering or
        // limit.
        return rootRef().child("picComments/" + picId + "/" + highestKey + "/");
    }
    public static Query compCommentsQuery(String competitionId) {
        return rootRef().child("compComments/" + competitionId + "/");
    }
}
