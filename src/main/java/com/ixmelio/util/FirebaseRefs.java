package com.ixmelio.util;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

/**
 * Builds database and storage references and the matching string paths. Paths end in "/" so
 * callers can append a key, e.g. followingPath("u1") + "u2" gives "following/u1/u2". Keep each ref
 * and its path on the same segments.
 */
public class FirebaseRefs {
    // STORAGE
    public static com.google.firebase.d.h userStorageRef(String uid) {
        return com.google.firebase.d.c_2.a().e().a(uid);
    }
    public static com.google.firebase.d.h defaultFullPicRef(String uid) {
        // The default full picture and the default thumb share the name default.jpg, under "full/"
        // and "thumb/".
        return userStorageRef(uid).a("full/default.jpg");
    }
    public static com.google.firebase.d.h defaultThumbRef(String uid) {
        return userStorageRef(uid).a("thumb/default.jpg");
    }

    public static com.google.firebase.d.h fullPicRef(String uid, long timestamp) {
        // The same timestamp gives the same file name under "full" and "thumb", e.g. 1500 gives
        // "1500.jpg" in both.
        return userStorageRef(uid).a("full").a(timestamp + ".jpg");
    }
    public static com.google.firebase.d.h thumbPicRef(String uid, long timestamp) {
        return userStorageRef(uid).a("thumb").a(timestamp + ".jpg");
    }

    public static DatabaseReference rootRef() {
        return FirebaseDatabase.a().b();
    }

    public static DatabaseReference usersRef() {
        return rootRef().a("users");
    }
    /**
     * Holds no uid; callers append it.
     */
    public static String usersPath() {
        return "users/";
    }

    public static DatabaseReference followingListRef(String uid) {
        return rootRef().a("followingList").a(uid);
    }
    public static String followingListPath(String uid) {
        return "followingList/" + uid + "/";
    }

    public static DatabaseReference userStatsRootRef() {
        return rootRef().a("userStats");
    }
    public static DatabaseReference userStatsRef(String uid) {
        return userStatsRootRef().a(uid);
    }
    public static String userStatsPath(String uid) {
        return "userStats" + "/" + uid + "/";
    }

    public static DatabaseReference followingRef(String uid) {
        return rootRef().a("following").a(uid);
    }
    public static String followingPath(String uid) {
        return "following/" + uid + "/";
    }
    public static String followersPath(String uid) {
        return "followers/" + uid + "/";
    }

    public static DatabaseReference picturesRef(String uid) {
        return rootRef().a("pictures").a(uid);
    }

    public static DatabaseReference pictureRef(String uid, String picKey) {
        return picturesRef(uid).a(picKey);
    }

    public static String picturesPath() {
        return "pictures/";
    }

    /**
     * Returns null when nobody is signed in. Path builders given that result contain the segment
     * "null".
     */
    public static String currentUid() {
        FirebaseUser currentUser = FirebaseAuth.getInstance().a();
        if (currentUser != null)
            return currentUser.h();
        return null;
    }

    /**
     * Starts with "/topics/" and has no trailing slash, unlike the database paths. MessageSender
     * passes it to FirebaseMessaging.
     */
    public static String topicPath(String uid) {
        return "/topics/" + uid;
    }

    public static DatabaseReference challengersRef(String picId) {
        // The child path is passed as one slash-joined string, the same form as challengersPath
        // without its trailing "/".
        return rootRef().a("challengers/" + picId);
    }

    public static String challengersPath(String picId) {
        return "challengers/" + picId + "/";
    }

    public static DatabaseReference competitionsRef() {
        return rootRef().a("competitions");
    }

    public static String competitionsPath() {
        return "competitions/";
    }

    public static DatabaseReference userCompetitionsRef(String userId) {
        return rootRef().a("userCompetitions/" + userId);
    }

    public static String userCompetitionsPath(String userId) {
        return "userCompetitions/" + userId + "/";
    }

    public static DatabaseReference userInvitesRef(String userId) {
        return rootRef().a("userInvites/" + userId);
    }

    public static String userInvitesPath(String userId) {
        return "userInvites/" + userId + "/";
    }

    public static DatabaseReference tokensRef(String userId) {
        return rootRef().a("tokens/" + userId);
    }

    // CHAT
    public static DatabaseReference userChatsRef(String uid) {
        return rootRef().a("userChats/" + uid);
    }
    /**
     * acceptFriendship treats the key of the first child this returns as an existing conversation
     * key.
     */
    public static Query otherIdQuery(String uid, String otherId) {
        return userChatsRef(uid)
                .e("otherId")
                .d(otherId)
                .a(1);
    }
    public static DatabaseReference userChatRef(String uid, String conversationKey) {
        return userChatsRef(uid).a(conversationKey);
    }
    public static String userChatPath(String userId, String chatKey) {
        return "userChats/" + userId + "/" + chatKey + "/";
    }

    public static DatabaseReference conversationInfoRootRef() {
        return rootRef().a("conversationInfo");
    }
    public static DatabaseReference conversationsRef(String conversationKey) {
        return rootRef().a("conversations" + "/" + conversationKey);
    }
    /**
     * The user id sits under the conversation key, matching the per-user entries
     * createConversation writes to conversations/<key>.
     */
    public static String conversationPath(String conversationKey, String userId) {
        return "conversations" + "/" + conversationKey + "/" + userId + "/";
    }
    public static DatabaseReference conversationInfoRef(String conversationKey) {
        return conversationInfoRootRef().a(conversationKey);
    }
    public static String conversationInfoPath(String conversationKey) {
        return "conversationInfo" + "/" + conversationKey + "/";
    }
    public static DatabaseReference presenceRef(String conversationKey) {
        return rootRef().a("presence" + "/" + conversationKey);
    }
    public static DatabaseReference messagesRef(String conversationKey) {
        return rootRef().a("messages" + "/" + conversationKey);
    }

    // CHATTER
    public static DatabaseReference chatterRef(String userId, String conversationKey) {
        return rootRef().a("chatterP/" + userId + "/" + conversationKey);
    }

    // STORAGE
    public static com.google.firebase.d.h conversationStorageRef(String conversationKey) {
        // Conversation files sit at a top-level "conversations/<key>", not under the user storage
        // root.
        return com.google.firebase.d.c_2.a().b("conversations/" + conversationKey);
    }

    public static com.google.firebase.d.h gavatarRef(String conversationKey) {
        return conversationStorageRef(conversationKey).a("gavatar" + ".jpg");
    }

    public static com.google.firebase.d.h conversationFileRef(String conversationKey, String uniqueFilename) {
        return conversationStorageRef(conversationKey).a(uniqueFilename + ".jpg");
    }

    public static com.google.firebase.d.h sharedPicRef(String userId, long timestamp) {
        return com.google.firebase.d.c_2.a().b("shared" + "/" + userId + "/" + String.valueOf(timestamp) + ".jpg");
    }

    // FRIENDS
    public static Query friendsWithType1001Query(String userId) {
        // Type 1001 is what acceptFriendship writes on both sides once a request is accepted.
        return rootRef().a("friends/" + userId)
                .e("type")
                .c(1001.0);
    }

    public static Query friendsWithType1002Query(String userId) {
        return rootRef().a("friends/" + userId)
                .e("type")
                .c(1002.0);
    }

    public static DatabaseReference friendRef(String userId, String friendId) {
        return rootRef().a("friends" + "/" + userId + "/" + friendId);
    }
    public static String friendPath(String userId, String friendId) {
        return "friends" + "/" + userId + "/" + friendId + "/";
    }

    public static DatabaseReference syncFriendsRef(String phoneNumber) {
        return rootRef().a("syncFriends" + "/" + phoneNumber);
    }

    // TRACKS
    public static DatabaseReference tracksRef(String userId) {
        return rootRef().a("tracks/" + userId);
    }
    public static String trackPath(String userId, String trackId) {
        return "tracks/" + userId + "/" + trackId;
    }
    public static com.google.firebase.d.h trackFileRef(String userId, String uniqueFilename) {
        // Track files use "<uid>/tracks/<name>" with no ".jpg" added, a layout separate from the
        // user storage root.
        return com.google.firebase.d.c_2.a().b(userId + "/tracks/" + uniqueFilename);
    }

    // ACTIVITY
    public static Query picCommentsQuery(String picId, String highestKey) {
        // highestKey becomes a path segment, not a query bound.
        return rootRef().a("picComments/" + picId + "/" + highestKey + "/");
    }
    public static Query compCommentsQuery(String competitionId) {
        return rootRef().a("compComments/" + competitionId + "/");
    }
}
