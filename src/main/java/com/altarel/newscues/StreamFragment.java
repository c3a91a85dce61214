/*
 * Shows a scrollable stream of story groups fetched as JSON from the feed service, cached in the
 * FeedData table, and ranked either by the CueBrain classifier or by per-category percentage
 * settings. checkForRefresh chooses between a network reload through StreamAdapter.loadData and
 * reuse of the cached feed. Both paths end in filterStories, which rebuilds the shared data list
 * the adapter renders, inserts ad rows and resets scroll state. Reading, expanding or scrolling
 * past a story records it as a BayesStory through saveBayesStory. A category bar at the top
 * narrows the stream to one context and slides with the list's scrolling. filterByBrain relies on
 * cueBrain, which doRefresh and checkForRefresh create before any filtering they start.
 */
package com.altarel.newscues;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altarel.newscues.db.BayesStory;
import com.altarel.newscues.db.FeedData;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamFragment extends Fragment implements SettingsListener, StreamNavigationListener {

    protected ListView listView;
    /**
     * Rows shown by the list. The same list object is handed to the ArrayAdapter, so filterStories
     * clears and refills it in place and then calls notifyDataSetChanged instead of replacing it.
     */
    protected List<JSONObject> data;
    /**
     * Last feed JSON, whether from the network or the cache. Both filter methods read its
     * "stories" array, and filterByUserSettings also reads its "context_ranks" object.
     */
    protected JSONObject feedResponse;
    protected StreamAdapter adapter;
    /**
     * Holds this fragment so anonymous inner classes can pass it to CueGroupView as its navigation
     * listener.
     */
    protected StreamFragment baseFragment;
    protected CueBrain cueBrain;
    /**
     * Row that onResume scrolls back to. onStoryClicked sets it to the clicked row, and doRefresh
     * resets it to 0.
     */
    protected int lastPosition = 0;
    /**
     * One banner shared by all ad rows. onPause destroys it, and getView creates it again on
     * demand.
     */
    protected MoPubView adView;
    /**
     * Set by the banner listener. getView calls loadAd only while this is false, so a loaded
     * banner moves between rows without reloading.
     */
    protected boolean adLoaded = false;
    /**
     * Data positions already saved as skipped since the last filterStories, so each row is
     * recorded as skipped at most once per listing.
     */
    protected Set<Integer> skippedRows;
    protected View contextMenu;
    protected TextView contextMenuNews, contextMenuSports, contextMenuTech, contextMenuEntmnt, contextMenuBusn;
    /**
     * Selected category, or "all". Both filters compare it case-insensitively with each story's
     * first context.
     */
    protected String currentContext = "all";
    protected int contextMenuHeight = 0;
    protected RelativeLayout.LayoutParams contextMenuLayoutParams;
    /**
     * Top of the first visible child at the previous onScroll. It is reset to 0 whenever the bar
     * is forced back to fully shown.
     */
    protected int lastScrollViewOffset = 0;

    /**
     * on create: inflate views and setup data
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_stream, container, false);
        baseFragment = this;
        data = new ArrayList<JSONObject>();
        // Bar height in pixels; the top margin never goes below its negative.
        contextMenuHeight = (int)getResources().getDimension(R.dimen.context_menu_height);
        contextMenu = rootView.findViewById(R.id.contextMenu);
        contextMenuLayoutParams = (RelativeLayout.LayoutParams)contextMenu.getLayoutParams();
        listView = (ListView)rootView.findViewById(R.id.listView);
        adapter = new StreamAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), DetailActivity.class);
                JSONObject storyData = data.get(position);
                // An ad row has no story to show.
                if ("ad".equals(storyData.optString("type"))) {
                    return;
                }
                // The detail screen receives the whole story group serialized as a string under
                // "data".
                intent.putExtra("data", storyData.toString());
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.fade_out_slow);
                // Runs after the detail activity starts. It records the story as read and
                // remembers the row, so returning to the stream scrolls back to it.
                onStoryClicked(storyData, position);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // mark rows scrolled past as skipped, then get current scroll offset
                int currOffset = 0;
                // Every row above the first visible one counts as skipped. Example:
                // firstVisibleItem 4 marks rows 0 to 3. Ad rows are marked too, but saveBayesStory
                // saves nothing for them because their type is not "story".
                for (int x = 0;x<firstVisibleItem;x++) {
                    if (!skippedRows.contains(x)) {
                        JSONObject story = data.get(x);
                        saveSkipped(story);
                        skippedRows.add(x);
                    }
                }
                // getTop of the first child is 0 or negative while that child is partly scrolled
                // off the top.
                if (listView.getChildAt(0) != null) {
                    currOffset = listView.getChildAt(0).getTop();
                }

                // get delta
                int delta = lastScrollViewOffset - currOffset;
                // A change of more than 50 pixels in one callback moves the bar by nothing. This
                // happens when another child becomes the first visible one and its top replaces
                // the old reference.
                if (Math.abs(delta) > 50) {
                    delta = 0;
                }

                // handle force show / hide
                // The menu moves by the same distance the list scrolled: up to hide it while
                // scrolling down, down to reveal it while scrolling up.
                int margin = contextMenuLayoutParams.topMargin - delta;

                // apply margin
                if (Math.abs(margin) > contextMenuHeight) {
                    // Example with a bar height of 48: a margin of -40 with a delta of 20 gives
                    // -60, which is clamped to -48 and leaves the bar fully hidden. A margin of 0
                    // with a delta of 30 gives -30, which is kept.
                    margin = -contextMenuHeight;
                }
                // The resting margin of 0 (bar fully shown) is the upper limit.
                if (margin > 0) {
                    margin = 0;
                }
                setContextMenuTopMargin(margin);

                lastScrollViewOffset = currOffset;
            }
        });
        contextMenuNews = (TextView)rootView.findViewById(R.id.contextMenuNews);
        contextMenuNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each category button toggles: tapping the selected one goes back to "all". The
                // choice is tracked, the bar is restyled, and the stream is rebuilt from
                // feedResponse without going to the network. The other four buttons repeat this
                // pattern with their own context.
                if (!currentContext.equalsIgnoreCase("news")) {
                    currentContext = "news";
                } else {
                    currentContext = "all";
                }
                ((MainApplication)getActivity().getApplication()).trackEvent("stream", "context menu", currentContext);
                updateContextMenu();
                filterStories();
            }
        });

        contextMenuSports = (TextView)rootView.findViewById(R.id.contextMenuSports);
        contextMenuSports.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!currentContext.equalsIgnoreCase("sports")) {
                    currentContext = "sports";
                } else {
                    currentContext = "all";
                }
                ((MainApplication)getActivity().getApplication()).trackEvent("stream", "context menu", currentContext);
                updateContextMenu();
                filterStories();
            }
        });

        contextMenuTech = (TextView)rootView.findViewById(R.id.contextMenuTech);
        contextMenuTech.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!currentContext.equalsIgnoreCase("tech")) {
                    currentContext = "tech";
                } else {
                    currentContext = "all";
                }
                ((MainApplication)getActivity().getApplication()).trackEvent("stream", "context menu", currentContext);
                updateContextMenu();
                filterStories();
            }
        });

        contextMenuBusn = (TextView)rootView.findViewById(R.id.contextMenuBusn);
        contextMenuBusn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!currentContext.equalsIgnoreCase("business")) {
                    currentContext = "business";
                } else {
                    currentContext = "all";
                }
                ((MainApplication)getActivity().getApplication()).trackEvent("stream", "context menu", currentContext);
                updateContextMenu();
                filterStories();
            }
        });

        contextMenuEntmnt = (TextView)rootView.findViewById(R.id.contextMenuEntmnt);
        contextMenuEntmnt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!currentContext.equalsIgnoreCase("entertainment")) {
                    currentContext = "entertainment";
                } else {
                    currentContext = "all";
                }
                ((MainApplication)getActivity().getApplication()).trackEvent("stream", "context menu", currentContext);
                updateContextMenu();
                filterStories();
            }
        });

        return rootView;
    }

    public void setContextMenuTopMargin(int margin) {
        // Only the top edge changes; the other margins are kept from the shared layout params.
        // Calling setLayoutParams again makes the view lay out with the new margin.
        contextMenuLayoutParams.setMargins(contextMenuLayoutParams.leftMargin, margin, contextMenuLayoutParams.rightMargin, contextMenuLayoutParams.bottomMargin);
        contextMenu.setLayoutParams(contextMenuLayoutParams);
    }

    public void updateContextMenu() {
        // Resets all five buttons to their default labels and colors, then highlights the selected
        // one. That button is relabeled "All" because tapping it again clears the filter, and the
        // activity header shows the category name. "all" clears the header with null, while an
        // unknown context leaves every button plain and the header unchanged.
        contextMenuNews.setText("News");
        contextMenuSports.setText("Sports");
        contextMenuTech.setText("Tech");
        contextMenuBusn.setText("Busn");
        contextMenuEntmnt.setText("Entmnt");
        contextMenuNews.setBackgroundColor(getResources().getColor(R.color.contextMenuBack));
        contextMenuNews.setTextColor(getResources().getColor(R.color.contextMenuText));
        contextMenuSports.setBackgroundColor(getResources().getColor(R.color.contextMenuBack));
        contextMenuSports.setTextColor(getResources().getColor(R.color.contextMenuText));
        contextMenuTech.setBackgroundColor(getResources().getColor(R.color.contextMenuBack));
        contextMenuTech.setTextColor(getResources().getColor(R.color.contextMenuText));
        contextMenuBusn.setBackgroundColor(getResources().getColor(R.color.contextMenuBack));
        contextMenuBusn.setTextColor(getResources().getColor(R.color.contextMenuText));
        contextMenuEntmnt.setBackgroundColor(getResources().getColor(R.color.contextMenuBack));
        contextMenuEntmnt.setTextColor(getResources().getColor(R.color.contextMenuText));
        if (currentContext.equalsIgnoreCase("news")) {
            contextMenuNews.setText("All");
            contextMenuNews.setBackgroundColor(getResources().getColor(R.color.contextMenuBackOn));
            contextMenuNews.setTextColor(getResources().getColor(R.color.contextMenuTextOn));
            ((MainActivity)getActivity()).setHeaderText("News");
        } else if (currentContext.equalsIgnoreCase("sports")) {
            contextMenuSports.setText("All");
            contextMenuSports.setBackgroundColor(getResources().getColor(R.color.contextMenuBackOn));
            contextMenuSports.setTextColor(getResources().getColor(R.color.contextMenuTextOn));
            ((MainActivity)getActivity()).setHeaderText("Sports");
        } else if (currentContext.equalsIgnoreCase("tech")) {
            contextMenuTech.setText("All");
            contextMenuTech.setBackgroundColor(getResources().getColor(R.color.contextMenuBackOn));
            contextMenuTech.setTextColor(getResources().getColor(R.color.contextMenuTextOn));
            ((MainActivity)getActivity()).setHeaderText("Tech");
        } else if (currentContext.equalsIgnoreCase("business")) {
            contextMenuBusn.setText("All");
            contextMenuBusn.setBackgroundColor(getResources().getColor(R.color.contextMenuBackOn));
            contextMenuBusn.setTextColor(getResources().getColor(R.color.contextMenuTextOn));
            ((MainActivity)getActivity()).setHeaderText("Business");
        } else if (currentContext.equalsIgnoreCase("entertainment")) {
            contextMenuEntmnt.setText("All");
            contextMenuEntmnt.setBackgroundColor(getResources().getColor(R.color.contextMenuBackOn));
            contextMenuEntmnt.setTextColor(getResources().getColor(R.color.contextMenuTextOn));
            ((MainActivity) getActivity()).setHeaderText("Entertainment");
        }
        if (currentContext.equalsIgnoreCase("all")) {
            ((MainActivity) getActivity()).setHeaderText(null);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    public void setupCueBrain() {
        // Builds a new classifier and trains it synchronously on the calling thread.
        cueBrain = new CueBrain();
        cueBrain.train();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the screen after the cache window has passed
        // reloads the feed.
        checkForRefresh();
        ((MainApplication)getActivity().getApplication()).trackScreen("stream");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            // The banner is released on pause. The next ad row that getView builds creates a fresh
            // banner and loads it.
            adView.destroy();
            adView = null;
            adLoaded = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the remembered row and shows the bar fully. The offset baseline is reset so the
        // next onScroll measures its delta from 0.
        listView.setSelection(lastPosition);
        lastScrollViewOffset = 0;
        setContextMenuTopMargin(0);
    }

    @Override
    public void onSettingsChanged() {
        // checkForRefresh only redraws rows already shown, so they are filtered again here with
        // the new settings.
        if (!data.isEmpty()) {
            filterStories();
        }
        checkForRefresh();
    }

    public void doRefresh() {
        // The brain is retrained before the request is sent, so it is ready when the response
        // arrives and triggers filterStories. loadData returns at once and does nothing while an
        // earlier load is still running.
        setupCueBrain();
        lastPosition=0;
        adapter.loadData();
        ((MainApplication)getActivity().getApplication()).trackEvent("stream", "refresh", "refresh");
    }

    public boolean isLoading() {
        return adapter.isLoading();
    }

    @Override
    public void onStoryClicked(JSONObject story, int row) {
        saveRead(story);
        lastPosition = row;
    }

    @Override
    public void onStoryExpanded(JSONObject story, int row, boolean expanded) {
        // Both expanding and collapsing are saved as swiped. The flag is stored on the row object
        // in data, which getView passes to CueGroupView.setData whenever it rebuilds that row.
        saveSwiped(story);
        try {
            data.get(row).put("expanded", expanded);
            if (expanded) {
                ((MainApplication) getActivity().getApplication()).trackEvent("stream", "sources", "expanded");
            } else {
                ((MainApplication) getActivity().getApplication()).trackEvent("stream", "sources", "collapsed");
            }
        } catch (JSONException je) {
            Log.e("stream", "error setting expanded state: " + je.getLocalizedMessage());
        }
    }

    /**
     * Adapter over the fragment's data list. It fetches the feed and builds one view per row: a
     * banner container for ad rows and a CueGroupView for story rows.
     */
    protected class StreamAdapter extends ArrayAdapter<JSONObject> {

        /**
         * Prevents overlapping requests. It is cleared on success and on each failure overload.
         */
        protected Boolean loading = false;

        public StreamAdapter() {
            // Resource id 0 is passed because getView inflates its own layouts and never uses a
            // default one.
            super(getActivity(), 0, data);
        }

        public int getSize() {
            return data.size();
        }

        public boolean isLoading() {
            return loading;
        }

        public void loadData() {
            if (!loading) {
                loading = true;
                ((MainActivity)getActivity()).showLoading();
                String url = Constants.BASE_URL + Constants.FEED_URI;
                AsyncHttpClient client = new AsyncHttpClient();
                client.setTimeout(30000);
                client.get(url, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        feedResponse = response;
                        // The response is cached under the single key "feed", updating the
                        // existing record or creating it. It is stamped with the current time,
                        // which checkForRefresh compares against.
                        FeedData oldData = FeedData.findOneByFeed("feed");
                        if (oldData == null) {
                            oldData = new FeedData();
                            oldData.setFeed("feed");
                        }
                        oldData.setData(feedResponse.toString());
                        oldData.setUpdatedAt(new Date());
                        oldData.save();
                        loading = false;
                        ((MainActivity)getActivity()).hideLoading();
                        filterStories();
                    }

                    // android-async-http reports a failure through the overload that fits its body:
                    // no body or a JSON one comes here, plain text in the String overload below.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // Both structured failure overloads forward to the String one, so the
                        // loading reset lives in one place.
                        onFailure(statusCode, headers, (String) null, throwable);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        onFailure(statusCode, headers, (String) null, throwable);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // After a failure, the previous rows and cached feed stay as they were.
                        // The cache timestamp is unchanged, so a later checkForRefresh on a stale
                        // cache requests the feed again.
                        loading = false;
                        ((MainActivity)getActivity()).hideLoading();
                    }
                });
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout returnView;
            // Returns null for positions past the end, when no inflater is available, or when
            // building the row throws. Each call inflates a new view; convertView is never reused.
            if (position >= getCount()) {
                returnView = null;
            } else {
                JSONObject item = data.get(position);
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    try {
                        if (item.getString("type") == "ad") {
                            // Ad rows get a new container, and the single shared banner is placed
                            // in whichever container was built most recently.
                            returnView = (RelativeLayout) inflater.inflate(R.layout.view_streambanner, parent, false);
                            if (adView == null) {
                                // First ad row since the fragment was created or last paused. The
                                // banner is inflated without a parent, and its listener keeps
                                // adLoaded in step with load results.
                                adView = (MoPubView)inflater.inflate(R.layout.ad_view, null, false);
                                adView.setAdUnitId(getResources().getString(R.string.mopub_ad_id));
                                adView.setBannerAdListener(new MoPubView.BannerAdListener() {
                                    @Override
                                    public void onBannerLoaded(MoPubView banner) {
                                        adLoaded = true;
                                    }

                                    @Override
                                    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                                        Log.i("ad","did not load ad: " + errorCode.toString());
                                        adLoaded = false;
                                    }

                                    @Override
                                    public void onBannerClicked(MoPubView banner) {
                                    }

                                    @Override
                                    public void onBannerExpanded(MoPubView banner) {
                                    }

                                    @Override
                                    public void onBannerCollapsed(MoPubView banner) {
                                    }
                                });
                            } else {
                                // A view can have only one parent, so the shared banner is
                                // detached from the previous ad row's container before being added
                                // here.
                                RelativeLayout vParent = (RelativeLayout)adView.getParent();
                                if (vParent != null) {
                                    vParent.removeView(adView);
                                }
                            }
                            RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            lParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            returnView.addView(adView, lParams);
                            if (!adLoaded) {
                                // Loads only when nothing has loaded yet or the last attempt
                                // failed.
                                adView.loadAd();
                            }
                        } else {
                            // Story rows get a group view with the fragment as listener for click
                            // and expand callbacks, plus the row's position in data.
                            CueGroupView itemView = (CueGroupView) inflater.inflate(R.layout.view_cuegroup, parent, false);
                            itemView.setStreamNavigationListener(baseFragment);
                            itemView.setData(item, position, getActivity());
                            returnView = itemView;
                        }
                    } catch (Exception je) {
                        Log.e("stream", "error creating row: " + je.getLocalizedMessage());
                        returnView = null;
                    }
                } else {
                    returnView = null;
                }
            }
            return returnView;
        }
    }

    public void filterStories() {

        // filter by brain or by user settings
        data.clear();
        // The BRAIN preference defaults to true, so the classifier ranks the stream unless the
        // user turns it off.
        SharedPreferences prefs = getActivity().getSharedPreferences(Constants.PREF_GROUP, Context.MODE_PRIVATE);
        if (prefs.getBoolean(Constants.BRAIN,true)) {
            data.addAll(filterByBrain());
        } else {
            data.addAll(filterByUserSettings());
        }

        // add ads
        Integer ads[] = {2,9,20};
        // Ads are inserted in ascending order, and each insertion shifts later rows, so the
        // targets are final positions. Example: 25 stories give ads at 2, 9 and 20, for 28 rows.
        // With 5 stories only the ad at 2 is inserted; the list grows to 6, and 9 is not below 6.
        // An empty list gets no ads.
        for (int x = 0;x < ads.length;x++) {
            try {
                JSONObject ad = new JSONObject();
                ad.put("type", "ad");
                if (ads[x] < data.size()) {
                    data.add(ads[x], ad);
                }
            } catch (JSONException je) {
                Log.e("ad", "error setting up ads: " + je.getLocalizedMessage());
            }
        }

        // display
        skippedRows = new HashSet<Integer>();
        // skippedRows is replaced because its indexes now point to different stories. The list
        // jumps to the top and the bar is fully shown.
        adapter.notifyDataSetChanged();
        listView.setSelection(0);
        lastScrollViewOffset = 0;
        setContextMenuTopMargin(0);
    }

    public List<JSONObject> filterByBrain() {
        // Keeps stories in the current context and scores each from its similarity and the
        // classifier's verdict. Returns them sorted by that boost, highest first. Any failure ends
        // the loop and returns the stories collected so far, still sorted.
        List<JSONObject> storyArray = new ArrayList<JSONObject>();
        try {

            Date now = new Date();
            // published_at is parsed as a UTC timestamp in exactly this form; any other form
            // throws and ends the loop.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

            JSONArray stories = feedResponse.getJSONArray("stories");
            for (int x = 0; x < stories.length(); x++) {
                JSONObject story = stories.getJSONObject(x);
                // Changes the feedResponse objects in place. The click handler and getView check
                // this tag for "ad", and saveBayesStory checks it for "story".
                story.put("type", "story");
                // A story with no contexts counts as "news"; otherwise only its first listed
                // context is used.
                String context = "news";
                if (story.has("context") && story.getJSONArray("context").length() > 0) {
                    context = story.getJSONArray("context").getJSONObject(0).getString("context");
                }
                if (currentContext.equalsIgnoreCase("all") || currentContext.equalsIgnoreCase(context)) {
                    List<String> bayesCues = new ArrayList<String>();
                    JSONArray cues = story.getJSONArray("cues");
                    for (int y = 0; y < cues.length(); y++) {
                        JSONObject item = cues.getJSONObject(y);
                        if (item.has("tag")) {
                            bayesCues.add(item.getString("tag"));
                        }
                    }
                    bayesCues.add(context); // throw on the context to help refine
                    String category = cueBrain.classify(bayesCues);
                    if (category != null && category.equalsIgnoreCase(Constants.BAYES_CAT_YES)) {
                        JSONObject firstStory = story.getJSONArray("stories").getJSONObject(0);
                        Date date = formatter.parse(firstStory.getString("published_at"));
                        // Age is taken from the first story in the group. The long millisecond
                        // difference is divided to whole seconds before it becomes a float.
                        float ageInSeconds = (now.getTime() - date.getTime()) / 1000;
                        // Example: 6 hours old is 21600 s, giving 1 + 43200 / 21600 / 2 = 2. At 24
                        // hours the multiplier is 1.25, and it moves toward 1 as stories get
                        // older.
                        float freshnessMultiplier = 1 + (43200f / ageInSeconds / 2); // 12 hour fading to promote newer stories
                        story.put("boost", story.getDouble("similarity") * freshnessMultiplier);
                        story.put("boost_category", Constants.BAYES_CAT_YES);
                    } else {
                        story.put("boost_category", Constants.BAYES_CAT_NO);
                        // Rejected stories keep 80 percent of their similarity. Wanted ones get
                        // their similarity times the freshness multiplier, so they usually rank
                        // above rejected ones.
                        story.put("boost", story.getDouble("similarity") * .8); // bury the unwanted
                    }
                    storyArray.add(story);
                }
            }
        } catch (Exception je) {
            Log.e("data", "could not filter stories by brain: " + je.getMessage());
            je.printStackTrace();
        }
        // sort by boost
        Collections.sort(storyArray, new Comparator<JSONObject>() {
            // Sorts by boost in descending order. If either object lacks a numeric boost, the pair
            // compares as equal.
            public int compare(JSONObject o1, JSONObject o2) {
                int returnVal = 0;
                try {
                    Double d1 = o1.getDouble("boost");
                    Double d2 = o2.getDouble("boost");
                    returnVal = d2.compareTo(d1); // reverse order
                } catch (Exception je) {

                }
                return returnVal;
            }
        });
        return storyArray;
    }

    public List<JSONObject> filterByUserSettings() {
        SharedPreferences prefs = getActivity().getSharedPreferences(Constants.PREF_GROUP, Context.MODE_PRIVATE);
        // Each setting is an integer percent, default 100, converted to a fraction. Example: 40
        // becomes 0.4.
        float newsFilter = (float)prefs.getInt(Constants.FILTER_NEWS,100)/100;
        float sportsFilter = (float)prefs.getInt(Constants.FILTER_SPORTS,100)/100;
        float techFilter = (float)prefs.getInt(Constants.FILTER_TECH,100)/100;
        float businessFilter = (float)prefs.getInt(Constants.FILTER_BUSINESS,100)/100;
        float entertainmentFilter = (float)prefs.getInt(Constants.FILTER_ENTERTAINMENT, 100) / 100;
        Map<String, Float> rankFilters = new HashMap<String, Float>();
        rankFilters.put("news", newsFilter);
        rankFilters.put("tech", techFilter);
        rankFilters.put("sports", sportsFilter);
        rankFilters.put("business", businessFilter);
        rankFilters.put("entertainment", entertainmentFilter);
        List<JSONObject> storyArray = new ArrayList<JSONObject>();
        try {
            JSONObject contextRanks = feedResponse.getJSONObject("context_ranks");
            JSONArray stories = feedResponse.getJSONArray("stories");
            for (int x = 0; x < stories.length(); x++) {
                JSONObject story = stories.getJSONObject(x);
                story.put("type", "story");
                String context = "news";
                if (story.has("context") && story.getJSONArray("context").length() > 0) {
                    context = story.getJSONArray("context").getJSONObject(0).getString("context");
                }
                if (currentContext.equalsIgnoreCase("all") || currentContext.equalsIgnoreCase(context)) {
                    // A story is kept when its context_rank is below that fraction of its
                    // context's total in context_ranks. Example: a total of 40 with a 50 percent
                    // setting keeps ranks 0 to 19, since 19 < 20 but 20 is not.
                    Integer contextRank = story.getInt("context_rank");
                    Float filterValue = rankFilters.get(context);
                    Double totalRanks = contextRanks.getDouble(context);
                    if (contextRank.floatValue() < (totalRanks * filterValue)) {
                        storyArray.add(stories.getJSONObject(x));
                    }
                }
            }
        } catch (JSONException je) {
            // A JSON error ends the scan and returns what was collected so far, in feed order with
            // no sorting.
            Log.e("data", "could not filter stories by user settings: " + je.getLocalizedMessage());
        }
        return storyArray;
    }

    public void checkForRefresh() {
        FeedData feedData = FeedData.findOneByFeed("feed");
        // Because of Math.abs, a cache stamped in the future after a clock change also counts as
        // stale once the gap passes 600000 ms.
        Date now = new Date();
        // cached feed is used for up to 10 minutes
        if (feedData == null || Math.abs(now.getTime() - feedData.getUpdatedAt().getTime()) > 600000L) {
            doRefresh();
        } else {
            if (cueBrain == null) {
                setupCueBrain();
            }
            // With no rows yet, the cached JSON is parsed and filtered. Otherwise the existing
            // rows are only redrawn and scrolled to the top, keeping their current filtering.
            if (data.isEmpty()) {
                try {
                    feedResponse = new JSONObject(feedData.getData());
                    filterStories();
                } catch (Exception e) {
                    Log.e("stream", "could not parse db feed data: " + feedResponse);
                }
            } else {
                adapter.notifyDataSetChanged();
                listView.setSelection(0);
            }
        }
    }

    public void saveSwiped(JSONObject story) {
        saveBayesStory(story, Constants.BAYES_SWIPED);
    }

    public void saveRead(JSONObject story) {
        saveBayesStory(story, Constants.BAYES_READ);
    }

    public void saveSkipped(JSONObject story) {
        saveBayesStory(story, Constants.BAYES_SKIPPED);
    }


    protected void saveBayesStory(final JSONObject story, final String category) {
        // listView.post defers the database work to a later pass of the main thread's queue, so
        // the scroll or click callback that triggers it returns first.
        Runnable saveBayesRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Only story rows are recorded; ad rows do nothing.
                    if (story.getString("type").equalsIgnoreCase("story")) {

                        // build up cues
                        List<String> bayesCues = new ArrayList<String>();
                        JSONArray cues = story.getJSONArray("cues");
                        for (int y = 0; y < cues.length(); y++) {
                            JSONObject item = cues.getJSONObject(y);
                            if (item.has("tag")) {
                                bayesCues.add(item.getString("tag"));
                            }
                        }

                        // save individual stories
                        JSONArray stories = story.getJSONArray("stories");
                        for (int y = 0; y < stories.length(); y++) {
                            JSONObject item = stories.getJSONObject(y);
                            String storyId = item.getString("id");
                            BayesStory needToSaveStory = BayesStory.findByStoryId(storyId);
                            // don't update if we've already seen it
                            if (needToSaveStory != null) {
                                // Category precedence: read is never overwritten, swiped is never
                                // downgraded to skipped, and an unchanged category is not
                                // rewritten. Example: a story skipped and then read becomes read,
                                // while one read and then skipped stays read.
                                if (needToSaveStory.getCategory().equals(Constants.BAYES_READ)) {
                                    continue;
                                } else if (needToSaveStory.getCategory().equals(Constants.BAYES_SWIPED) && category.equals(Constants.BAYES_SKIPPED)) {
                                    continue;
                                } else if (needToSaveStory.getCategory().equals(category)) {
                                    continue;
                                }
                            } else {
                                needToSaveStory = new BayesStory();
                                needToSaveStory.setStoryId(storyId);
                            }
                            needToSaveStory.setCategory(category);
                            String title = item.getString("title");
                            String teaser = item.getString("teaser");
                            if (title != null && !title.isEmpty()) {
                                needToSaveStory.setTitle(title);
                            } else {
                                needToSaveStory.setTitle("");
                            }
                            if (teaser != null && !teaser.isEmpty()) {
                                needToSaveStory.setTeaser(teaser);
                            } else {
                                needToSaveStory.setTeaser("");
                            }
                            // The context saved here is the item's own field, not the group's
                            // first context entry that the filters use.
                            needToSaveStory.setContext(item.getString("context"));
                            needToSaveStory.setUpdatedAt(new Date());
                            // Cues are stored as one comma-joined string; tags a, b and c become
                            // "a,b,c". With no tags, setCues is not called, so an existing record
                            // keeps its earlier cues.
                            if (bayesCues.size() > 0) {
                                String bCues = "";
                                for (String cue : bayesCues) {
                                    if (bCues != "") {
                                        bCues += ",";
                                    }
                                    bCues += cue;
                                }
                                needToSaveStory.setCues(bCues);
                            }

                            // save story
                            needToSaveStory.save();
                        }
                    }
                } catch (Exception e) {
                    // Any error abandons the rest of the group; stories already saved stay saved.
                    Log.e("stream", "could not save bayes story: " + e.getLocalizedMessage());
                }
            }
        };
        listView.post(saveBayesRunnable);
    }
}
