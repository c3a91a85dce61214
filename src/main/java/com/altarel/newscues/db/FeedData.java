/*
 * Stores one cached feed response per feed name, together with the time it was saved.
 * findOneByFeed reads the first matching row, or returns null if there is none. save inserts or
 * updates through Database.save, so an object that is loaded and then changed writes back to the
 * same row.
 */
package com.altarel.newscues.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

/**
 * A feed's last response, cached as JSON text.
 */
public class FeedData {

    protected long id = -1;
    protected String feed;
    protected String data;
    protected Date updatedAt;

    public static FeedData findOneByFeed(String feed) {
        Cursor cursor = Database.get().rawQuery("SELECT _id, data, updated_at FROM feed_data WHERE feed = ?", new String[]{feed});
        try {
            // moveToFirst is false when there are no rows; the finally still closes the cursor.
            if (!cursor.moveToFirst()) {
                return null;
            }
            FeedData feedData = new FeedData();
            feedData.id = cursor.getLong(0);
            feedData.feed = feed;
            feedData.data = cursor.getString(1);
            feedData.updatedAt = new Date(cursor.getLong(2));
            return feedData;
        } finally {
            cursor.close();
        }
    }

    public void save() {
        ContentValues values = new ContentValues();
        values.put("feed", feed);
        values.put("data", data);
        // updatedAt must be set before save; StreamTest moves it back in time to make the cached
        // copy old.
        values.put("updated_at", updatedAt.getTime());
        id = Database.save("feed_data", id, values);
    }

    public void setFeed(String feed) {
        this.feed = feed;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
