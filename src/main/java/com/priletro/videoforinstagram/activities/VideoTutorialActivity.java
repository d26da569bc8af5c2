/*
 * Tutorial screen that shows one fixed YouTube video through the YouTube Android Player API and
 * closes when the continue button is tapped. onCreate starts player initialization with the API
 * key. On success the video is cued unless the player restored its own state. On a
 * user-recoverable failure an error dialog is shown, and its result comes back through
 * onActivityResult with RECOVERY_REQUEST and retries initialization. A screen view is sent to
 * analytics on creation.
 */
package com.priletro.videoforinstagram.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.priletro.videoforinstagram.MyApplication;
import com.priletro.videoforinstagram.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

public class VideoTutorialActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener{

    /**
     * Request code that links the error dialog to the retry in onActivityResult.
     */
    private static final int RECOVERY_REQUEST = 1;
    public static final String YOUTUBE_API_KEY = "YOUR_YOUTUBE_API_KEY";
    public static final String YOUTUBE_VIDEO_ID = "0bEW9uXv8ks";
    private YouTubePlayerView youTubeView;
    private Tracker mTracker;
    protected TextView btnContinue;

    /**
     * Starts this activity from the caller's context with no extras.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, VideoTutorialActivity.class);
        context.startActivity(starter);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_tutorial);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        youTubeView = findViewById(R.id.youtube_view);
        youTubeView.initialize(YOUTUBE_API_KEY, this);

        btnContinue = findViewById(R.id.btnContinue);

        btnContinue.setOnClickListener(v -> finish());

        initAnalytics();
    }

    private void initAnalytics() {
        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Activity~" + VideoTutorialActivity.class.getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // A restored player keeps its previous state, so it is not cued again; cueVideo loads the
        // video without starting playback.
        if (!wasRestored) {
            player.cueVideo(YOUTUBE_VIDEO_ID);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        // Errors the user cannot resolve show nothing.
        if (result.isUserRecoverableError()) {
            result.getErrorDialog(this, RECOVERY_REQUEST).show();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Retries for any result code, including a dismissed dialog.
        if (requestCode == RECOVERY_REQUEST) {
            // Retry initialization if user performed a recovery action
            getYouTubePlayerProvider().initialize(YOUTUBE_API_KEY, this);
        }
    }

    /**
     * Provider used for the retry; it is the same view initialized in onCreate.
     */
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        return youTubeView;
    }
}
