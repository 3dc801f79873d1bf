/*
 * Stand-in for the Firebase Realtime Database's DatabaseError (not served). The in-process server
 * has no security rules, so no operation fails and none is made.
 */
package com.google.firebase.database;

public class DatabaseError {
    public static final int PERMISSION_DENIED = -3;
    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
