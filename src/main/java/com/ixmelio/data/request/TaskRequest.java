package com.ixmelio.data.request;

/**
 * A pending change of the local friend list at syncFriends/<uid>/<friendUid>: task 1001 adds the
 * friend, 1002 removes them.
 */
public class TaskRequest {
    private int task;
    private String name;
    private String convKey;

    public TaskRequest() {
    }

    public int getTask() {
        return task;
    }

    public String getName() {
        return name;
    }

    public String getConvKey() {
        return convKey;
    }
}
