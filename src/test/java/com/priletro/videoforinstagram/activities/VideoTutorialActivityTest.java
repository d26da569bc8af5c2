/*
 * Tests the tutorial screen's YouTube player. Opened through its start helper, the screen must cue
 * the tutorial video, and Continue must close it. Of the initialization failures, only one the
 * library can recover from may offer a dialog, and the result of that recovery must retry the cue.
 */
package com.priletro.videoforinstagram.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayerView;
import com.priletro.videoforinstagram.AppTest;
import com.priletro.videoforinstagram.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VideoTutorialActivityTest extends AppTest {

    private VideoTutorialActivity open() {
        // startedBy gives the intent that the start helper sends, so the screen opens exactly as
        // the app opens it.
        return Robolectric.buildActivity(VideoTutorialActivity.class, startedBy(VideoTutorialActivity::start)).setup().get();
    }

    @Test
    public void cuesTheTutorialAndContinueCloses() {
        VideoTutorialActivity activity = open();
        // In these tests the player view exposes the cued video through getText, so the id can be
        // compared directly.
        assertEquals("0bEW9uXv8ks", ((YouTubePlayerView) activity.findViewById(R.id.youtube_view)).getText().toString());
        activity.findViewById(R.id.btnContinue).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyARecoverableErrorOffersRecoveryWhoseResultRetries() {
        VideoTutorialActivity activity = open();
        YouTubePlayerView player = activity.findViewById(R.id.youtube_view);
        // Clearing the text lets the last assertion tell a fresh cue apart from the first one.
        player.setText("");

        activity.onInitializationFailure(player, YouTubeInitializationResult.INTERNAL_ERROR);
        // INTERNAL_ERROR is not recoverable, so no dialog may appear.
        assertNull(ShadowDialog.getLatestDialog());
        // SERVICE_MISSING is recoverable, and its dialog's positive button starts the recovery
        // activity.
        activity.onInitializationFailure(player, YouTubeInitializationResult.SERVICE_MISSING);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returning RESULT_OK for that activity must make the screen initialize the player again
        // and cue the video anew.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0bEW9uXv8ks", player.getText().toString());
    }
}
