/*
 * A MessageStream subclass for tests, built from three JSON strings. It records each
 * visitor-fields, offline-message, first-question and file send in public lists that the tests
 * inspect. Each send is recorded before any answer, so a failed attempt still appears in sends.
 * While failWith is non-null, the three field sends call onFailure with it and skip the parent.
 * sendFile always goes on to the parent.
 */
package ru.mellelor.chatview;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ru.mellelor.android.sdk.MessageStream;
import ru.mellelor.android.sdk.impl.items.AccountConfigItem;
import ru.mellelor.android.sdk.impl.items.LocationSettingsItem;
import ru.mellelor.android.sdk.impl.items.VisitorItem;

/**
 * The stand-in stream, made from JSON, that also notes each send (and each file's bytes) before
 * the stand-in answers it; with failWith set, the sends of fields and messages answer that failure
 * instead.
 */
public class RecordingMessageStream extends MessageStream {

    /**
     * Entries are prefixed by their kind, for example "offline " + json + " " + message, and the
     * tests match on that exact format.
     */
    public final List<String> sends = new ArrayList<>();
    public final List<File> files = new ArrayList<>();
    /**
     * The bytes are read at send time, because the temporary file may be deleted as soon as the
     * send answers.
     */
    public final List<byte[]> fileContents = new ArrayList<>();
    public String failWith;

    public RecordingMessageStream(String config, String location, String visitor, OnlineStatus status) {
        super(new Gson().fromJson(config, AccountConfigItem.class),
                new Gson().fromJson(location, LocationSettingsItem.class),
                new Gson().fromJson(visitor, VisitorItem.class), status);
    }

    @Override
    public void sendVisitorFields(String json, SendVisitorFieldsCallback callback) {
        sends.add("fields " + json);
        if (failWith != null) {
            callback.onFailure(failWith);
        } else {
            super.sendVisitorFields(json, callback);
        }
    }

    @Override
    public void sendOfflineMessage(String json, String message, SendVisitorFieldsCallback callback) {
        sends.add("offline " + json + " " + message);
        if (failWith != null) {
            callback.onFailure(failWith);
        } else {
            super.sendOfflineMessage(json, message, callback);
        }
    }

    @Override
    public void startChatFirstQuestion(String json, String message, String departmentKey,
                                       SendVisitorFieldsCallback callback) {
        sends.add("first " + json + " " + message);
        if (failWith != null) {
            callback.onFailure(failWith);
        } else {
            super.startChatFirstQuestion(json, message, departmentKey, callback);
        }
    }

    @Override
    public void sendFile(File file, String name, String mimeType, SendFileCallback callback) {
        files.add(file);
        try {
            fileContents.add(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            // An unreadable file fails the test at once instead of recording partial data.
            throw new AssertionError(e);
        }
        super.sendFile(file, name, mimeType, callback);
    }
}
