/*
 * Robolectric tests of the stream screen, each starting a FeedServer before it runs and stopping
 * it after. Helpers read rows straight from StreamFragment's data list, look up the saved
 * BayesStory for a row's first story, scroll the list in 10-pixel steps and read the context
 * menu's top margin. Together the tests fix the served feed's shape (14 rows, with ads at 2 and
 * 9), caching, refresh, settings filters, filtering by context, the hiding menu, and how reads,
 * swipes and skips are recorded.
 */
package com.altarel.newscues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.altarel.newscues.db.BayesStory;
import com.altarel.newscues.db.FeedData;
import com.mopub.mobileads.MoPubView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;
import java.util.List;

import feedserver.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class StreamTest {

    protected FeedServer server;

    @Before
    public void startFeed() throws Exception {
        server = Harness.startFeed();
    }

    @After
    public void stopFeed() {
        server.stop();
    }

    /**
     * Runs everything posted to the main looper so far; tests call it after a click or scroll and
     * before checking results.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String category(JSONObject row) throws Exception {
        String id = row.getJSONArray("stories").getJSONObject(0).getString("id");
        // Throws NullPointerException when nothing was recorded for the row; tests that expect no
        // record call findByStoryId directly.
        return BayesStory.findByStoryId(id).getCategory();
    }

    protected static void scrollDown(StreamFragment stream, int steps) {
        for (int x = 0; x < steps; x++) {
            // Each step scrolls 10 pixels and then idles, so the fragment's callbacks run before
            // the next step.
            stream.listView.scrollListBy(10);
            idle();
        }
    }

    protected static int topMargin(StreamFragment stream) {
        return ((RelativeLayout.LayoutParams) stream.contextMenu.getLayoutParams()).topMargin;
    }

    protected static int indexOfTag(List<JSONObject> rows, String tag) throws Exception {
        for (int x = 0; x < rows.size(); x++) {
            // Rows without cues, such as ad rows, are passed over, and only the first cue's tag is
            // compared.
            if (rows.get(x).has("cues") && rows.get(x).getJSONArray("cues").getJSONObject(0).getString("tag").equals(tag)) {
                return x;
            }
        }
        return -1;
    }

    @Test
    public void loadsTheStreamWithAdRows() throws Exception {
        MainActivity activity = Harness.startApp();
        StreamFragment stream = activity.streamFragment;
        // Ad rows are mixed in among the feed's stories, at positions 2 and 9.
        assertEquals(14, stream.data.size());
        assertEquals("ad", stream.data.get(2).getString("type"));
        assertEquals("ad", stream.data.get(9).getString("type"));
        assertEquals("story", stream.data.get(3).getString("type"));
        assertEquals(View.GONE, activity.loading.getVisibility());
        assertNotNull(FeedData.findOneByFeed("feed"));
        ViewGroup adRow = (ViewGroup) stream.adapter.getView(2, null, stream.listView);
        assertTrue(adRow.getChildAt(0) instanceof MoPubView);
        // An ad row holds an ad view as its first child, but no ad has loaded during the test.
        assertFalse(stream.adLoaded);
        assertTrue(ShadowLog.getLogsForTag("track").toString().contains("screen stream"));
    }

    @Test
    public void failedLoadHidesTheLoadingIndicator() throws Exception {
        // Stopping the server first makes the request fail; loading must still end and the
        // indicator must hide.
        server.stop();
        MainActivity activity = Harness.startApp();
        assertFalse(activity.streamFragment.isLoading());
        assertEquals(View.GONE, activity.loading.getVisibility());
    }

    @Test
    public void secondStartUsesTheCachedFeed() throws Exception {
        int rows = Harness.startApp().streamFragment.data.size();
        server.stop();
        // Built without waiting: a fresh cache must fill the stream at once, with no request.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(activity.streamFragment.isLoading());
        assertEquals(rows, activity.streamFragment.data.size());
        // past ten minutes the cache is stale and a start requests the feed again
        FeedData feedData = FeedData.findOneByFeed("feed");
        // 660000 ms moves the save eleven minutes back, so the next start must fetch again and
        // store a newer time.
        feedData.setUpdatedAt(new Date(System.currentTimeMillis() - 660000L));
        feedData.save();
        server = Harness.startFeed();
        Harness.startApp();
        assertTrue(FeedData.findOneByFeed("feed").getUpdatedAt().after(feedData.getUpdatedAt()));
    }

    @Test
    public void brainRanksReadTagsAboveSkippedTags() throws Exception {
        MainActivity activity = Harness.startApp();
        StreamFragment stream = activity.streamFragment;
        int read = indexOfTag(stream.data, "ai");
        int skipped = indexOfTag(stream.data, "budget");
        // Before training, the budget row sits above the ai row, so the test can see the order
        // flip.
        assertTrue(skipped < read);
        // The click records the ai row as read and saveSkipped records the budget row as skipped;
        // after a refresh the brain must put ai first.
        stream.listView.performItemClick(null, read, read);
        stream.saveSkipped(stream.data.get(skipped));
        idle();
        shadowOf(activity).clickMenuItem(MainActivity.MENU_REFRESH);
        Harness.waitForFeed(activity);
        assertTrue(indexOfTag(stream.data, "ai") < indexOfTag(stream.data, "budget"));
    }

    @Test
    public void settingsFilterTheStream() throws Exception {
        MainActivity activity = Harness.startApp();
        shadowOf(activity).clickMenuItem(MainActivity.MENU_SETTINGS);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.brain)).setChecked(false);
        ((SeekBar) dialog.findViewById(R.id.filterNews)).setProgress(50);
        // OK saves ranking off and news at 50, then calls onSettingsChanged on the fragment.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(50, activity.getSharedPreferences(Constants.PREF_GROUP, Context.MODE_PRIVATE).getInt(Constants.FILTER_NEWS, 100));
        // the cached feed is fresh, so the rows shown are filtered again without a new request
        int news = 0;
        int stories = 0;
        for (JSONObject row : activity.streamFragment.data) {
            // Only story rows have a context key, so ads are left out; news rows are found by
            // matching the serialized JSON as text.
            if (row.has("context")) {
                stories++;
                news += row.toString().contains("\"context\":\"news\"") ? 1 : 0;
            }
        }
        assertEquals(2, news);
        assertEquals(10, stories);
    }

    @Test
    public void refreshRequestsTheFeedAgain() throws Exception {
        MainActivity activity = Harness.startApp();
        long before = FeedData.findOneByFeed("feed").getUpdatedAt().getTime();
        // The short sleep makes sure the new save time is strictly later than the old one.
        Thread.sleep(5);
        shadowOf(activity).clickMenuItem(MainActivity.MENU_REFRESH);
        assertTrue(activity.streamFragment.isLoading());
        Harness.waitForFeed(activity);
        assertTrue(FeedData.findOneByFeed("feed").getUpdatedAt().getTime() > before);
    }

    @Test
    public void categoryMenuShowsOneContext() throws Exception {
        MainActivity activity = Harness.startApp();
        StreamFragment stream = activity.streamFragment;
        // The sports button toggles: the first click narrows the stream to sports and relabels the
        // button All, and the second click restores the label and all 14 rows.
        stream.contextMenuSports.performClick();
        assertEquals("All", stream.contextMenuSports.getText().toString());
        assertEquals("Sports", activity.getActionBar().getSubtitle());
        assertEquals(2, stream.data.size());
        for (JSONObject row : stream.data) {
            assertTrue(row.toString().contains("\"context\":\"sports\""));
        }
        stream.contextMenuSports.performClick();
        assertEquals("Sports", stream.contextMenuSports.getText().toString());
        assertEquals(null, activity.getActionBar().getSubtitle());
        assertEquals(14, stream.data.size());
    }

    @Test
    public void menuHidesWhileScrollingDown() throws Exception {
        StreamFragment stream = Harness.startApp().streamFragment;
        // height / 10 + 1 steps of 10 pixels scroll just past the menu height; e.g. a 48-pixel
        // menu takes 5 steps, 50 pixels, and ends fully hidden at a top margin of -48.
        int height = stream.contextMenuHeight;
        scrollDown(stream, height / 10 + 1);
        assertEquals(-height, topMargin(stream));
        // past the rows above and below the short ad row, the menu stays hidden
        scrollDown(stream, 60);
        assertEquals(-height, topMargin(stream));
        // Scrolling back up 10 pixels brings the menu down by the same amount, to 10 - height.
        stream.listView.scrollListBy(-10);
        idle();
        assertEquals(10 - height, topMargin(stream));
    }

    @Test
    public void openingAStoryShowsItAndRecordsItRead() throws Exception {
        MainActivity activity = Harness.startApp();
        StreamFragment stream = activity.streamFragment;
        // Row 1 is a story row, since the ads sit at 2 and 9.
        JSONObject row = stream.data.get(1);
        stream.listView.performItemClick(null, 1, 1);
        idle();
        assertEquals(Constants.BAYES_READ, category(row));
        // The click starts DetailActivity with the row's JSON, and building that activity from the
        // intent checks that every story title is shown.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        String text = ((TextView) detail.findViewById(R.id.detailText)).getText().toString();
        for (int x = 0; x < row.getJSONArray("stories").length(); x++) {
            assertTrue(text.contains(row.getJSONArray("stories").getJSONObject(x).getString("title")));
        }
    }

    @Test
    public void expandingSourcesRecordsASwipe() throws Exception {
        StreamFragment stream = Harness.startApp().streamFragment;
        View row = stream.adapter.getView(0, null, stream.listView);
        // The click reaches onStoryExpanded on the fragment, which must mark the row's JSON as
        // expanded and record a swipe.
        row.findViewById(R.id.sources).performClick();
        idle();
        assertTrue(stream.data.get(0).getBoolean("expanded"));
        // a row drawn again keeps its sources open
        row = stream.adapter.getView(0, null, stream.listView);
        assertEquals(View.VISIBLE, row.findViewById(R.id.storyTitles).getVisibility());
        assertEquals(Constants.BAYES_SWIPED, category(stream.data.get(0)));
    }

    @Test
    public void rowsScrolledPastAreSkipped() throws Exception {
        StreamFragment stream = Harness.startApp().streamFragment;
        // Eighty 10-pixel steps move 800 pixels; every row that has left the top is recorded as
        // skipped, while the first visible row has no record yet.
        scrollDown(stream, 80);
        int first = stream.listView.getFirstVisiblePosition();
        assertTrue(first > 2);
        assertEquals(Constants.BAYES_SKIPPED, category(stream.data.get(0)));
        assertEquals(Constants.BAYES_SKIPPED, category(stream.data.get(first - 1)));
        assertEquals(null, BayesStory.findByStoryId(stream.data.get(first).getJSONArray("stories").getJSONObject(0).getString("id")));
    }

    @Test
    public void aReadStoryIsNotLowered() throws Exception {
        StreamFragment stream = Harness.startApp().streamFragment;
        JSONObject row = stream.data.get(0);
        // The row is read, then swiped, then skipped; the later swipe and skip must not replace
        // the read.
        stream.onStoryClicked(row, 0);
        idle();
        stream.adapter.getView(0, null, stream.listView).findViewById(R.id.sources).performClick();
        stream.saveSkipped(row);
        idle();
        assertEquals(Constants.BAYES_READ, category(row));
    }
}
