/*
 * Opens the database when the process starts, before any activity can query it, and turns tracking
 * calls into info logs under the tag "track", which StreamTest reads back.
 */
package com.altarel.newscues;

import android.app.Application;
import android.util.Log;

import com.altarel.newscues.db.Database;

public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Database.open(this);
    }

    public void trackEvent(String category, String action, String label) {
        Log.i("track", "event " + category + " / " + action + " / " + label);
    }

    public void trackScreen(String name) {
        Log.i("track", "screen " + name);
    }
}
