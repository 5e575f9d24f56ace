/*
 * Keeps a running click total in a private preferences file so it survives restarts: increment
 * reads the stored value, writes it plus one and commits at once, and getTotalClicks reads it
 * back, defaulting to zero.
 */
package com.raltenex.light;

import android.content.Context;
import android.content.SharedPreferences;

public class ClickCounter {

    private Context context;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public ClickCounter(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("ClickSession", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public void increment() {
        int totalCount = prefs.getInt("total_clicks", 0);
        editor.putInt("total_clicks", totalCount + 1);
        editor.commit();
    }

    public int getTotalClicks() {
        return prefs.getInt("total_clicks", 0);
    }
}
