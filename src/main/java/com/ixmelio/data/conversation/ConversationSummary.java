package com.ixmelio.data.conversation;

import com.ixmelio.model.Comment;
import com.ixmelio.util.FirebaseRefs;
import com.google.firebase.storage.StorageReference;

/**
 * A row of a user's conversation list at userChats/<uid>/<key>: the title, the last message, the
 * unread count and whether the conversation is silenced.
 */
public class ConversationSummary {
    private String title;
    private Comment lastmsg;
    private int unread;
    private boolean silent;

    public ConversationSummary() {
    }

    public ConversationSummary(String title, Comment lastmsg, int unread, boolean silent) {
        this.title = title;
        this.lastmsg = lastmsg;
        this.unread = unread;
        this.silent = silent;
    }

    public String getTitle() {
        return title;
    }

    public Comment getLastmsg() {
        return lastmsg;
    }

    public int getUnread() {
        return unread;
    }

    public boolean isSilent() {
        return silent;
    }

    /** The avatar of a group conversation. */
    public static StorageReference getGConversationAvatar(String conversationKey) {
        return FirebaseRefs.gavatarRef(conversationKey);
    }
}
