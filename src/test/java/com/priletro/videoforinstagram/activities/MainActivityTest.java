/*
 * Drives the main screen as a user would under Robolectric, with posts served by AppTest's local
 * server. It covers the launch state, paste-and-download from a copied link, the completion
 * notice, the auto-download switch, the two tabs and the drawer. A paste test copies a link, taps
 * the paste button and waits on the main looper until the button is enabled again. It then reads
 * the queued downloads, toasts, notifications and tracker hits.
 */
package com.priletro.videoforinstagram.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.VideoView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.priletro.videoforinstagram.AppTest;
import com.priletro.videoforinstagram.R;
import com.priletro.videoforinstagram.fragments.MainFragment;
import com.priletro.videoforinstagram.models.SessionManager;
import com.priletro.videoforinstagram.services.ClipboardMonitorService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    private MainActivity open() {
        // setup runs create, start and resume, so the screen is shown and has already sent its
        // screen-view hit.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the paste button, and waits until it is no longer busy. */
    private void paste(MainActivity activity) throws InterruptedException {
        CircularProgressButton button = activity.findViewById(R.id.btnPasteLink);
        button.performClick();
        // The button stays disabled while a request runs. Being enabled again marks the end of the
        // request, whether it succeeded or not.
        waitFor(button::isEnabled);
    }

    private String saved(String name) {
        // The path the app should save a file of this name to, compared against the right-hand
        // side of each entry in downloads.
        return new File(savedFolder(), name).getPath();
    }

    @Test
    public void launcherOpensTheVideosTabAndAsksForStorage() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Opening through the launcher intent shows that the manifest sends launches to
        // MainActivity, not just that the class works.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(((RadioButton) activity.findViewById(R.id.radioVideos)).isChecked());
        assertFalse(((SwitchCompat) activity.findViewById(R.id.toggleAutoDwld)).isChecked());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof MainFragment);
        assertEquals(app.getString(R.string.admob_banner_id), ((AdView) activity.findViewById(R.id.adView)).getAdUnitId());
        // Both storage permissions are asked for in a single request, write first.
        assertArrayEquals(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // singletonList demands exactly one hit on opening, the screen view, with no event.
        assertEquals(Collections.singletonList("UA-00000000-1 screen=Activity~MainActivity {type=screenview}"), hits());
    }

    @Test
    public void pasteDownloadsEachFileOfAPost() throws Exception {
        MainActivity activity = open();
        copy(link("Cm1xed"));
        CircularProgressButton button = activity.findViewById(R.id.btnPasteLink);
        // Clicking directly, without paste's wait, lets the next line see the button disabled
        // while the request is in flight.
        button.performClick();

        assertFalse(button.isEnabled());
        waitFor(button::isEnabled);
        // Cm1xed has a video and an image. The video comes from its video_url and the image from
        // its display resources, each saved under the last segment of its source path, in this
        // order.
        assertEquals(Arrays.asList("/media/Cm1xed/clip.mp4 -> " + saved("clip.mp4"),
                "/media/Cm1xed/1080/sunset.jpg -> " + saved("sunset.jpg")), downloads());
        // The toast names the post owner's username from the JSON.
        assertEquals("Downloading files of other_user", ShadowToast.getTextOfLatestToast());
        // Each paste also sends an event hit, besides the screen view.
        assertTrue(hits().contains("UA-00000000-1 screen=Activity~MainActivity {type=event, category=Action, action=Paste and download}"));
    }

    @Test
    public void aPostOfOneImageGivesItsLargestDisplayResource() throws Exception {
        MainActivity activity = open();
        copy(link("Ep1cture"));
        paste(activity);

        // A post holding one image gives one download, of its 1080 size.
        assertEquals(Collections.singletonList("/media/Ep1cture/1080/tree.jpg -> " + saved("tree.jpg")), downloads());
    }

    @Test
    public void anImageOfFewerSizesGivesItsLargest() throws Exception {
        // A one-off server answers every path with the same sidecar: one image in only two sizes.
        // displaySrc's min(2, size - 1) = 1 must therefore pick the 640 one.
        HttpServer post = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        post.createContext("/", exchange -> {
            byte[] json = ("{\"graphql\":{\"shortcode_media\":{\"owner\":{\"username\":\"u\"},\"edge_sidecar_to_children\":{\"edges\":[{\"node\":"
                    + "{\"is_video\":false,\"display_resources\":[{\"src\":\"http://x/320/a.jpg\"},{\"src\":\"http://x/640/a.jpg\"}]}}]}}}}").getBytes();
            exchange.sendResponseHeaders(200, json.length);
            exchange.getResponseBody().write(json);
            exchange.close();
        });
        post.start();
        MainActivity activity = open();
        // The shortcode here does not matter, because this server ignores the path.
        copy("http://127.0.0.1:" + post.getAddress().getPort() + "/instagram.com/p/Sm4ll/");
        paste(activity);
        // paste has already waited for the button, so the request is over before the server stops
        // with no delay.
        post.stop(0);

        // Only the path is compared, so the host x is never resolved.
        assertEquals(Collections.singletonList("/640/a.jpg -> " + saved("a.jpg")), downloads());
    }

    @Test
    public void aMovedPostIsFollowedOnce() throws Exception {
        MainActivity activity = open();
        copy(link("Dm0ved"));
        paste(activity);

        // Dm0ved is served as moved to Bv1ideo, and the app follows that itself since RetroClient
        // turns redirects off. The downloads may still be empty when the button comes back, so the
        // test waits for them as well.
        waitFor(() -> !downloads().isEmpty());
        assertEquals(Collections.singletonList("/media/Bv1ideo/beach.mp4 -> " + saved("beach.mp4")), downloads());
    }

    @Test
    public void whatIsNoPostDownloadsNothingAndRevertsTheButton() throws Exception {
        MainActivity activity = open();
        // The first paste runs with nothing on the clipboard, then a link outside Instagram, then
        // a link the server has no post for. Each must hand the button back without queuing
        // anything.
        paste(activity);
        copy("https://example.com/p/Bv1ideo/");
        paste(activity);
        // Only the link outside Instagram is checked for the invalid_url toast.
        assertEquals(app.getString(R.string.invalid_url), ShadowToast.getTextOfLatestToast());
        copy(link("Unkn0wn"));
        paste(activity);

        assertEquals(Collections.emptyList(), downloads());
    }

    @Test
    public void theNoticeComesOnceTheLastQueuedFileIsDone() throws Exception {
        MainActivity activity = open();
        copy(link("Cm1xed"));
        paste(activity);
        Fragment list = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        List<Long> ids = downloadIds();
        complete(ids.get(0));
        // -1 is an id this screen never queued. Like the first of the two ids, it must not bring
        // the notice, id 2.
        complete(-1);
        assertNull(shadowOf(notifications).getNotification(2));
        complete(ids.get(1));
        // The notice comes only once every id the paste queued is done.
        Notification notice = shadowOf(notifications).getNotification(2);
        assertEquals("Successfully downloaded the files of other_user", notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("VideoForInstagram", notifications.getNotificationChannel(notice.getChannelId()).getId());
        assertEquals("Successfully downloaded the files of other_user", ShadowToast.getTextOfLatestToast());
        // Finishing the batch also replaces the grid fragment, so the new files show up.
        assertNotSame(list, activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment));
        notifications.cancelAll();
        // After the batch is noticed and the notices are cleared, a completion for a further id
        // must bring no new notice.
        complete(ids.get(1) + 1);
        assertNull(shadowOf(notifications).getNotification(2));
    }

    @Test
    public void aClosedScreenNoLongerNoticesItsDownloads() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        copy(link("Bv1ideo"));
        paste(screen.get());
        // Running the screen through pause, stop and destroy must end its interest in its
        // downloads. A download finishing afterwards then posts no notice.
        screen.pause().stop().destroy();

        complete(downloadIds().get(0));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2));
    }

    @Test
    public void theAutoDownloadSwitchIsSavedAndRunsTheService() {
        SwitchCompat toggle = open().findViewById(R.id.toggleAutoDwld);
        // Each click flips the switch, saves the flag through SessionManager, and starts or stops
        // ClipboardMonitorService. The shadow only records the service calls.
        toggle.performClick();
        assertTrue(new SessionManager(app).getAutoDownload());
        assertEquals(ClipboardMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        toggle.performClick();
        assertFalse(new SessionManager(app).getAutoDownload());
        assertEquals(ClipboardMonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // A flag saved beforehand makes a newly opened screen show the switch on and start the
        // service at once.
        new SessionManager(app).setAutoDownload(true);
        assertTrue(((SwitchCompat) open().findViewById(R.id.toggleAutoDwld)).isChecked());
        assertEquals(ClipboardMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void eachTabListsItsSavedFilesNewestFirstAndOpensTheOneTapped() throws Exception {
        // The videos tab gets new.mp4 then old.mp4, and the images tab gets photo.jpg. notes.txt,
        // though newest, has a text type and is in neither tab.
        saved("old.mp4", 1000);
        saved("new.mp4", 2000);
        saved("photo.jpg", 1500);
        saved("notes.txt", 3000);
        MainActivity activity = open();

        RecyclerView grid = showGrid(activity);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Video cells show the play badge over the thumbnail. Image cells have it gone.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.imgPlayBtn).getVisibility());
        grid.getChildAt(0).findViewById(R.id.image).performClick();
        Intent video = shadowOf(app).getNextStartedActivity();
        VideoViewerActivity viewer = Robolectric.buildActivity(VideoViewerActivity.class, video).setup().get();
        // Position 0 of the video tab is new.mp4, so the viewer must play exactly that path.
        assertEquals(saved("new.mp4"), shadowOf((VideoView) viewer.findViewById(R.id.videoView)).getVideoURIString());

        // The grid is looked up again after the switch, because the images tab shows its own list.
        activity.findViewById(R.id.radioImages).performClick();
        grid = showGrid(activity);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.imgPlayBtn).getVisibility());
        grid.getChildAt(0).findViewById(R.id.image).performClick();
        assertEquals(ImageViewerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static RecyclerView showGrid(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        // Robolectric lays out nothing by itself, so without this the grid would bind no rows and
        // getChildAt(0) would be null. With three columns each cell gets 900 / 3 = 300 px of
        // width.
        grid.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 900, 1600);
        return grid;
    }

    @Test
    public void theDrawerSharesRatesAndShowsThePrivacyPage() {
        MainActivity activity = open();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The share text and the rate intent must both carry the store page for the app's package.
        String store = "https://play.google.com/store/apps/details?id=com.priletro.videoforinstagram";

        // Opened without animation, so the menu actions below run against a drawer that is already
        // open.
        drawer.openDrawer(GravityCompat.START, false);
        nav.getMenu().performIdentifierAction(R.id.nav_share_app, 0);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Check out the App at: " + store, share.getStringExtra(Intent.EXTRA_TEXT));
        nav.getMenu().performIdentifierAction(R.id.nav_rate_us, 0);
        assertEquals(store, shadowOf(activity).getNextStartedActivity().getDataString());
        nav.getMenu().performIdentifierAction(R.id.nav_privacy, 0);
        assertEquals(app.getString(R.string.privacy_url), shadowOf(activity).getNextStartedActivity().getDataString());
        // Picking an item closes the drawer with an animation. Each round advances the clock by
        // one 16 ms frame and lets the drawer scroll, up to 100 frames (about 1.6 seconds).
        for (int frame = 0; frame < 100 && drawer.isDrawerOpen(GravityCompat.START); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }
}
