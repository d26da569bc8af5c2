/*
 * Sets up app-wide state once per process. On Android 8 and later it registers the notification
 * channel that the app's notices are posted to. It also hands out a single analytics tracker, made
 * the first time a screen asks for it and kept for the life of the process.
 */
package com.priletro.videoforinstagram;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class MyApplication extends Application {

    private static final String TRACKING_ID = "UA-00000000-1";
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every notification is built for this channel; from Android 8 on, none shows without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("VideoForInstagram",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * The one tracker of the app, made on first use.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return mTracker;
    }
}
