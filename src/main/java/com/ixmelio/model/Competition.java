/*
 * Serializable database model for a competition that runs for one day from its start date. A
 * negative start date passed to the constructor stores ServerValue.TIMESTAMP so that the database
 * fills in its own time. getEndDate and isDue both need startDate to have been read back as a
 * Long.
 */
package com.ixmelio.model;

import android.text.format.DateUtils;

import com.ixmelio.util.PrefsHelper;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.io.Serializable;

public class Competition implements Serializable {
    public static final long COMP_PERIOD_MILLIS = DateUtils.DAY_IN_MILLIS;
    private String description;
    private int numCompetitors;
    private String uid;
    private Object startDate;
    private String name;
    private long numComments;

    public Competition() {
    }

    public Competition(String name, String description, int numCompetitors, String uid, long startDate, long numComments) {
        this.name = name;
        this.numComments = numComments;
        this.description = description;
        this.numCompetitors = numCompetitors;
        this.uid = uid;
        // Example: -1 stores the server timestamp placeholder, while 0 or any positive value is
        // stored as given.
        if (startDate < 0) {
            this.startDate = ServerValue.TIMESTAMP;
        } else {
            this.startDate = startDate;
        }
    }

    public long getNumComments() {
        return numComments;
    }

    @Exclude
    public boolean isDue(double serverTimeOffset) {

        // Due only once the offset-adjusted time from PrefsHelper is strictly later than the start
        // plus one day.
        return PrefsHelper.getTimestamp(serverTimeOffset) > getEndDate();

    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Object getStartDate() {
        return startDate;
    }

    @Exclude
    public long getEndDate() {
        // Example: a start of 1000 ms gives an end of 1000 + 86,400,000 = 86,401,000 ms.
        return ((Long) startDate + COMP_PERIOD_MILLIS);
    }

    public int getNumCompetitors() {
        return numCompetitors;
    }

    public String getUid() {
        return uid;
    }
}
