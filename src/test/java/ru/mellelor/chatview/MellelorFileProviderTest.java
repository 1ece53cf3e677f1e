/*
 * Checks that the library's FileProvider authority serves a file from the cache dir. getUriForFile
 * gives a content Uri, the resolver types it from its .jpg extension, and the stream returns
 * exactly the bytes that were written.
 */
package ru.mellelor.chatview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MellelorFileProviderTest {

    @Test
    public void servesCacheFilesByContentUri() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "photo.jpg");
        byte[] bytes = "not really a photo".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), bytes);

        Uri uri = FileProvider.getUriForFile(app, "ru.mellelor.chatview.fileprovider", file);
        assertEquals("content", uri.getScheme());
        assertEquals("image/jpeg", app.getContentResolver().getType(uri));
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            // The buffer has room for one byte more than was written, so a read that returns
            // exactly bytes.length shows the stream held nothing extra.
            byte[] read = new byte[bytes.length + 1];
            assertEquals(bytes.length, in.read(read));
            assertArrayEquals(bytes, java.util.Arrays.copyOf(read, bytes.length));
        }
    }
}
