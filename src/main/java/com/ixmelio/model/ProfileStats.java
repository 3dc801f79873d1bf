/*
 * Serializable counters for a profile's pictures, followers, votes and wins, read from the
 * database with unknown fields ignored. The increment and decrement methods change this in-memory
 * copy and return the new value.
 */
package com.ixmelio.model;

import android.util.Log;

import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;

@IgnoreExtraProperties
public final class ProfileStats implements Serializable {

    private int numPics;
    private long numFollowers;
    private long numVotes;
    private long numWins;

    public ProfileStats() {
    }

    public ProfileStats(int numPics, long numFollowers, long numVotes, long numWins) {
        this.numPics = numPics;
        this.numFollowers = numFollowers;
        this.numVotes = numVotes;
        this.numWins = numWins;
    }

    public long getNumWins() {
        return numWins;
    }

    public long getNumVotes() { return numVotes; }

    public int getNumPics() {
        return numPics;
    }

    public long getNumFollowers() {
        return numFollowers;
    }

    public void setNumFollowers(long numFollowers) {
        this.numFollowers = numFollowers;
    }

    public int incrementNumPics() {
        return ++numPics;
    }

    public int decrementNumPics() {
        // Has no floor: 0 becomes -1, unlike decrementNumFollowers.
        return --numPics;
    }

    public void setNumPics(int numPics) {
        this.numPics = numPics;
    }

    public long incrementNumFollowers() {
        return ++numFollowers;
    }

    public long decrementNumFollowers() {
        // At 0 the count is left unchanged and an error is logged, so this method never takes it
        // below zero; the value returned is the count after the call.
        if (numFollowers == 0) {
            Log.e("RankMeTag", "decrement numFollowers which is already 0");
        } else {
            --numFollowers;
        }
        return numFollowers;
    }
}
