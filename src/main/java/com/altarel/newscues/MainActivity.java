/*
 * Hosts the stream: it finds the StreamFragment and loading view in its layout, adds Refresh and
 * Settings to the options menu, and gives the fragment methods to show or hide loading and to set
 * the action bar subtitle.
 */
package com.altarel.newscues;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class MainActivity extends Activity {

    public static final int MENU_REFRESH = 1;
    public static final int MENU_SETTINGS = 2;

    /**
     * Both are set in onCreate; the tests read them directly.
     */
    protected StreamFragment streamFragment;
    protected View loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        streamFragment = (StreamFragment) getFragmentManager().findFragmentById(R.id.streamFragment);
        loading = findViewById(R.id.loading);
    }

    public void showLoading() {
        loading.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loading.setVisibility(View.GONE);
    }

    /**
     * Shows the category under the app's name in the action bar; null clears it.
     */
    public void setHeaderText(String text) {
        getActionBar().setSubtitle(text);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_REFRESH, 0, "Refresh").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, MENU_SETTINGS, 0, "Settings");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_REFRESH) {
            // A refresh is ignored while a load is running, so repeated taps do not start a second
            // request.
            if (!streamFragment.isLoading()) {
                streamFragment.doRefresh();
            }
            return true;
        } else if (item.getItemId() == MENU_SETTINGS) {
            // The fragment is passed as the SettingsListener, so saving settings calls back into
            // the stream.
            new SettingsDialog(this, streamFragment).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
