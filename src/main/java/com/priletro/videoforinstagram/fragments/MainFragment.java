/*
 * Builds a three-column grid from the app's folder under the public Pictures directory, keeping
 * the files whose MIME type contains the type string passed in. newInstance stores that string in
 * the arguments bundle, so it survives the fragment being recreated. onCreateView reads it back,
 * lists the matching paths newest first and hands them to GridViewAdapter together with the type.
 */
package com.priletro.videoforinstagram.fragments;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priletro.videoforinstagram.R;
import com.priletro.videoforinstagram.adapter.GridViewAdapter;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A grid of the saved files of one type, "video" or "image".
 */
public class MainFragment extends Fragment {

    private static final String TYPE = "type";
    private static final int COLUMNS = 3;

    /**
     * Use this rather than the constructor. onCreateView reads the type from the arguments and
     * fails on a fragment made without them.
     */
    public static MainFragment newInstance(String type) {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        args.putString(TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String type = getArguments().getString(TYPE);
        // The inflated root is cast straight to RecyclerView, so fragment_main must have one as
        // its root view.
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_main, container, false);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), COLUMNS));
        recyclerView.setAdapter(new GridViewAdapter(getContext(), getAllFiles(type), type));
        return recyclerView;
    }

    /**
     * Lists the files as the viewers' getAllFiles do, newest first, so that a tapped position
     * opens the same file there.
     */
    private ArrayList<String> getAllFiles(String type) {
        ArrayList<String> files = new ArrayList<>();
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Video For Instagram").listFiles();
        // listFiles gives null when the folder does not exist or cannot be read, for example
        // before anything has been saved. The grid is then empty.
        if (saved == null) return files;
        // Comparing t1 to file, rather than file to t1, sorts by descending modified time. Files
        // modified at 2000 s, 1500 s and 1000 s come out in that order.
        Arrays.sort(saved, (file, t1) -> Long.compare(t1.lastModified(), file.lastModified()));
        for (File file : saved) {
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            // The type is matched as a substring. "video" keeps video/mp4, and "image" keeps
            // image/jpeg and image/png. A .txt file, whose type is text/plain, and a name with no
            // known type (null) are dropped from both tabs.
            if (mimeType != null && mimeType.contains(type)) files.add(file.getAbsolutePath());
        }
        return files;
    }
}
