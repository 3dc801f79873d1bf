package com.ixmelio.data.presence;

import com.ixmelio.util.DateUtils2;
import com.google.firebase.database.Exclude;

import java.util.Date;

/**
 * The presence written when the user goes offline: lastSeen is the server time of that moment.
 */
public class LastSeenPresence extends Presence {
    private Object lastSeen;

    public LastSeenPresence() {
    }

    public LastSeenPresence(boolean online, Object lastSeen) {
        super(online);
        this.lastSeen = lastSeen;
    }

    public Object getLastSeen() {
        return lastSeen;
    }

    @Exclude
    public String getLastSeen(String yesterdayLabel, double serverTimeOffset) {
        return DateUtils2.formatRelative(yesterdayLabel,
                new Date((Long) lastSeen + (long) serverTimeOffset));
    }
}
