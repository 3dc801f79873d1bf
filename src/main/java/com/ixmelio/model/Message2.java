/*
 * Database model for a message's sender uid, text and time, with a helper that formats the time
 * through DateUtils2.formatRelative after applying a server time offset.
 */
package com.ixmelio.model;

import com.ixmelio.util.DateUtils2;
import com.google.firebase.database.Exclude;

import java.util.Date;

public class Message2 {

    private String uid;
    private String text;
    private Object when;

    public Message2() {

    }

    public Message2(String uid, String text, Object when) {
        this.uid = uid;
        this.text = text;
        this.when = when;
    }

    public String getUid() {
        return uid;
    }

    public String getText() {
        return text;
    }

    public Object getWhen() {
        return when;
    }

    @Exclude
    public String getWhenFormatted(String pattern, double serverTimeOffset) {
        // The offset is truncated to long before it is added: a when of 1000 with offset -2.7
        // gives 1000 - 2 = 998, whereas Comment's double addition gives 997.
        long time = (Long) when + (long) serverTimeOffset;
        return DateUtils2.formatRelative(pattern, new Date(time));
    }
}
