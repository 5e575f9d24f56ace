package com.raltenex.light.model;

/**
 * The entry logs that EntryLogListFragment shows.
 */
public class EntryLog {

    /**
     * One log: id is the start time and content the line under it; name is the visitor's user id,
     * date the log's _id and time its notes, as ImageInputDialog.populate takes them.
     */
    public static class EntryItem {
        public final String id;
        public final String content;
        public final String title;
        public final String name;
        public final String date;
        public final String time;

        public EntryItem(String id, String content, String title, String name, String date, String time) {
            this.id = id;
            this.content = content;
            this.title = title;
            this.name = name;
            this.date = date;
            this.time = time;
        }
    }
}
