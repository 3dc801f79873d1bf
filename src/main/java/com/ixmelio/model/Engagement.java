/*
 * Serializable vote and comment counts with a timestamp; @IgnoreExtraProperties makes Firebase
 * ignore unknown fields when reading.
 */
package com.ixmelio.model;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;

@IgnoreExtraProperties
public class Engagement implements Serializable {

    private long timestamp;
    private long numVotes;
    private long numComments;

    public Engagement() {
    }

    public Engagement(long timestamp, long numVotes, long numComments) {
        this.timestamp = timestamp;
        this.numVotes = numVotes;
        this.numComments = numComments;
    }

    public long getNumComments() {
        return numComments;
    }

    public long getTimestamp() { return timestamp; }

    public long getNumVotes() {
        return numVotes;
    }

    @Exclude
    public void setNumVotes(long numVotes) {
        this.numVotes = numVotes;
    }

    @Exclude
    public long incrementNumVotes() { return ++numVotes; }
}
