/*
 * Called after the settings dialog has saved new preferences.
 */
package com.altarel.newscues;

public interface SettingsListener {
    void onSettingsChanged();
}
