package com.ixmelio.data.conversation;

import com.ixmelio.util.FirebaseRefs;
import com.google.firebase.database.Exclude;
import com.google.firebase.storage.StorageReference;

import java.io.Serializable;
import java.util.List;

/**
 * A conversation's info from conversationInfo/<key>: its members, ordered by uid so that every
 * reader gives each sender the same index, and its title (null for a private conversation).
 */
public class Conversation implements Serializable {
    private final String title;
    private final List<Member> members;

    public Conversation(String title, List<Member> members) {
        this.title = title;
        this.members = members;
    }

    public String getTitle() {
        return title;
    }

    public List<Member> getMembers() {
        return members;
    }

    public Member getMember(int index) {
        return members.get(index);
    }

    /**
     * A member as conversationInfo/<key>/members/<uid> stores it: the name. The uid is the node's
     * key, so it is not stored.
     */
    public static class Member implements Serializable {
        private String uid;
        private String name;

        public Member() {
        }

        public Member(String uid, String name) {
            this.uid = uid;
            this.name = name;
        }

        @Exclude
        public String getUid() {
            return uid;
        }

        public String getName() {
            return name;
        }

        @Exclude
        public StorageReference getAvatarThumb() {
            return FirebaseRefs.defaultThumbRef(uid);
        }
    }
}
