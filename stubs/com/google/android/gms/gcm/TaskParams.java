package com.google.android.gms.gcm;

/**
 * Stand-in for the GCM Network Manager: what GcmTaskService.onRunTask is given, the task's tag.
 */
public class TaskParams {
    private final String mTag;

    public TaskParams(String tag) {
        mTag = tag;
    }
}
