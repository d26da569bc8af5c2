/*
 * Runs VideoViewerActivity under Robolectric over three saved videos and one photo. It checks
 * which file the VideoView plays when playback ends, when the media controller's previous and next
 * listeners fire, and when the start position is out of range, and what share, repost and delete
 * do. Each test opens a fresh activity through VideoViewerActivity.start, reads the playing URI
 * from the VideoView's shadow, and fires the listeners through reflection.
 */
package com.priletro.videoforinstagram.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.VideoView;

import com.priletro.videoforinstagram.AppTest;
import com.priletro.videoforinstagram.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoViewerActivityTest extends AppTest {

    private File first, second, third;

    @Before
    public void saveVideos() throws Exception {
        // The assertions expect the order first, second, third, which is descending by the number
        // passed to saved, and never photo.jpg. So position 0 is first.mp4 and position 2 is
        // third.mp4.
        third = saved("third.mp4", 1000);
        first = saved("first.mp4", 3000);
        second = saved("second.mp4", 2000);
        saved("photo.jpg", 4000);
    }

    /**
     * setup() runs the activity through create, start and resume with the intent that the start
     * call hands to startedBy.
     */
    private VideoViewerActivity open(int position) {
        return Robolectric.buildActivity(VideoViewerActivity.class,
                startedBy(from -> VideoViewerActivity.start(from, position))).setup().get();
    }

    private static String playing(VideoViewerActivity activity) {
        return shadowOf((VideoView) activity.findViewById(R.id.videoView)).getVideoURIString();
    }

    /** Taps the media controller's next or previous. */
    private static void tap(VideoViewerActivity activity, String listener) {
        // Passes a null View, so this works only while the listeners ignore their argument; a
        // renamed field makes getField fail.
        ReflectionHelpers.<View.OnClickListener>getField(activity, listener).onClick(null);
    }

    @Test
    public void playsFromThePositionAndMovesOnWithAnAdEveryThirdTap() {
        VideoViewerActivity activity = open(1);
        assertEquals(second.getPath(), playing(activity));
        // Ends playback by calling the completion listener directly with no player, which moves
        // from second.mp4 on to third.mp4.
        shadowOf((VideoView) activity.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(null);
        assertEquals(third.getPath(), playing(activity));

        tap(activity, "onClickListenerPrevious");
        assertEquals(second.getPath(), playing(activity));
        tap(activity, "onClickListenerPrevious");
        assertEquals(first.getPath(), playing(activity));
        // The third tap, counting both listeners, leaves first.mp4 playing; the fourth moves on
        // again.
        tap(activity, "onClickListenerNext");
        assertEquals(first.getPath(), playing(activity));
        tap(activity, "onClickListenerNext");
        assertEquals(second.getPath(), playing(activity));
    }

    @Test
    public void thePositionStaysInRangeAtBothEnds() {
        // Positions are clamped: 99 gives the last video and -2 the first.
        assertEquals(third.getPath(), playing(open(99)));
        VideoViewerActivity activity = open(-2);
        assertEquals(first.getPath(), playing(activity));

        tap(activity, "onClickListenerPrevious");
        tap(activity, "onClickListenerPrevious");
        assertEquals(first.getPath(), playing(activity));
        tap(activity, "onClickListenerNext");
        tap(activity, "onClickListenerNext");
        assertFalse(activity.isFinishing());
        tap(activity, "onClickListenerNext");
        tap(activity, "onClickListenerNext");
        assertEquals(third.getPath(), playing(activity));
        // Taps 1 and 2 can't go below position 0, tap 3 does not move, and taps 4 and 5 reach
        // third.mp4. Tap 6 is again a third tap and stays, so this seventh tap is the first to run
        // past the end and finish the activity.
        tap(activity, "onClickListenerNext");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharesRepostsAndDeletesTheVideo() {
        VideoViewerActivity activity = open(2);
        activity.findViewById(R.id.imgShare).performClick();
        // The share goes through a chooser, so the actual share intent is its EXTRA_INTENT, whose
        // stream is the provider's content URI for third.mp4.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", share.getType());
        assertEquals("content://com.priletro.videoforinstagram.provider/saved_files/third.mp4",
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // From here on, Robolectric throws ActivityNotFoundException for intents that no activity
        // resolves, so the repost ends in the missing-Instagram warning toast.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.imgRepost).performClick();
        assertEquals(app.getString(R.string.no_instagram_warning), ShadowToast.getTextOfLatestToast());

        confirmDelete(activity);
        assertFalse(third.exists());
        assertTrue(activity.isFinishing());
    }
}
