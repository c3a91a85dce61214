/*
 * Builds the settings dialog from the stored preferences and writes them back only when OK is
 * pressed. The constructor loads the checkbox and five seek bars into an inflated view; the OK
 * handler reads those same views, saves them with apply and then calls the listener, so the
 * listener sees the new values. Cancel closes the dialog and saves nothing.
 */
package com.altarel.newscues;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

/**
 * The reader's settings: brain ranking on or off, and how much of each context to show (0-100%).
 */
public class SettingsDialog {

    /**
     * FILTERS and SEEK_BARS are parallel: index x pairs a preference key with its seek bar, so
     * both arrays must keep the same order and length.
     */
    protected static final String[] FILTERS = {Constants.FILTER_NEWS, Constants.FILTER_SPORTS, Constants.FILTER_TECH,
            Constants.FILTER_BUSINESS, Constants.FILTER_ENTERTAINMENT};
    protected static final int[] SEEK_BARS = {R.id.filterNews, R.id.filterSports, R.id.filterTech, R.id.filterBusiness,
            R.id.filterEntertainment};

    protected AlertDialog.Builder builder;

    public SettingsDialog(Context context, final SettingsListener listener) {
        final SharedPreferences prefs = context.getSharedPreferences(Constants.PREF_GROUP, Context.MODE_PRIVATE);
        final View view = View.inflate(context, R.layout.dialog_settings, null);
        final CheckBox brain = (CheckBox) view.findViewById(R.id.brain);
        // When nothing is saved yet, ranking defaults to on and every filter to 100.
        brain.setChecked(prefs.getBoolean(Constants.BRAIN, true));
        for (int x = 0; x < FILTERS.length; x++) {
            ((SeekBar) view.findViewById(SEEK_BARS[x])).setProgress(prefs.getInt(FILTERS[x], 100));
        }
        builder = new AlertDialog.Builder(context)
                .setTitle("Settings")
                .setMessage("Filters: news, sports, tech, business, entertainment")
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = prefs.edit().putBoolean(Constants.BRAIN, brain.isChecked());
                        for (int x = 0; x < FILTERS.length; x++) {
                            editor.putInt(FILTERS[x], ((SeekBar) view.findViewById(SEEK_BARS[x])).getProgress());
                        }
                        // apply updates the in-memory preferences at once and writes to disk
                        // later, so onSettingsChanged already reads the new values.
                        editor.apply();
                        listener.onSettingsChanged();
                    }
                });
    }

    public AlertDialog show() {
        return builder.show();
    }
}
