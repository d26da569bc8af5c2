/*
 * Shows the saved videos one at a time in a portrait player, starting at the index passed to
 * start(). onCreate rebuilds the list of video paths from a fixed folder under the public Pictures
 * directory, newest first, and plays the entry at that index. The player's next and previous
 * buttons, the completion listener and the share, repost and delete buttons all read and move the
 * shared index mPosition. Next and previous also share one press counter, so an interstitial ad
 * can take the place of a move.
 */
package com.priletro.videoforinstagram.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.priletro.videoforinstagram.MyApplication;
import com.priletro.videoforinstagram.R;
import com.priletro.videoforinstagram.utils.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class VideoViewerActivity extends AppCompatActivity {

    private static final String POSITION = "position";
    /**
     * Every third press of next or previous, counted together, shows an ad instead of moving.
     */
    private static final int AD_COUNT = 3;

    private Toolbar toolbar;
    private ImageView imgShareBtn, imgRepostBtn, imgDeleteBtn;
    private VideoView mVideoView;
    private int mPosition;
    private ArrayList<String> mVideos;
    private Tracker mTracker;
    /**
     * Shared press counter for next and previous. It is never reset, so the presses that show an
     * ad are the 3rd, 6th, 9th and so on, whichever button was pressed.
     */
    private int count = 0;
    private InterstitialAd interstitialAd;

    /**
     * The position is an index into the list this activity builds with getAllFiles, so it only
     * points at the intended video when the caller's list has the same filter and newest-first
     * order.
     */
    public static void start(Context context, int position) {
        Intent starter = new Intent(context, VideoViewerActivity.class);
        starter.putExtra(POSITION, position);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_viewer);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initAnalytics();
        initAds();
        toolbar = findViewById(R.id.toolbar);
        imgShareBtn = findViewById(R.id.imgShare);
        imgRepostBtn = findViewById(R.id.imgRepost);
        imgDeleteBtn = findViewById(R.id.imgDelete);
        mVideoView = findViewById(R.id.videoView);

        //Getting the intents
        mPosition = getIntent().getIntExtra(POSITION, 0);
        // The list is rebuilt from disk here instead of being passed in, so files added or removed
        // since the caller's list was built can shift which video the index reaches.
        mVideos = getAllFiles("video");
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(mVideoView);
        mediaController.setMediaPlayer(mVideoView);
        //Checking video position
        checkVideoPosition();
        //Load Video
        Uri uri;
        try {
            uri = Uri.parse(mVideos.get(mPosition));
        } catch (IndexOutOfBoundsException e) {
            // finish() does not return from onCreate, so the rest of the setup still runs with a
            // null URI while the activity closes.
            finish();
            uri = null;
        }
        mVideoView.setMediaController(mediaController);
        mVideoView.setVideoURI(uri);
        mVideoView.start();
        //Play next video when completion
        mVideoView.setOnCompletionListener(mediaPlayer -> {
            // After the last video the position is left at size(), one past the end. Share,
            // repost, delete and previous call checkVideoPosition to pull it back.
            mPosition++;
            if (mPosition < mVideos.size()) {
                Uri nextUri = Uri.parse(mVideos.get(mPosition));
                mVideoView.setVideoURI(nextUri);
                mVideoView.start();
            }
        });
        //Set next and previous if exists
        mediaController.setPrevNextListeners(onClickListenerNext, onClickListenerPrevious);

        //Button Handling
        imgShareBtn.setOnClickListener(view -> shareImage());
        imgRepostBtn.setOnClickListener(view -> repostBtn());
        imgDeleteBtn.setOnClickListener(view -> deleteBtn());

        //Init Toolbar
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(view -> finish());
    }

    /**
     * Loads one interstitial when the screen opens, so an ad can be ready by the third next or
     * previous press.
     */
    private void initAds() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.admob_interstitial_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        // A shown interstitial can't be shown again, so the next one is asked for once it closes.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    /**
     * If no ad has loaded yet, the press that was counted for an ad only logs, and the video and
     * index stay the same.
     */
    private void showAds() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }
    }

    //Analytics
    private void initAnalytics() {
        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Activity~" + VideoViewerActivity.class.getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    // Checking videos position if size changed or not in future
    private void checkVideoPosition() {
        if (mVideos.size() == 0) { // Protection
            mPosition = 0;
        } else {
            if (mPosition >= mVideos.size()) { // If last element of the list was selected
                mPosition = mVideos.size() - 1;
            } else {
                if (mPosition < 0) {
                    mPosition = 0;
                }
            }
        }
    }

    //Button Listeners
    private void shareImage() {
        checkVideoPosition();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        // Clamping first lets the share still work after the completion listener has left the
        // index at size(). Utils.getUri supplies the stream URI for the file.
        intent.putExtra(Intent.EXTRA_STREAM, Utils.getUri(this, new File(mVideos.get(mPosition))));
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }


    private void repostBtn() {
        checkVideoPosition();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        // Limits the send to the single app package named here. If it is not installed,
        // startActivity throws ActivityNotFoundException and the user gets a warning toast.
        shareIntent.setPackage("com.instagram.android");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Utils.getUri(this, new File(mVideos.get(mPosition))));
        try {
            startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), getString(R.string.no_instagram_warning), Toast.LENGTH_SHORT).show();
        }
    }

    private View.OnClickListener onClickListenerNext = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            count++;
            if (count % AD_COUNT == 0) {
                showAds();
            } else {
                // At the last video the index goes to size(), is set back to size minus 1, and the
                // activity closes. Example with three videos: 2 becomes 3, fails the size test,
                // becomes 2, and finish() is called.
                mPosition++;
                if (mPosition < mVideos.size()) {
                    try {
                        mVideoView.setVideoURI(Uri.parse(mVideos.get(mPosition)));
                        mVideoView.start();
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }

                } else {
                    mPosition = mVideos.size() - 1;
                    finish();
                }
            }
        }
    };

    private View.OnClickListener onClickListenerPrevious = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            count++;
            if (count % AD_COUNT == 0) {
                showAds();
            } else {
                // Clamping before the decrement pulls back an index left at size() by the
                // completion listener, so previous after the last video ends replays that last
                // video.
                checkVideoPosition();
                mPosition--;
                if (mPosition >= 0) {
                    try {
                        mVideoView.setVideoURI(Uri.parse(mVideos.get(mPosition)));
                        mVideoView.start();
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                } else {
                    // At the first video the decrement gives -1, which is reset to 0. The current
                    // video keeps playing and nothing new is loaded.
                    mPosition = 0;
                }
            }
        }
    };

    private void deleteBtn() {
        checkVideoPosition();
        // The file is fixed before the dialog opens, so confirming always deletes the video that
        // was showing when delete was pressed.
        final File file = new File(mVideos.get(mPosition));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.confirm_delete);
        builder.setPositiveButton(R.string.delete_caps, (dialogInterface, i) -> {
            if (file.exists()) {
                if (file.delete()) {
                    Toast.makeText(getApplicationContext(), R.string.file_deleted, Toast.LENGTH_SHORT).show();
                    //Update media scanner
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

                    // Only a successful delete closes the screen. mVideos is not changed here, so
                    // the removed path stays in this activity's list.
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.couldnot_delete_file, Toast.LENGTH_SHORT).show();
                    //Update media scanner
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                }
            } else {
                // When the file no longer exists, the toast shows its path instead of a message.
                Toast.makeText(getApplicationContext(), file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                //Update media scanner
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            }
            dialogInterface.dismiss();
        });
        builder.setNegativeButton(R.string.cancel_caps, (dialogInterface, i) -> dialogInterface.dismiss());
        AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(dialog -> {
            Button negative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negative.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
            Button positive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positive.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
        });
        alertDialog.show();
    }

    private ArrayList<String> getAllFiles(String type) {
        ArrayList<String> files = new ArrayList<>();
        // The folder is created when it is missing, so a first run finds an empty folder instead
        // of failing.
        File mainDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Video For Instagram/");
        if (!mainDir.exists()) {
            mainDir.mkdirs();
        }

        try {
            // File.listFiles returns null when the path cannot be listed. Arrays.asList then
            // throws a NullPointerException, which is caught below and gives an empty list.
            ArrayList<File> fileRes = new ArrayList<>(Arrays.asList(mainDir.listFiles())); // Getting main media folder
            //Sorting the file list
            fileRes = sortByDate(fileRes);
            for (File file : fileRes) {
                if (isTypeOk(file.getName(), type)) {
                    files.add(file.getAbsolutePath());
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }

        return files;
    }

    // Date sorting of the saved files, newest first
    private ArrayList<File> sortByDate(ArrayList<File> files) {
        // The comparator orders by lastModified, descending. Example: with times 100 and 200, diff
        // is -100, so the comparator returns 1 and the 200 file comes first.
        Collections.sort(files, (o1, o2) -> {
            long diff = o1.lastModified() - o2.lastModified();
            if (diff < 0) return 1;
            else if (diff == 0) return 0;
            else return -1;
        });
        return files;
    }

    /**
     * Matches on a MIME type guessed from the file name only, not the contents. A guess like
     * "video/mp4" contains "video" and passes, and a name with no guessed type fails.
     */
    private boolean isTypeOk(String filename, String type) {
        String mimeType = URLConnection.guessContentTypeFromName(filename);
        if (mimeType != null) {
            return mimeType.contains(type);
        }

        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
