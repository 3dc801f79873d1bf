/*
 * Serializable holder of a display name, with the empty constructor that Firebase mapping uses;
 * User extends it.
 */
package com.ixmelio.model;

import java.io.Serializable;

public class Member implements Serializable {

    private String displayName;

    public Member() {
    }

    public Member(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
