/*
 * Checks Utils.getUri: a file in the saved folder gets the app provider's content URI with its
 * space percent-encoded, and a file elsewhere gets a plain file URI.
 */
package com.priletro.videoforinstagram.utils;

import static org.junit.Assert.assertEquals;

import com.priletro.videoforinstagram.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest extends AppTest {

    @Test
    public void savedFilesGetTheProvidersUriAndOthersAFileUri() {
        assertEquals("content://com.priletro.videoforinstagram.provider/saved_files/a%20b.jpg",
                Utils.getUri(app, new File(savedFolder(), "a b.jpg")).toString());
        File other = new File(app.getFilesDir(), "c.jpg");
        assertEquals("file://" + other.getPath(), Utils.getUri(app, other).toString());
    }
}
