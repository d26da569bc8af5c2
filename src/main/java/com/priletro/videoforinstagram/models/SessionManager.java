/*
 * Wraps one private preferences file that holds the auto-download flag. Every instance opened on
 * the same context reads the same file, so a value one instance sets is seen by any other.
 */
package com.priletro.videoforinstagram.models;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings, kept in SharedPreferences so that they outlive the app.
 */
public class SessionManager {

    private static final String PREF_NAME = "VideoForInstagram";
    private static final String KEY_AUTO_DOWNLOAD = "autoDownload";
    private SharedPreferences mPreferences;

    public SessionManager(Context context) {
        mPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean getAutoDownload() {
        // Reads false until the flag is first set, so auto-download starts off.
        return mPreferences.getBoolean(KEY_AUTO_DOWNLOAD, false);
    }

    public void setAutoDownload(boolean autoDownload) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // already sees the new value.
        mPreferences.edit().putBoolean(KEY_AUTO_DOWNLOAD, autoDownload).apply();
    }
}
