/*
 * Builds a content URI for a file through FileProvider under the app's provider authority; when
 * FileProvider throws IllegalArgumentException, such as for a file outside its configured paths,
 * it falls back to a plain file URI.
 */
package com.priletro.videoforinstagram.utils;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class Utils {

    public static Uri getUri(Context context, File file) {

        try {
            return FileProvider.getUriForFile(
                    context, "com.priletro.videoforinstagram.provider", file);
        } catch (IllegalArgumentException e) {
            return Uri.fromFile(file);
        }
    }
}
