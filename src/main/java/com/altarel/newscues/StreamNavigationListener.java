/*
 * Row callbacks for a tap and for a sources list opened or closed.
 */
package com.altarel.newscues;

import org.json.JSONObject;

public interface StreamNavigationListener {
    void onStoryClicked(JSONObject story, int row);

    void onStoryExpanded(JSONObject story, int row, boolean expanded);
}
