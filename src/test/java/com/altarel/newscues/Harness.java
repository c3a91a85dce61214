/*
 * Test helpers shared by Launch and StreamTest: startFeed starts a FeedServer that serves a JSON
 * file on the port taken from Constants.BASE_URL, and startApp drives MainActivity through its
 * lifecycle and then waits for its first load to end.
 */
package com.altarel.newscues;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.URI;

import feedserver.FeedServer;

/**
 * Starts the feed stand-in on the port of Constants.BASE_URL, and the app as a user opens it.
 */
public class Harness {

    public static FeedServer startFeed() throws IOException {
        // getPort is -1 when the URL names no port.
        return new FeedServer(URI.create(Constants.BASE_URL).getPort(), "stubs/feed.json");
    }

    public static MainActivity startApp() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForFeed(activity);
        return activity;
    }

    /**
     * The main looper is paused under Robolectric: run it until the feed request has ended, 30 seconds at most.
     */
    public static void waitForFeed(MainActivity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        do {
            // The sleep gives the request's other threads time to finish, then idle runs whatever
            // they posted to the main looper.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (activity.streamFragment.isLoading() && System.currentTimeMillis() < end);
    }
}
