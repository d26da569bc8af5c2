/*
 * Main screen that turns a copied post link into files saved on the device. The paste button reads
 * the clipboard and rewrites the link. The Retrofit service fetches it, and getItem hands each
 * media URL to startDownload, which queues it with DownloadManager and records its id in
 * mDownloadList. A completion receiver removes finished ids and, when the list empties, posts a
 * notification, stops the button's progress animation and reloads the fragment for the selected
 * tab. A switch starts or stops ClipboardMonitorService and saves the choice in SessionManager,
 * and a local broadcast from that service keeps the switch in step.
 */
package com.priletro.videoforinstagram.activities;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.simplepass.loadingbutton.animatedDrawables.ProgressType;
import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;

import com.priletro.videoforinstagram.MyApplication;
import com.priletro.videoforinstagram.R;
import com.priletro.videoforinstagram.customviews.TabRadioBox;
import com.priletro.videoforinstagram.fragments.MainFragment;
import com.priletro.videoforinstagram.models.Edge;
import com.priletro.videoforinstagram.models.InstaItem;
import com.priletro.videoforinstagram.models.SessionManager;
import com.priletro.videoforinstagram.retrofit.ApiService;
import com.priletro.videoforinstagram.retrofit.RetroClient;
import com.priletro.videoforinstagram.services.ClipboardMonitorService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request code for the storage permission prompt raised in onCreate.
     */
    private static final int REQUEST_PERMISSION_KEY = 128;
    /**
     * Storage permissions checked at start; hasPermissions fails if any single entry is missing,
     * and then the whole array is requested again.
     */
    private String[] PERMISSIONS = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};


    private Intent mServiceIntent;
    private BroadcastReceiver mMessageReceiver;
    private SessionManager mSessionManager;
    protected SwitchCompat toggleAutoDwld;
    protected RadioGroup radioGroup;
    protected TabRadioBox radioVideos, radioImages;
    protected NavigationView navView;
    protected DrawerLayout drawerLayout;
    protected CircularProgressButton btnPasteLink;
    protected Toolbar toolbar;
    protected FrameLayout mainFragment;
    private Tracker mTracker;
    private InstaItem mInstaItem;
    private BroadcastReceiver mOnDownloadComplete;
    private DownloadManager mDownloadManager;
    private ClipboardManager mClipboardManager;
    /**
     * Id returned by the most recent enqueue call; each startDownload overwrites it.
     */
    private Long mDownloadRefId;
    /**
     * Ids queued by startDownload that have not yet been reported complete; a post with three
     * items adds three ids, and the success notification waits for all three.
     */
    private ArrayList<Long> mDownloadList = new ArrayList<>();
    private AdView mAdView;
    /**
     * Owner name of the last queued item, used in the completion toast and notification text.
     */
    private String mUsername="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Must exist before the switch listener and the initial setChecked below, which read and
        // write the auto-download preference.
        mSessionManager = new SessionManager(this);

        // View lookups come first because initDrawer, the listeners and the receivers below all
        // dereference these fields.
        initView();
        initDrawer();
        initAnalytics();
        initAds();

        // Prompts only when at least one storage permission is missing; below API 23
        // hasPermissions returns true, so no prompt appears there.
        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSION_KEY);
        }

        mServiceIntent = new Intent(this, ClipboardMonitorService.class);
        // Each state change saves the preference and starts or stops the clipboard service; the
        // setChecked calls later in onCreate and in mMessageReceiver also reach this listener
        // whenever they change the state.
        toggleAutoDwld.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                mSessionManager.setAutoDownload(true);
                startService(mServiceIntent);

            } else {
                mSessionManager.setAutoDownload(false);
                stopService(mServiceIntent);

            }
        });


        // Sends an analytics event, shows an indeterminate spinner, then starts the clipboard
        // download; the spinner is reverted later by downloadInstaFile, its network callbacks or
        // the completion receiver.
        btnPasteLink.setOnClickListener(v -> {

            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction("Paste and download")
                    .build());

            btnPasteLink.setProgressType(ProgressType.INDETERMINATE);
            // The lambda is the animation-finished callback; it does nothing and returns null.
            btnPasteLink.startAnimation(() ->
                    null
            );

            downloadInstaFile();
        });


        // Copies the running state reported by the clipboard service onto the switch; a broadcast
        // without the STATUS extra reads as false and turns the switch off.
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Get extra data included in the Intent
                boolean status = intent.getBooleanExtra(ClipboardMonitorService.STATUS, false);
                toggleAutoDwld.setChecked(status);
            }
        };
        // Registered with LocalBroadcastManager, so only in-app broadcasts sent there with this
        // action reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(ClipboardMonitorService.NOTIFICATION_STATUS));

        mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        mClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);


        // Runs on the main thread for each completion broadcast, which lets the success branch
        // touch views directly.
        mOnDownloadComplete = new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                // Get extra data included in the Intent
                long refId = i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);


                // refId is a primitive long, so this boxes it and calls remove(Object), deleting
                // by value rather than by index. Ids not in the list, including -1 or another
                // app's download, leave it unchanged and show nothing. The notification waits
                // until every download enqueued by startDownload has completed.
                if (mDownloadList.remove(refId) && mDownloadList.isEmpty()) {
                    Intent notificationIntent = new Intent(MainActivity.this, MainActivity.class);
                    // Tapping the notification opens MainActivity.
                    PendingIntent contentIntent = PendingIntent.getActivity(MainActivity.this, 0, notificationIntent, 0);

                    // Posts on channel id "VideoForInstagram"; on Android 8.0 and later a
                    // notification shows only if a channel with that id exists.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(MainActivity.this, "VideoForInstagram");
                    builder.setSmallIcon(R.drawable.ic_stat_insta_small).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_foreground))
                            .setContentTitle(getString(R.string.download_success))
                            .setContentText(getString(R.string.successfully_downloaded,mUsername))
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            // Set the intent that will fire when the user taps the notification
                            .setContentIntent(contentIntent);

                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MainActivity.this);
                    // Fixed id 2, so each new completion notification replaces the previous one
                    // instead of stacking.
                    notificationManager.notify(2, builder.build());

                    Toast.makeText(getApplicationContext(), getString(R.string.successfully_downloaded,mUsername), Toast.LENGTH_LONG).show();

                    if (btnPasteLink != null)
                        btnPasteLink.revertAnimation(() ->
                                null
                        );

                    // Reloads the current tab so its list picks up the newly saved files; if
                    // neither radio button is checked nothing is reloaded.
                    if (radioGroup.getCheckedRadioButtonId() == R.id.radioImages) {
                        setFragment(MainFragment.newInstance("image"));
                    } else if (radioGroup.getCheckedRadioButtonId() == R.id.radioVideos) {
                        setFragment(MainFragment.newInstance("video"));
                    }
                }


            }

        };


        // Registered here and unregistered in onDestroy, so only downloads that finish while this
        // activity instance exists produce the notification.
        registerReceiver(mOnDownloadComplete,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // Restores the saved preference; a saved true flips the switch, and the listener above
        // then starts the service.
        toggleAutoDwld.setChecked(mSessionManager.getAutoDownload());

        // Initial content is the video fragment, whichever radio button the layout checks.
        setFragment(MainFragment.newInstance("video"));


        // Swaps the fragment on tab change, passing "image" or "video" to
        // MainFragment.newInstance; any other id hits default and changes nothing.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {

                default:
                    break;
                case R.id.radioImages:
                    setFragment(MainFragment.newInstance("image"));
                    break;
                case R.id.radioVideos:
                    setFragment(MainFragment.newInstance("video"));
                    break;
            }
        });
    }

    private void initView() {

        toolbar = findViewById(R.id.toolbar);
        toggleAutoDwld = findViewById(R.id.toggleAutoDwld);
        radioVideos = findViewById(R.id.radioVideos);
        radioImages = findViewById(R.id.radioImages);
        radioGroup = findViewById(R.id.radioGroup);
        btnPasteLink = findViewById(R.id.btnPasteLink);
        mainFragment = findViewById(R.id.main_fragment);
        navView = findViewById(R.id.nav_view);
        drawerLayout = findViewById(R.id.drawer_layout);

    }

    private void initDrawer() {

        setSupportActionBar(toolbar);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        // The stock drawer icon is turned off and replaced with a custom one, so the navigation
        // button needs its own click listener to open the drawer.
        toggle.setDrawerIndicatorEnabled(false);
        toggle.setToolbarNavigationClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));
        toggle.setHomeAsUpIndicator(R.drawable.ic_nav_drawer);
        toggle.syncState();

        navView.setNavigationItemSelectedListener(this);
        // A null tint list keeps the menu icons' own colours.
        navView.setItemIconTintList(null);
    }

    private void initAnalytics() {
        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();
        // Screen name is set on the shared tracker before the screen-view hit so the hit is
        // credited to this activity.
        mTracker.setScreenName("Activity~" + MainActivity.class.getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void initAds() {
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner loads once here and is destroyed in onDestroy.
        mAdView.loadAd(adRequest);
    }


    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_share_app) {
            shareApp();
        } else if (id == R.id.nav_rate_us) {
            rateApp();
        } else if (id == R.id.nav_privacy) {
            gotoPrivacyUrl();
        }

        // The drawer closes for every item, including ids not handled above; returning true marks
        // the item as selected.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }


    @Override
    protected void onResume() {
        // Rebuilds the selected tab's fragment on every resume, including the one right after
        // onCreate, which replaces the fragment set there.
        if (radioGroup.getCheckedRadioButtonId() == R.id.radioImages) {
            setFragment(MainFragment.newInstance("image"));
        } else if (radioGroup.getCheckedRadioButtonId() == R.id.radioVideos) {
            setFragment(MainFragment.newInstance("video"));
        }
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Replaces whatever is in main_fragment. commit throws IllegalStateException once state is
     * saved, for example when a download finishes while the activity is in the background; that
     * exception is swallowed and the swap is skipped.
     */
    private void setFragment(Fragment fragment) {

        try {
            //run fragment transactions
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.replace(R.id.main_fragment, fragment);
            fragmentTransaction.commit();
        } catch (IllegalStateException e) {

        }


    }

    private void gotoPrivacyUrl() {

        String privacy_url = getString(R.string.privacy_url);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacy_url));

        // If no app can open the link, the failure is ignored without a message.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException | IllegalArgumentException | NullPointerException e) {
        }
    }

    private void rateApp() {

        String app_package = getPackageName();
        // Store listing URL built from this app's package name.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app_package));

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException | IllegalArgumentException | NullPointerException e) {
        }
    }

    private void shareApp() {

        String app_package = getPackageName();

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // Shares a plain-text message containing the store link for this package.
        intent.putExtra(Intent.EXTRA_TEXT, "Check out the App at: https://play.google.com/store/apps/details?id=" + app_package);
        intent.setType("text/plain");
        startActivity(intent);
    }

    /**
     * Reads the first clipboard item as text and accepts it only if it contains "instagram" or
     * "ig.me" anywhere in it; otherwise it shows an invalid-URL toast and stops the spinner.
     */
    private void downloadInstaFile() {

        ClipData cdata = mClipboardManager.getPrimaryClip();

        if (cdata != null) {

            String sCdata = getText(cdata).toString();

            if (!sCdata.contains("instagram") && !sCdata.contains("ig.me")) {
                Toast.makeText(getApplicationContext(), R.string.invalid_url, Toast.LENGTH_LONG).show();

                if (btnPasteLink != null)
                    btnPasteLink.revertAnimation(() ->
                            null
                    );
            } else {

                String url = sCdata.contains("?") ?
                        sCdata.substring(0, sCdata.indexOf("?")) + "?__a=1" : sCdata + "?__a=1";

                ApiService api = RetroClient.getApiService();
                // Asynchronous; Retrofit on Android delivers these callbacks on the main thread,
                // so they can revert the button directly.
                api.getMyJSON(url)
                        .enqueue(new Callback<InstaItem>() {


                            public void onResponse(Call<InstaItem> call, Response<InstaItem> response) {

                                // On 301 the Location header's address gets the same rewrite and
                                // is fetched again with getFinalUrl. Execution then continues to
                                // the check below, and a 301 is not successful, so the else branch
                                // reverts the button while the second fetch is still running.
                                if (response.code() == 301) {

                                    String newUrl = response.headers().get("location");

                                    // A missing or empty Location header skips the second fetch.
                                    if (newUrl != null && newUrl.length() > 0) {

                                        String instagramUrl = newUrl.contains("?") ?
                                                newUrl.substring(0, newUrl.indexOf("?")) + "?__a=1" : newUrl + "?__a=1";

                                        api.getFinalUrl(instagramUrl)
                                                .enqueue(new Callback<InstaItem>() {


                                                    @Override
                                                    public void onResponse(Call<InstaItem> call, Response<InstaItem> response) {

                                                        if (response.isSuccessful()) {
                                                            getItem(response);
                                                            btnPasteLink.revertAnimation(() ->
                                                                    null
                                                            );

                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(Call<InstaItem> call, Throwable t) {
                                                        if (btnPasteLink != null)
                                                            btnPasteLink.revertAnimation(() ->
                                                                    null
                                                            );
                                                    }
                                                });
                                    }
                                }

                                // Any 2xx reply is turned into downloads; every other status only
                                // stops the spinner, with no message.
                                if (response.isSuccessful()) {
                                    getItem(response);

                                    btnPasteLink.revertAnimation(() ->
                                            null
                                    );
                                } else
                                    btnPasteLink.revertAnimation(() ->
                                            null
                                    );

                            }


                            @Override
                            public void onFailure(Call<InstaItem> call, Throwable t) {
                                btnPasteLink.revertAnimation(() ->
                                        null
                                );
                            }
                        });
            }

        } else if (btnPasteLink != null) {
            // Nothing on the clipboard: stop the progress animation
            btnPasteLink.revertAnimation(() ->
                    null
            );
        }
    }

    /**
     * Turns the parsed post into downloads. A post whose sidecar has edges queues one download per
     * child, using videoUrl for video nodes and displaySrc() otherwise. For example, two images
     * and one video queue three downloads. A post with no sidecar, or with an empty or null edge
     * list, downloads its single media the same way, and a null body queues nothing.
     */
    private void getItem(Response<InstaItem> response) {

        mInstaItem = response.body();

        if (mInstaItem != null) {

            // Taken from the post's owner and passed to every child download.
            String username = mInstaItem.graphql.shortcodeMedia.owner.username;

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

    /**
     * Queues one file with DownloadManager under Pictures/Video For Instagram; for a URL ending in
     * /v/t50/123_n.mp4 the file name is 123_n.mp4.
     */
    private void startDownload(String url, String username) {

        // Overwritten on every call, so all items of one post share the name that the completion
        // message shows.
        mUsername = username;

        Toast.makeText(MainActivity.this, getString(R.string.downloading_files,username), Toast.LENGTH_LONG).show();

        Uri uri = Uri.parse(url);

        // With no slash, lastIndexOf returns -1, so the +1 gives 0 and the whole URL becomes the
        // name.
        String name = url.substring(url.lastIndexOf("/") + 1);
        String Title = "Video For Instagram";


        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI |
                DownloadManager.Request.NETWORK_MOBILE);
        request.setTitle(getString(R.string.downloading_files,username));
        request.setDescription(getString(R.string.downloading) + name);
        request.setVisibleInDownloadsUi(true);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES,
                "/" + Title + "/" + name);

        // The returned id is the value the completion broadcast later reports in
        // EXTRA_DOWNLOAD_ID.
        mDownloadRefId = mDownloadManager.enqueue(request);

        // Recording the id lets the completion receiver recognise this download.
        mDownloadList.add(mDownloadRefId);


    }

    /**
     * coerceToText also turns URI or intent items into text; a null or empty clip returns null.
     */
    private CharSequence getText(ClipData cdata) {
        if (cdata != null && cdata.getItemCount() > 0)
            return cdata.getItemAt(0).coerceToText(this);

        return null;
    }

    /**
     * Returns false at the first permission not granted. Below API 23 permissions are granted at
     * install time, so the loop is skipped and true is returned; a null context or array also
     * skips the loop.
     */
    private boolean hasPermissions(Context context, String... permissions) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {

            for (String permission : permissions) {

                if (ActivityCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED) {

                    return false;
                }
            }
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // Releases the ad view and the download receiver before the activity is torn down.
        if (mAdView != null) {
            mAdView.destroy();
        }
        unregisterReceiver(mOnDownloadComplete);
        super.onDestroy();
    }
}
