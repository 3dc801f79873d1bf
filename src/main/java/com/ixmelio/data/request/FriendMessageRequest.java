package com.ixmelio.data.request;

import com.google.firebase.database.Exclude;

/**
 * A friend request with the sender's message; friendId is the entry's key, not stored.
 */
public class FriendMessageRequest extends FriendRequest {
    private String msg;
    private String friendId;

    public FriendMessageRequest() {
    }

    public FriendMessageRequest(int type, String name, String convKey, String msg) {
        super(type, name, convKey);
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    @Exclude
    public String getFriendId() {
        return friendId;
    }

    @Exclude
    public void setFriendId(String friendId) {
        this.friendId = friendId;
    }
}
