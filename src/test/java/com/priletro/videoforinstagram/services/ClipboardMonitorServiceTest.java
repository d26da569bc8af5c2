/*
 * Runs ClipboardMonitorService under Robolectric. Starting it must post an ongoing foreground
 * notification with a stop action. A copied post link must turn into one download into the saved
 * folder, and completing that download must raise a second notification and a toast naming the
 * post's owner. The tests also check that repeated start commands register only one
 * download-complete receiver, and that the stop action clears both the auto-download setting and
 * MainActivity's switch and then stops the service.
 */
package com.priletro.videoforinstagram.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;

import com.priletro.videoforinstagram.AppTest;
import com.priletro.videoforinstagram.R;
import com.priletro.videoforinstagram.activities.MainActivity;
import com.priletro.videoforinstagram.models.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ClipboardMonitorServiceTest extends AppTest {

    /**
     * Creates the service and delivers one start command with start id 1; tests that need another
     * command call startCommand again with id 2.
     */
    private ServiceController<ClipboardMonitorService> start() {
        return Robolectric.buildService(ClipboardMonitorService.class, new Intent(app, ClipboardMonitorService.class))
                .create().startCommand(0, 1);
    }

    @Test
    public void eachCopiedLinkIsDownloadedAndNoticedOnceDone() throws Exception {
        ClipboardMonitorService service = start().get();
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        // The ongoing notification has id 1 and the finished-download one id 2 (looked up below),
        // so the second sits beside the first rather than replacing it.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.auto_save_active), ongoing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.stop), ongoing.actions[0].title.toString());

        copy(link("Dm0ved"));
        // The download need not exist as soon as copy returns, so downloads() is polled until it
        // is non-empty.
        waitFor(() -> !downloads().isEmpty());
        // Exactly one entry: the media path on the source side, and a file of the same name in the
        // saved folder on the other.
        assertEquals(Collections.singletonList("/media/Bv1ideo/beach.mp4 -> " + new File(savedFolder(), "beach.mp4")), downloads());
        complete(downloadIds().get(0));
        Notification done = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
        assertEquals("Successfully downloaded the files of sample_user", done.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Successfully downloaded the files of sample_user", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSecondStartKeepsOneReceiverThatNoticesOnlyItsOwnDownloads() {
        start().startCommand(0, 2);
        int receivers = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) receivers++;
        }
        assertEquals(1, receivers);
        // 7 is an id this service never enqueued, so its receiver must ignore it; the absence of
        // any toast shows that it did.
        complete(7);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void stopTurnsTheSwitchOffAndStopsTheService() {
        // Set before MainActivity is built, so its switch starts checked.
        new SessionManager(app).setAutoDownload(true);
        CompoundButton toggle = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.toggleAutoDwld);
        ServiceController<ClipboardMonitorService> service = start();
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();

        // Replays the Stop action's saved intent as a second start command.
        service.withIntent(shadowOf(ongoing.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        // Runs the work queued on the main looper before the switch and the setting are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(toggle.isChecked());
        assertFalse(new SessionManager(app).getAutoDownload());
        assertEquals(ClipboardMonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
