/*
 * Shows a whole cue group on its own screen: it parses the row's JSON from the launching intent's
 * "data" extra and writes the tags, followed by each story's title and teaser, into one text view.
 */
package com.altarel.newscues;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the stream: its tags, then each story's title and teaser.
 */
public class DetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        ((MainApplication) getApplication()).trackScreen("detail");
        try {
            JSONObject item = new JSONObject(getIntent().getStringExtra("data"));
            StringBuilder text = new StringBuilder(CueGroupView.tags(item));
            JSONArray stories = item.getJSONArray("stories");
            for (int x = 0; x < stories.length(); x++) {
                JSONObject story = stories.getJSONObject(x);
                // Blank lines separate stories; a missing teaser adds an empty line rather than
                // failing.
                text.append("\n\n").append(story.getString("title")).append("\n").append(story.optString("teaser"));
            }
            ((TextView) findViewById(R.id.detailText)).setText(text);
        } catch (JSONException je) {
            // Bad JSON is only logged, and the screen keeps its empty layout.
            Log.e("detail", "could not show story: " + je.getLocalizedMessage());
        }
    }
}
