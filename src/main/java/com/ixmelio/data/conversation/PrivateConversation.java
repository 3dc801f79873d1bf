package com.ixmelio.data.conversation;

import com.ixmelio.model.Comment;
import com.ixmelio.util.FirebaseRefs;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;
import com.google.firebase.storage.StorageReference;

/**
 * A one-to-one conversation's row: it names the other user, whose avatar it shows.
 */
public class PrivateConversation extends ConversationSummary {
    private String otherId;

    public PrivateConversation() {
    }

    public PrivateConversation(String title, Comment lastmsg, int unread, boolean silent, String otherId) {
        super(title, lastmsg, unread, silent);
        this.otherId = otherId;
    }

    public String getOtherId() {
        return otherId;
    }

    @Exclude
    public StorageReference getAvatarThumb() {
        return FirebaseRefs.defaultThumbRef(otherId);
    }

    /** Only a private conversation's row names the other user. */
    public static boolean isOneOnOne(DataSnapshot snapshot) {
        return snapshot.hasChild("otherId");
    }
}
