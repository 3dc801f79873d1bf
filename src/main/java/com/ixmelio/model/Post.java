/*
 * Database model for a post whose type code decides how text and name are read. For a shared
 * photo, text is a 13-digit photo id followed by a uid; for a competition, text is the comp id and
 * name is the comp title. getAggregatedDate returns a date label, or null when the post should
 * share the label of the post before it.
 */
package com.ixmelio.model;

import com.ixmelio.util.DateUtils2;
import com.google.firebase.database.Exclude;

import java.util.Date;

public class Post {

    public static final int TYPE_TEXT = 1000;
    public static final int TYPE_IMAGE = 1001;
    public static final int TYPE_USER_IMAGE = 1002;
    public static final int TYPE_COMP = 1003;
    /**
     * Range in seconds within which dates are aggregated
     */
    private static final long TIME_RANGE = 4 * 60L;
    private int type;
    private String text;
    private int id;
    private Object createdAt;
    private String name;

    public Post() {
    }

    public Post(int type, String text, Object createdAt, int id, String name) {
        this.type = type;
        this.text = text;
        this.id = id;
        this.createdAt = createdAt;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public Object getCreatedAt() {
        return createdAt;
    }

    public int getId() {
        return id;
    }

    @Exclude
    public String getCreatedDate(String pattern, double serverTimeOffset) {
        long time = (Long) createdAt + (long) serverTimeOffset;
        return DateUtils2.formatRelative(pattern, new Date(time));
    }

    @Exclude
    public String getAggregatedDate(long previousTime, String pattern, double serverTimeOffset) {
        long currentTime = (Long) createdAt + (long) serverTimeOffset;
        Date current = new Date(currentTime);
        // previousTime gets the same offset as createdAt, so the two dates are compared on the
        // same clock.
        Date previous = new Date(previousTime + (long) serverTimeOffset);

        String currentStr = DateUtils2.formatRelative(pattern, current);

        // The branch depends on whether the previous post falls today. If it does not, the label
        // is dropped when both dates format to the same string. If it does, the label is dropped
        // when the raw times are less than 240 seconds apart; for example, 1,000,000 ms and
        // 1,100,000 ms differ by 100 s, so the result is null.
        boolean currentToday = DateUtils2.isToday(previous);
        if (!currentToday) {

            String previousStr = DateUtils2.formatRelative(pattern, previous);
            if (currentStr.equals(previousStr)) {
                return null;
            } else {
                return currentStr;
            }
        } else {

            if (!isWithinRange(previousTime, (Long) createdAt)) {

                return currentStr;
            } else {
                return null;
            }
        }
    }

    public static boolean isWithinRange(long date1, long date2) {
        // Each time is truncated to whole seconds first: 1999 ms and 240,000 ms become 1 and 240,
        // a difference of 239, which is within range.
        return (Math.abs((date1 / 1000) - (date2 / 1000)) < TIME_RANGE);
    }

    public static String buildSharedTextField(String uid, long picId) {
        // Example: picId 1234567890123 and uid "u1" give "1234567890123u1", which getSharedPhoto
        // and getSharedUid split back at character 13.
        return String.valueOf(picId) + uid;
    }

    @Exclude
    public long getSharedPhoto() {
        return Long.valueOf(text.substring(0, 13));
    }

    @Exclude
    public String getSharedUid() {
        return text.substring(13);
    }

    /**
     * getText will give comp id here
     */
    @Exclude
    public String getCompId() {
        return getText();
    }

    /**
     * getName will give comp title here
     */
    @Exclude
    public String getCompTitle() {
        return getName();
    }


}
