package com.ixmelio.data.presence;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * A user's online flag at presence/<uid>. The node may also hold lastSeen, which this ignores.
 */
@IgnoreExtraProperties
public class Presence {
    private boolean online;

    public Presence() {
    }

    public Presence(boolean online) {
        this.online = online;
    }

    public boolean isOnline() {
        return online;
    }
}
