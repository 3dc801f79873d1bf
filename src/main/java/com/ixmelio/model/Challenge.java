/*
 * Holds a challenge's title and its creator's uid; the empty constructor and getters let Firebase
 * map it.
 */
package com.ixmelio.model;

public class Challenge {

    private String title;

    private String creatorUid;

    public Challenge() {
    }

    public Challenge(String title, String creatorUid) {
        this.title = title;
        this.creatorUid = creatorUid;
    }

    public String getTitle() {
        return title;
    }

    public String getCreatorUid() {
        return creatorUid;
    }
}
