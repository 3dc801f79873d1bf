package com.ixmelio.data.conversation;

/**
 * A member's notification settings at conversations/<key>/<uid>, read by the server that sends
 * the pushes: whether the member silenced the conversation, and whether the member is notified.
 */
public class NotificationSettings {
    private boolean silent;
    private boolean notify;

    public NotificationSettings() {
    }

    public NotificationSettings(boolean silent, boolean notify) {
        this.silent = silent;
        this.notify = notify;
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isNotify() {
        return notify;
    }
}
