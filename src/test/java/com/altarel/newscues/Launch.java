/*
 * Prints the started app's title with the server address, then one line per stream row: a cue
 * group row shows its tags, first title and source count, and any other row is printed as an ad.
 * The FeedServer is stopped in finally, so a failure still frees its port.
 */
package com.altarel.newscues;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import feedserver.FeedServer;

/**
 * The start: `mvn -q test -Dtest=Launch` opens the app against the feed stand-in and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        FeedServer server = Harness.startFeed();
        try {
            MainActivity activity = Harness.startApp();
            System.out.println(activity.getActionBar().getTitle() + " (" + Constants.BASE_URL + ")");
            StreamFragment stream = activity.streamFragment;
            for (int x = 0; x < stream.adapter.getCount(); x++) {
                // Passing null as convertView makes the adapter build a fresh view for the row.
                View row = stream.adapter.getView(x, null, stream.listView);
                if (row instanceof CueGroupView) {
                    System.out.println(x + ": [" + text(row, R.id.tags) + "] " + text(row, R.id.title) + " (" + text(row, R.id.sources) + ")");
                } else {
                    System.out.println(x + ": ad");
                }
            }
        } finally {
            server.stop();
        }
    }

    protected static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
