/* Stand-in for the Firebase Realtime Database's Transaction (not served); see DatabaseReference.runTransaction. */
package com.google.firebase.database;

public class Transaction {

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    /**
     * This stub's Result has no isSuccess(), unlike Firebase's; only package code reads its
     * fields.
     */
    public static class Result {
        final boolean success;
        final Object value;

        private Result(boolean success, Object value) {
            this.success = success;
            this.value = value;
        }
    }

    public static Result success(MutableData data) {
        return new Result(true, data.node);
    }

    public static Result abort() {
        return new Result(false, null);
    }
}
