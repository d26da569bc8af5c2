/*
 * Foreground service that watches the clipboard and downloads the media of each copied post link.
 * On every clip change the copied text loses its query string and gains "?__a=1", and that URL is
 * fetched as JSON. A 301 reply is followed once through its location header. getItem then picks a
 * video or image URL for the post, or for each child of a multi-item post, and startDownload hands
 * each one to DownloadManager, recording its id in mDownloadList. The completion receiver removes
 * finished ids and shows a single notice once the list is empty; onStartCommand (re)registers the
 * listener and receiver, and onDestroy removes both.
 */
package com.priletro.videoforinstagram.services;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.priletro.videoforinstagram.R;
import com.priletro.videoforinstagram.activities.MainActivity;
import com.priletro.videoforinstagram.models.Edge;
import com.priletro.videoforinstagram.models.InstaItem;
import com.priletro.videoforinstagram.retrofit.ApiService;
import com.priletro.videoforinstagram.retrofit.RetroClient;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ClipboardMonitorService extends Service {

    /**
     * Action of the local broadcast sent on stop; its STATUS extra is false to tell the activity
     * monitoring has ended.
     */
    public static final String NOTIFICATION_STATUS = "notificationStatus";
    /**
     * Action set on the notification's stop button intent, checked first in onStartCommand.
     */
    private static final String ACTION_STOP = "actionStop";
    public static final String STATUS = "status";
    private ClipboardManager mClipboardManager;
    private DownloadManager mDownloadManager;
    /**
     * Id of the most recently enqueued download; each one is also appended to mDownloadList.
     */
    private Long mDownloadRefId;
    private InstaItem mInstaItem;
    /**
     * Ids enqueued but not yet reported complete; the receiver removes them, and an empty list
     * after a removal triggers the success notice.
     */
    private ArrayList<Long> mDownloadList = new ArrayList<>();

    /**
     * Username passed to the latest startDownload call; the success notice shows this name even
     * when earlier downloads came from another post.
     */
    private String mUsername = "";
    private BroadcastReceiver mOnDownloadComplete;

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A stop intent returns here, before any notification is built or any listener or receiver
        // is registered.
        if (intent != null && intent.getAction() != null && intent.getAction().equals(ACTION_STOP)) {
            sendMessageToActivity();
            stopForeground(true);
            return START_NOT_STICKY;
        }

        //Open app if notification clicked
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "VideoForInstagram");
        builder.setSmallIcon(R.drawable.ic_stat_insta_small);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_foreground));
        builder.setContentTitle(getString(R.string.auto_save_active));
        builder.setContentText(getString(R.string.copy_link_to_download));
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setContentIntent(pendingIntent);
        // An ongoing notification cannot be swiped away by the user.
        builder.setOngoing(true);

        //Stop button leaves the foreground and notifies the activity
        Intent stopIntent = new Intent(this, ClipboardMonitorService.class);
        stopIntent.setAction(ACTION_STOP);
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent, 0);
        builder.addAction(new NotificationCompat.Action(android.R.color.transparent, getString(R.string.stop), stopPendingIntent));

        // Foreground notification id 1 differs from the success notice id 2, so posting one never
        // replaces the other.
        startForeground(1, builder.build());

        mDownloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
        mClipboardManager = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);

        if (mClipboardManager != null) {
            // Removing first means a repeated start command leaves one listener, so each clip
            // change sends one request rather than two.
            mClipboardManager.removePrimaryClipChangedListener(mOnPrimaryClipChangedListener);
            mClipboardManager.addPrimaryClipChangedListener(mOnPrimaryClipChangedListener);
        }

        // Unregistering the receiver of an earlier start command keeps one receiver, and one notice.
        if (mOnDownloadComplete != null) {
            unregisterReceiver(mOnDownloadComplete);
        }
        mOnDownloadComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // The long is boxed to Long, so this removes the element equal to id, not the
                // element at that index. An id that is not in the list leaves it unchanged and
                // shows no notice.
                if (mDownloadList.remove(id) && mDownloadList.isEmpty()) {
                    // Example: with ids 5, 6 and 7 enqueued, completions of 5 and 6 leave [7] and
                    // show nothing, and completion of 7 empties the list and shows this notice
                    // once.
                    Intent activityIntent = new Intent(ClipboardMonitorService.this, MainActivity.class);
                    PendingIntent pending = PendingIntent.getActivity(ClipboardMonitorService.this, 0, activityIntent, 0);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(ClipboardMonitorService.this, "VideoForInstagram");
                    builder.setSmallIcon(R.drawable.ic_stat_insta_small);
                    builder.setLargeIcon(BitmapFactory.decodeResource(ClipboardMonitorService.this.getResources(), R.mipmap.ic_launcher_foreground));
                    builder.setContentTitle(getString(R.string.download_success));
                    builder.setContentText(getString(R.string.successfully_downloaded, mUsername));

                    builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                    builder.setContentIntent(pending);
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ClipboardMonitorService.this);
                    // The fixed id 2 makes each finished batch replace the previous batch's
                    // notice.
                    notificationManager.notify(2, builder.build());

                    Toast.makeText(getApplicationContext(), getString(R.string.successfully_downloaded, mUsername), Toast.LENGTH_LONG).show();
                }
            }
        };

        registerReceiver(mOnDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Goes through LocalBroadcastManager, so only receivers in this app's process get the stop
     * status.
     */
    private void sendMessageToActivity() {
        Intent intent = new Intent(NOTIFICATION_STATUS);
        intent.putExtra(STATUS, false);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The guards cover a destroy that happens before onStartCommand has set these fields.
        if (mClipboardManager != null) {
            mClipboardManager.removePrimaryClipChangedListener(mOnPrimaryClipChangedListener);
        }
        if (mOnDownloadComplete != null) {
            unregisterReceiver(mOnDownloadComplete);
        }
    }

    private ClipboardManager.OnPrimaryClipChangedListener mOnPrimaryClipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        public void onPrimaryClipChanged() {
            // mClipboardManager is non-null here, because the listener is only added after that
            // check.
            ClipData clip = mClipboardManager.getPrimaryClip();

            // With no clip item, getText returns null and String.valueOf turns it into the text
            // "null", so a request is still made for "null?__a=1".
            String clipData = String.valueOf(getText(clip));

            String url;

            // Check if the url has a query string
            if (clipData.contains("?")) {
                url = clipData.substring(0, clipData.indexOf("?")) + "?__a=1";
            } else {
                url = clipData + "?__a=1";
            }

            ApiService service = RetroClient.getApiService();
            // enqueue runs the request off the calling thread; Retrofit on Android delivers
            // callbacks on the main thread, where the toasts below run.
            service.getMyJSON(url).enqueue(new Callback<InstaItem>() {
                @Override
                public void onResponse(Call<InstaItem> call, Response<InstaItem> response) {


                    // If the response is a 301 redirect, follow it with a new request
                    if (response.code() == 301) {
                        String url = response.headers().get("location");
                        if (url != null && url.length() > 0) {
                            try {
                                // If the location has no "?", indexOf gives -1 and substring(0,
                                // -1) throws; the catch shows a toast and ends without a second
                                // request.
                                url = url.substring(0, url.indexOf("?")) + "?__a=1";
                            } catch (StringIndexOutOfBoundsException e) {
                                Toast.makeText(ClipboardMonitorService.this, "Copy a valid url to download", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // Only a successful redirected response reaches getItem; its failure
                            // callback is empty, so errors there show nothing.
                            service.getFinalUrl(url).enqueue(new Callback<InstaItem>() {
                                @Override
                                public void onResponse(Call<InstaItem> call, Response<InstaItem> response) {
                                    if (response.isSuccessful()) {
                                        getItem(response);
                                    }
                                }

                                @Override
                                public void onFailure(Call<InstaItem> call, Throwable t) {

                                }
                            });
                        }

                    }

                    // A 301 is outside the 2xx range, so isSuccessful is false for it and getItem
                    // runs only once, from the redirected call.
                    if (response.isSuccessful()) {
                        getItem(response);
                    }
                }

                @Override
                public void onFailure(Call<InstaItem> call, Throwable t) {

                }
            });
        }
    };

    /**
     * Videos use videoUrl. Images use displayResources entry 2, or the last of fewer entries.
     */
    private void getItem(Response<InstaItem> response) {
        // The body is null when the response carries none, and then nothing is downloaded.
        mInstaItem = response.body();
        if (mInstaItem != null) {
            String username = mInstaItem.graphql.shortcodeMedia.owner.username;
            Toast.makeText(getApplicationContext(), getString(R.string.downloading_files, username), Toast.LENGTH_LONG).show();

            // A multi-item post with a non-empty edge list downloads every child, for example
            // three enqueued ids for three children, with one notice after all three finish; a
            // null or empty edge list falls back to the post's own media.
            if (mInstaItem.graphql.shortcodeMedia.edgeSidecarToChildren != null) {
                List<Edge> edgeList = mInstaItem.graphql.shortcodeMedia.edgeSidecarToChildren.edges;
                if (edgeList != null && edgeList.size() > 0) {
                    for (Edge edge : edgeList) {
                        if (edge.node.isVideo) {
                            startDownload(edge.node.videoUrl, username);
                        } else {
                            startDownload(edge.node.displaySrc(), username);
                        }
                    }
                } else {
                    if (mInstaItem.graphql.shortcodeMedia.isVideo) {
                        startDownload(mInstaItem.graphql.shortcodeMedia.videoUrl, username);
                    } else {
                        startDownload(mInstaItem.graphql.shortcodeMedia.displaySrc(), username);
                    }
                }
            } else {
                if (mInstaItem.graphql.shortcodeMedia.isVideo) {
                    startDownload(mInstaItem.graphql.shortcodeMedia.videoUrl, username);
                } else {
                    startDownload(mInstaItem.graphql.shortcodeMedia.displaySrc(), username);
                }
            }

        }
    }

    private void startDownload(String link, String username) {
        // Overwritten on every call, so the completion notice names the last post queued.
        mUsername = username;
        Uri uri = Uri.parse(link);
        // The name is the text after the last "/", so "x/y/abc.mp4" gives "abc.mp4", a link
        // without "/" is used whole, and a trailing slash gives an empty name.
        String filename = link.substring(link.lastIndexOf("/") + 1);
        // These names would point at the folder itself or its parent rather than a file, so no
        // request is made for them.
        if (filename.isEmpty() || filename.equals(".") || filename.equals("..")) {
            return;
        }

        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setTitle(getString(R.string.downloading_files, username));
        request.setDescription(getString(R.string.downloading) + filename);
        request.setVisibleInDownloadsUi(true);
        // Files land in the public Pictures directory under a "Video For Instagram" subfolder.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, "/Video For Instagram/" + filename);
        // The returned id is what ACTION_DOWNLOAD_COMPLETE later reports in EXTRA_DOWNLOAD_ID,
        // which is how the receiver matches it.
        mDownloadRefId = mDownloadManager.enqueue(request);
        mDownloadList.add(mDownloadRefId);
    }

    /**
     * Gets the text of the first item of the copied clip
     *
     * @param clip captured ClipData from Listener
     * @return text of the first clip item, or null if there is none
     */
    private CharSequence getText(ClipData clip) {

        // coerceToText also turns URI or intent items into text, so non-text clips still yield a
        // string.
        if (clip != null && clip.getItemCount() > 0)
            return clip.getItemAt(0).coerceToText(this);
        return null;
    }
}
