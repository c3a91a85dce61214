/*
 * Maps rows of the bayes_story table to objects. find runs one query ordered by _id, copies each
 * cursor row into a new BayesStory and closes the cursor even on failure; findByStoryId and
 * findAll both go through it. save inserts on the first call and updates after that, because it
 * keeps the id that Database.save returns.
 */
package com.altarel.newscues.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One story the reader read, swiped (expanded) or skipped, kept to train CueBrain.
 */
public class BayesStory {

    /**
     * -1 marks a story that was never saved, which makes Database.save insert.
     */
    protected long id = -1;
    protected String storyId;
    protected String category;
    protected String title;
    protected String teaser;
    protected String context;
    protected String cues;
    protected Date updatedAt;

    public static BayesStory findByStoryId(String storyId) {
        List<BayesStory> stories = find("story_id = ?", new String[]{storyId});
        // Returns the lowest-_id match, or null when the story was never recorded.
        return stories.isEmpty() ? null : stories.get(0);
    }

    public static List<BayesStory> findAll() {
        return find(null, null);
    }

    protected static List<BayesStory> find(String where, String[] args) {
        List<BayesStory> stories = new ArrayList<BayesStory>();
        // The column order here fixes the indexes 0 to 7 read below, so changing one means
        // changing the other.
        Cursor cursor = Database.get().query("bayes_story", new String[]{"_id", "story_id", "category", "title",
                "teaser", "context", "cues", "updated_at"}, where, args, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                BayesStory story = new BayesStory();
                story.id = cursor.getLong(0);
                story.storyId = cursor.getString(1);
                story.category = cursor.getString(2);
                story.title = cursor.getString(3);
                story.teaser = cursor.getString(4);
                story.context = cursor.getString(5);
                story.cues = cursor.getString(6);
                // Times are stored as epoch milliseconds.
                story.updatedAt = new Date(cursor.getLong(7));
                stories.add(story);
            }
        } finally {
            cursor.close();
        }
        return stories;
    }

    public void save() {
        ContentValues values = new ContentValues();
        values.put("story_id", storyId);
        values.put("category", category);
        values.put("title", title);
        values.put("teaser", teaser);
        values.put("context", context);
        values.put("cues", cues);
        // updatedAt must be set before save, since getTime is called on it.
        values.put("updated_at", updatedAt.getTime());
        // Keeping the returned id makes a second save update the same row instead of adding
        // another.
        id = Database.save("bayes_story", id, values);
    }

    public void setStoryId(String storyId) {
        this.storyId = storyId;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTeaser(String teaser) {
        this.teaser = teaser;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getCues() {
        return cues;
    }

    public void setCues(String cues) {
        this.cues = cues;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
