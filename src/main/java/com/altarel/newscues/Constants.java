/*
 * Shared string keys and settings: the preference group and keys that SettingsDialog reads and
 * writes, the values BayesStory stores as a story's category, the two classes CueBrain scores, and
 * the feed server's address.
 */
package com.altarel.newscues;

public class Constants {

    public static final String PREF_GROUP = "newscues";
    public static final String BRAIN = "brain";
    public static final String FILTER_NEWS = "filter_news";
    public static final String FILTER_SPORTS = "filter_sports";
    public static final String FILTER_TECH = "filter_tech";
    public static final String FILTER_BUSINESS = "filter_business";
    public static final String FILTER_ENTERTAINMENT = "filter_entertainment";

    // what the reader did with a story, saved in BayesStory
    public static final String BAYES_READ = "read";
    public static final String BAYES_SWIPED = "swiped";
    public static final String BAYES_SKIPPED = "skipped";

    // the categories CueBrain classifies into
    public static final String BAYES_CAT_YES = "yes";
    public static final String BAYES_CAT_NO = "no";

    // the feed server, a setting: -Dnewscues.base_url=http://host:port
    public static final String BASE_URL = System.getProperty("newscues.base_url", "http://localhost:8080");
    public static final String FEED_URI = "/feed";
}
