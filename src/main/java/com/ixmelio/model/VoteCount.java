/*
 * Holds a single vote total, with the empty constructor that Firebase mapping needs.
 */
package com.ixmelio.model;

public class VoteCount {

    private long votes;

    public VoteCount() {
    }

    public VoteCount(long votes) {
        this.votes = votes;
    }

    public long getVotes() {
        return votes;
    }
}
