package com.ixmelio.util;

import com.ixmelio.model.Member;
import com.ixmelio.model.User;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.HashSet;
import java.util.Set;

/**
 * The signed-in user's profile, read once from users/<uid> and kept: a User for a candidate (the
 * node has a gender), a Member for a voter. A change of the signed-in user drops it.
 */
public class CurrentUserProfile {
    private static CurrentUserProfile instance;
    private static final Set<ProfileListener> listeners = new HashSet<>();

    private final String uid;
    private Member profile;

    private CurrentUserProfile(String uid, Member profile) {
        this.uid = uid;
        this.profile = profile;
    }

    /**
     * Returns the loaded profile of the signed-in user, or null while none is loaded. A given
     * profile becomes the loaded one when there is none.
     */
    public static CurrentUserProfile getInstance(Member profile) {
        String uid = FirebaseRefs.currentUid();
        if (instance != null && !instance.uid.equals(uid))
            instance = null;
        if (instance == null && profile != null && uid != null)
            instance = new CurrentUserProfile(uid, profile);
        return instance;
    }

    /**
     * Returns true when the profile is already loaded. Otherwise starts reading it and returns
     * false; the listener, unless removed meanwhile, then hears null on success or the error.
     */
    public static boolean fetchProfile(final ProfileListener listener) {
        if (getInstance(null) != null)
            return true;
        final String uid = FirebaseRefs.currentUid();
        if (listener != null)
            listeners.add(listener);
        FirebaseRefs.usersRef().child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Member profile = snapshot.hasChild("gender")
                        ? snapshot.getValue(User.class) : snapshot.getValue(Member.class);
                if (profile == null) {
                    deliver(listener, "No profile for " + uid);
                    return;
                }
                if (uid.equals(FirebaseRefs.currentUid()))
                    instance = new CurrentUserProfile(uid, profile);
                deliver(listener, null);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                deliver(listener, error.getMessage());
            }
        });
        return false;
    }

    private static void deliver(ProfileListener listener, String errorMessage) {
        if (listener != null && listeners.remove(listener))
            listener.onResult(errorMessage);
    }

    public static void removeListener(ProfileListener listener) {
        listeners.remove(listener);
    }

    public Member getProfile() {
        return profile;
    }

    public void setProfile(Member profile) {
        this.profile = profile;
    }

    /** A candidate's profile (a User) is full; a voter's (a Member) is not. */
    public boolean isFullProfile() {
        return profile instanceof User;
    }

    public interface ProfileListener {
        /** errorMessage is null on success. */
        void onResult(String errorMessage);
    }
}
