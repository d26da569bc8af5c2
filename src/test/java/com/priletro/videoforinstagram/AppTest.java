/*
 * Base class for the screen tests. Before each test it points external storage at the root the
 * public folders lie in and starts a local server of sample posts; after each test it stops that
 * server. A test builds a post link with link, puts it on the clipboard with copy, starts the
 * app's work, then pumps the main looper through waitFor until the work ends. It then inspects
 * what was queued with downloads and downloadIds, finishes downloads with complete, and reads
 * analytics through hits. saved seeds the folder that the grid and the viewers list.
 */
package com.priletro.videoforinstagram;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import instagram.InstagramServer;

/**
 * What the tests share: the stand-in of Instagram's server on loopback, serving the sample posts
 * of stubs/instagram/posts; the clipboard; the saved files; the queued downloads.
 */
public abstract class AppTest {

    /**
     * Robolectric makes a new application for each test, so state kept on it does not carry over
     * between tests.
     */
    protected final Application app = RuntimeEnvironment.getApplication();
    protected InstagramServer server;

    @Before
    public void startServer() throws IOException {
        // As on a phone, the public folders lie in the shared storage that FileProvider's paths start from.
        ShadowEnvironment.setExternalStorageDirectory(savedFolder().getParentFile().getParentFile().toPath());
        // FileProvider keeps the roots it found for the whole JVM, but each test has its own storage.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        server = new InstagramServer(0, new File("stubs/instagram/posts"));
    }

    @After
    public void stopServer() {
        // Each test gets its own server, so the one from the previous test must be closed first.
        server.stop();
    }

    protected String link(String shortcode) {
        // The host is the local server, but the path keeps the instagram.com/p/<shortcode>/ shape
        // of a post link. For Bv1ideo the path is /instagram.com/p/Bv1ideo/ with a share query.
        return "http://127.0.0.1:" + server.getPort() + "/instagram.com/p/" + shortcode + "/?utm_source=share";
    }

    protected void copy(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", text));
    }

    /** Runs the main looper, where the app's HTTP callbacks arrive, until done. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Ten seconds from now is the deadline. Past it the assertion fails the test instead of
        // looping forever.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The pause between rounds gives the HTTP threads time to post their results before
            // the next idle.
            Thread.sleep(10);
        }
    }

    /** The ids of the queued downloads, from 0 on. */
    protected List<Long> downloadIds() {
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        List<Long> ids = new ArrayList<>();
        // The loop stops once it has found getRequestCount ids. Ids that hold no request are
        // skipped.
        for (long id = 0; ids.size() < shadowOf(manager).getRequestCount(); id++) {
            if (shadowOf(manager).getRequest(id) != null) ids.add(id);
        }
        return ids;
    }

    /** The queued downloads, each as "source path -> destination path". */
    protected List<String> downloads() {
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        List<String> downloads = new ArrayList<>();
        for (long id : downloadIds()) {
            DownloadManager.Request request = shadowOf(manager).getRequest(id);
            // Only the path of the source URI is kept, so the random server port drops out.
            // Cm1xed's video gives "/media/Cm1xed/clip.mp4 -> <saved folder>/clip.mp4".
            downloads.add(shadowOf(request).getUri().getPath() + " -> " + new File(shadowOf(request).getDestination().getPath()).getPath());
        }
        return downloads;
    }

    /** DownloadManager's broadcast that this download is done. */
    protected static void complete(long id) {
        // Sent to the application, so any receiver the app registered sees it as if
        // DownloadManager had sent it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling delivers the broadcast before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent that a start(...) helper sends from an activity. */
    protected static Intent startedBy(Consumer<Activity> start) {
        // A bare Activity is enough as the starting context. Its shadow records the intent and
        // launches nothing.
        Activity from = Robolectric.buildActivity(Activity.class).create().get();
        start.accept(from);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Taps a viewer's delete, and confirms. */
    protected static void confirmDelete(Activity viewer) {
        // The delete icon opens a confirmation dialog, and the positive button confirms. Idling
        // afterwards lets whatever the confirmation posts finish.
        viewer.findViewById(R.id.imgDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the app's tracker was sent. */
    protected static List<String> hits() {
        List<String> hits = new ArrayList<>();
        // Reads back every message logged under the tag Tracker, in order. Tests match these
        // messages whole.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) hits.add(item.msg);
        return hits;
    }

    protected static File savedFolder() {
        // Must be the same folder that MainFragment lists and that the downloads are saved to.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Video For Instagram");
    }

    /** A saved file, modified this many seconds after the epoch. */
    protected static File saved(String name, long seconds) throws IOException {
        File file = new File(savedFolder(), name);
        // mkdirs makes the folder on first use, and createNewFile leaves an existing file alone.
        // setLastModified takes milliseconds, so 2000 seconds becomes 2,000,000 ms.
        file.getParentFile().mkdirs();
        file.createNewFile();
        file.setLastModified(seconds * 1000);
        return file;
    }
}
