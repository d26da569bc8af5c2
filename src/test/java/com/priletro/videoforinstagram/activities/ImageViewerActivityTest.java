/*
 * Checks the image viewer on three saved files: two images and a video. Opened at position 1, the
 * pager must hold only the two images, newest first, and stand on older.jpg. Share, repost and
 * delete then act on that current image.
 */
package com.priletro.videoforinstagram.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.priletro.videoforinstagram.AppTest;
import com.priletro.videoforinstagram.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerActivityTest extends AppTest {

    @Test
    public void showsTheImageAtThePositionAndSharesRepostsAndDeletesIt() throws Exception {
        // Modified at 1000, 3000 and 2000 seconds. Among the images newer.png comes first and
        // older.jpg second, and the video is filtered out.
        File older = saved("older.jpg", 1000);
        File newer = saved("newer.png", 3000);
        saved("clip.mp4", 2000);
        ImageViewerActivity activity = Robolectric.buildActivity(ImageViewerActivity.class,
                startedBy(from -> ImageViewerActivity.start(from, 1))).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        // Position 1 in newest-first order is older.jpg, which the share below expects.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(hits().contains("UA-00000000-1 screen=Activity~ImageViewerActivity {type=screenview}"));

        activity.findViewById(R.id.imgShare).performClick();
        // The started intent is a chooser, with the send intent inside it under EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The file goes out as a content URI through the app's FileProvider. Its saved_files root
        // only resolves because AppTest points the storage root and clears the provider cache.
        assertEquals("content://com.priletro.videoforinstagram.provider/saved_files/older.jpg",
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        activity.findViewById(R.id.imgRepost).performClick();
        assertEquals("com.instagram.android", shadowOf(activity).getNextStartedActivity().getPackage());
        // From here on Robolectric only starts activities that an installed app can handle. No
        // Instagram app is installed, so the second repost must fail and show the warning toast.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.imgRepost).performClick();
        assertEquals(app.getString(R.string.no_instagram_warning), ShadowToast.getTextOfLatestToast());

        // Deleting one of two images leaves one page, so the viewer stays open.
        confirmDelete(activity);
        assertFalse(older.exists());
        assertEquals(1, pager.getAdapter().getCount());
        assertFalse(activity.isFinishing());
        // Deleting the last image empties the pager, and the viewer closes itself.
        confirmDelete(activity);
        assertFalse(newer.exists());
        assertTrue(activity.isFinishing());
    }
}
