package com.ixmelio;

import com.ixmelio.model.ProfileStats;
import com.ixmelio.model.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Seeds the database stand-in for the tests the way other users' apps would, through the same
 * API. Each signed-in user is a new account, so static caches keyed by uid never carry over.
 */
public final class Seed {
    private static int accounts;

    private Seed() {
    }

    /** Signs a new account in, as the sign-in stand-in does, without a profile; returns its uid. */
    public static String signIn() {
        return FirebaseAuth.getInstance().signIn("phone", "+1555000" + (++accounts), null).getUid();
    }

    /** Signs a new account in with a candidate's profile; returns its uid. */
    public static String signedInCandidate(String name, User.Gender gender) {
        String uid = signIn();
        candidate(uid, name, gender);
        return uid;
    }

    /** Writes users/<uid> as a candidate and userStats/<uid> with no pictures yet. */
    public static User candidate(String uid, String name, User.Gender gender) {
        User user = new User(name, gender);
        set("users/" + uid, user);
        set("userStats/" + uid, new ProfileStats(0, 0, 0, 0));
        return user;
    }

    public static void set(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }
}
