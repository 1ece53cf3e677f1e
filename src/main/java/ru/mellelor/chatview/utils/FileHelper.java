/*
 * Uploads the content behind a Uri through the MessageStream by copying it into a temporary file
 * in the cache first, because sendFile takes a File. The temporary copy belongs to this class and
 * is deleted on every outcome: a failed copy, a successful send or a failed send.
 */
package ru.mellelor.chatview.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.mellelor.android.sdk.MessageStream;

/**
 * Made by the host app and handed to the forms. It sends a chosen file through the stream.
 */
public class FileHelper {

    private final Context context;
    private final MessageStream messageStream;

    public FileHelper(Context context, MessageStream messageStream) {
        this.context = context;
        this.messageStream = messageStream;
    }

    /**
     * Copies the Uri's content into a new temporary file in the app's cache, whose name ends with
     * the Uri's file name, sends it under that file name, and deletes it when the send answers. A
     * Uri that can't be read sends nothing.
     */
    public void sendFileWithNewTemp(Uri uri) {
        String fileName = ViewUtils.getFileNameFromUri(uri, context);
        File tempFile;

        try {
            // fileName is the suffix and "upload" the prefix, so report.txt gives a name like
            // upload123report.txt and keeps its extension. A null name gets the default ".tmp"
            // suffix.
            tempFile = File.createTempFile("upload", fileName, context.getCacheDir());
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(tempFile)) {
            // The copy works in 8 KB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A partial copy is deleted, so nothing is sent and no file is left behind in the
            // cache.
            tempFile.delete();
            return;
        }

        // The MIME type comes from the content resolver and is null for a Uri the resolver cannot
        // type.
        messageStream.sendFile(tempFile, fileName, context.getContentResolver().getType(uri),
                new MessageStream.SendFileCallback() {
                    @Override
                    public void onSuccess(String name) {
                        tempFile.delete();
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        tempFile.delete();
                    }
                });
    }
}
