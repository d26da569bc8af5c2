/*
 * Shows the images in the public Pictures "Video For Instagram" folder in a full-screen pager,
 * newest first, with share, Instagram repost and delete actions for the page on screen. onCreate
 * reads the file paths once into mImages, gives them to the slider adapter and opens at the index
 * passed to start. Each action uses the pager's current item as an index into that list. A screen
 * view is sent to analytics on create, and an interstitial is loaded up front and shown on every
 * third page-scroll callback.
 */
package com.priletro.videoforinstagram.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.priletro.videoforinstagram.MyApplication;
import com.priletro.videoforinstagram.R;
import com.priletro.videoforinstagram.adapter.ImageSliderAdapter;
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

public class ImageViewerActivity extends AppCompatActivity {

    /**
     * Intent extra key that start writes and onCreate reads.
     */
    private static final String POSITION = "position";
    /**
     * Counts onPageScrolled callbacks, which the pager sends many times during one drag, so this
     * is not every third page.
     */
    private static final int AD_COUNT = 3;
    private Toolbar toolbar;
    private ViewPager mViewPager;
    private ImageSliderAdapter mImageSliderAdapter;
    private ArrayList<String> mImages = new ArrayList<>();
    private ImageView imgShareBtn, imgRepostBtn, imgDeleteBtn;
    private int mStartPosition;
    private Tracker mTracker;
    private InterstitialAd interstitialAd;
    /**
     * Only ever grows and is never reset, so ads come at every multiple of AD_COUNT for the life
     * of the screen.
     */
    private int count = 0;

    /**
     * position is an index into the newest-first list that getAllFiles builds.
     */
    public static void start(Context context, int position) {
        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra(POSITION, position);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        // Locks the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        initAnalytics();
        initAds();

        toolbar = findViewById(R.id.toolbar);
        mViewPager = findViewById(R.id.viewPager);
        imgShareBtn = findViewById(R.id.imgShare);
        imgRepostBtn = findViewById(R.id.imgRepost);
        imgDeleteBtn = findViewById(R.id.imgDelete);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(view -> finish());
        // A missing extra falls back to 0, the newest image.
        mStartPosition = getIntent().getIntExtra(POSITION, 0);
        mImages = getAllFiles();
        mImageSliderAdapter = new ImageSliderAdapter(this, mImages);
        mViewPager.setAdapter(mImageSliderAdapter);
        mViewPager.setCurrentItem(mStartPosition);

        imgShareBtn.setOnClickListener(view -> shareImage());

        imgRepostBtn.setOnClickListener(view -> repostBtn());

        imgDeleteBtn.setOnClickListener(view -> deleteBtn());

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // With AD_COUNT 3, count reaches 3 on the third callback, so showAds runs then,
                // and again at 6, 9 and so on.
                count++;
                if (count % AD_COUNT == 0) showAds();
            }

            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    private void initAds() {
        // The first ad is requested here, so one may already be ready by the time the user first
        // swipes.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.admob_interstitial_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        // A shown interstitial can't be shown again, so the next one is asked for once it closes.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    private void showAds() {
        // An ad that is still loading is skipped, not queued; the next try comes at the next
        // multiple of AD_COUNT.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }
    }

    private void initAnalytics() {
        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();

        mTracker.setScreenName("Activity~" + ImageViewerActivity.class.getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Opens a system chooser for the file on screen; if no app can take it, the error is only
     * logged.
     */
    private void shareImage() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, Utils.getUri(this, new File(mImages.get(mViewPager.getCurrentItem()))));
        try {
            startActivity(Intent.createChooser(share, getString(R.string.share_using)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the file straight to the Instagram package; if that app is missing, startActivity
     * throws and a warning toast is shown.
     */
    private void repostBtn() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.setPackage("com.instagram.android");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Utils.getUri(this, new File(mImages.get(mViewPager.getCurrentItem()))));
        try {
            startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), getString(R.string.no_instagram_warning), Toast.LENGTH_SHORT).show();
        }
    }

    private void deleteBtn() {
        // The file is fixed when the dialog opens, so the confirm button deletes the image that
        // was on screen at tap time.
        File fdelete = new File(mImages.get(mViewPager.getCurrentItem()));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.confirm_delete);

        builder.setPositiveButton(R.string.delete_caps, (dialog, which) -> {
            if (fdelete.exists()) {
                if (fdelete.delete()) {
                    Toast.makeText(getApplicationContext(), R.string.file_deleted, Toast.LENGTH_SHORT).show();
                    // Each branch sends a media-scan broadcast for the path, so the system gallery
                    // can update its entry for the file.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fdelete)));
                    // The page leaves the adapter only after the file is really gone.
                    mImageSliderAdapter.removeView(mViewPager.getCurrentItem());
                    // Closes the viewer once no images are left.
                    if (mImageSliderAdapter.getCount() <= 0) finish();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.couldnot_delete_file, Toast.LENGTH_SHORT).show();
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fdelete)));
                }
            } else {
                // When the file is already gone, its path is shown instead of a message.
                Toast.makeText(getApplicationContext(), fdelete.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fdelete)));
            }
            dialog.dismiss();
        });
        builder.setNegativeButton(R.string.cancel_caps, (dialog, which) -> {
            dialog.dismiss();
        });
        AlertDialog alertDialog = builder.create();
        // The dialog's buttons only exist after it is shown, so their colours are set in the show
        // listener.
        alertDialog.setOnShowListener(dialog -> {
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
        });
        alertDialog.show();

    }

    private ArrayList<String> getAllFiles() {
        ArrayList<String> ar = new ArrayList<>();
        // The folder is created if it does not exist, so a first run starts with an empty list.
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Video For Instagram/");
        if (!f.exists()) f.mkdirs();
        try {
            // listFiles gives null when the path can't be listed; Arrays.asList then throws a
            // NullPointerException, which is caught and turned into an empty list.
            ArrayList<File> imgs = sortByDate(new ArrayList<>(Arrays.asList(f.listFiles())));
            for (File file : imgs) {
                // The type is guessed from the name alone: "a.jpg" gives "image/jpeg" and is kept,
                // while a name with no known type (null) or a video type is dropped.
                if (isTypeOk(file.getName(), "image")) ar.add(file.getAbsolutePath());
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
        return ar;
    }

    /**
     * Sorts the given list in place, newest lastModified first, and returns that same list.
     */
    private ArrayList<File> sortByDate(ArrayList<File> files) {
        Collections.sort(files, (file, t1) -> {
            // The long difference is mapped to its sign rather than cast to int, so large time
            // gaps can't overflow. For example, k below 0 means the first file is older, so it
            // goes after the second.
            long k = file.lastModified() - t1.lastModified();
            if (k < 0) {
                return 1;
            } else if (k == 0) {
                return 0;
            } else {
                return -1;
            }
        });
        return files;
    }

    private boolean isTypeOk(String str, String type) {
        String mimeType = URLConnection.guessContentTypeFromName(str);

        // contains, not startsWith, so any guessed type that has the word anywhere in it passes.
        if (mimeType != null && mimeType.contains(type)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
