package com.ixmelio.data.request;

/**
 * An entry of friends/<uid>/<otherUid>: its type (1001 friends, 1002 a request received, 1003 a
 * request sent), the other user's name and their private conversation's key, once there is one.
 */
public class FriendRequest {
    private int type;
    private String name;
    private String convKey;

    public FriendRequest() {
    }

    public FriendRequest(int type, String name, String convKey) {
        this.type = type;
        this.name = name;
        this.convKey = convKey;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getConvKey() {
        return convKey;
    }
}
