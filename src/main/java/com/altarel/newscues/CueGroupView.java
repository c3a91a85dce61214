/*
 * Fills one stream row from a cue group's JSON: the joined tags, the first story's title and
 * teaser, a source count and a hidden list of every story title. Tapping the count flips that
 * list's visibility and reports the new state with the row's position to the
 * StreamNavigationListener. setData restores the state from the item's "expanded" flag, so a
 * redrawn row keeps it open. tags is shared with DetailActivity.
 */
package com.altarel.newscues;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stream row: a cue group's tags, its first story, and a sources toggle listing every story's title.
 */
public class CueGroupView extends RelativeLayout {

    protected StreamNavigationListener listener;

    public CueGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStreamNavigationListener(StreamNavigationListener listener) {
        this.listener = listener;
    }

    public void setData(final JSONObject item, final int position, Activity activity) throws JSONException {
        JSONArray stories = item.getJSONArray("stories");
        // An empty stories array throws JSONException here, so every item needs at least one
        // story.
        JSONObject first = stories.getJSONObject(0);
        ((TextView) findViewById(R.id.tags)).setText(tags(item));
        ((TextView) findViewById(R.id.title)).setText(first.getString("title"));
        ((TextView) findViewById(R.id.teaser)).setText(first.optString("teaser"));
        StringBuilder titles = new StringBuilder();
        for (int x = 0; x < stories.length(); x++) {
            titles.append(x > 0 ? "\n" : "").append(stories.getJSONObject(x).getString("title"));
        }
        final TextView storyTitles = (TextView) findViewById(R.id.storyTitles);
        storyTitles.setText(titles);
        // optBoolean gives false when the item has no "expanded" key, so new rows start collapsed.
        storyTitles.setVisibility(item.optBoolean("expanded") ? VISIBLE : GONE);
        TextView sources = (TextView) findViewById(R.id.sources);
        sources.setText(stories.length() + " sources");
        sources.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the current view state rather than the item, so the toggle follows what is
                // on screen.
                boolean expanded = storyTitles.getVisibility() != VISIBLE;
                storyTitles.setVisibility(expanded ? VISIBLE : GONE);
                // The listener must be set before the first tap.
                listener.onStoryExpanded(item, position, expanded);
            }
        });
    }

    /**
     * The row's tags, joined by " · ".
     */
    public static String tags(JSONObject item) throws JSONException {
        JSONArray cues = item.getJSONArray("cues");
        StringBuilder tags = new StringBuilder();
        for (int x = 0; x < cues.length(); x++) {
            // A cue without a "tag" adds an empty string, e.g. tags a, none and b give "a ·  · b".
            tags.append(x > 0 ? " · " : "").append(cues.getJSONObject(x).optString("tag"));
        }
        return tags.toString();
    }
}
