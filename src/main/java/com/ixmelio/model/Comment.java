/*
 * Database model for a comment's text, author uid and creation time, with excluded helpers that
 * derive the author's avatar reference and a formatted date.
 */
package com.ixmelio.model;

import com.ixmelio.util.DateUtils2;
import com.ixmelio.util.FirebaseRefs;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.database.Exclude;

import java.util.Date;

public class Comment {

    private String text;
    private String uid;
    /**
     * Typed Object so a caller can pass any value to be written; getCreatedDate needs it to be a
     * Long and throws ClassCastException otherwise.
     */
    private Object createdAt;

    public Comment() {
    }

    public Comment(String text, Object createdAt, String uid) {
        this.text = text;
        this.uid = uid;
        this.createdAt = createdAt;
    }

    public String getText() {
        return text;
    }

    public Object getCreatedAt() {
        return createdAt;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Excluded from the database mapping. Returns what FirebaseRefs.defaultThumbRef gives for this
     * uid.
     */
    @Exclude
    public StorageReference getAvatarThumb() {
        return FirebaseRefs.defaultThumbRef(uid);
    }

    @Exclude
    public String getCreatedDate(String pattern, double serverTimeOffset) {
        // The offset is added as a double before truncating: createdAt 1000 with offset -2.7 gives
        // 997.3, which becomes 997.
        long time = (long) ((Long) createdAt + serverTimeOffset);
        return DateUtils2.formatRelative(pattern, new Date(time));
    }

    /**
     * Returns the uid unchanged.
     */
    public static String buildAvatar(String uid) {
        return uid;
    }
}
