/*
 * Keeps one SQLiteOpenHelper in a static field and hands out its writable database, creating the
 * schema on first open. open closes and replaces any earlier helper, get needs open to have run
 * first, and save chooses insert or update from the row id.
 */
package com.altarel.newscues.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database, opened by MainApplication, holding the FeedData and BayesStory rows.
 */
public class Database extends SQLiteOpenHelper {

    protected static Database instance;

    protected Database(Context context) {
        // At version 1, onCreate runs only when the database file does not exist yet.
        super(context, "newscues.db", null, 1);
    }

    public static void open(Context context) {
        if (instance != null) {
            instance.close();
        }
        instance = new Database(context);
    }

    public static SQLiteDatabase get() {
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE feed_data (_id INTEGER PRIMARY KEY, feed TEXT, data TEXT, updated_at INTEGER)");
        db.execSQL("CREATE TABLE bayes_story (_id INTEGER PRIMARY KEY, story_id TEXT, category TEXT, title TEXT, "
                + "teaser TEXT, context TEXT, cues TEXT, updated_at INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Inserts the values as a new row when id is -1, else updates the row with that id; returns the row's id.
     */
    static long save(String table, long id, ContentValues values) {
        if (id < 0) {
            // insert returns the new rowid, or -1 on error, which leaves the object marked as
            // unsaved.
            return get().insert(table, null, values);
        }
        get().update(table, values, "_id = ?", new String[]{String.valueOf(id)});
        return id;
    }
}
