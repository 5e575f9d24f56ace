package com.raltenex.light.model;

/**
 * The entry logs that EntryLogListFragment shows.
 */
public class EntryLog {

    /**
     * One log: its start time, the line under it, the visitor's user id, the log's _id and its
     * notes, as ImageInputDialog.populate takes them.
     */
    public static class EntryItem {
        public final String startTime;
        public final String content;
        public final String title;
        public final String userId;
        public final String logId;
        public final String notes;

        public EntryItem(String startTime, String content, String title, String userId, String logId, String notes) {
            this.startTime = startTime;
            this.content = content;
            this.title = title;
            this.userId = userId;
            this.logId = logId;
            this.notes = notes;
        }
    }
}
