/*
 * Stand-in for the chat service SDK's message stream and, behind it, the chat server, which can't
 * be had here. Its state (account config, server location settings, visitor, online status) is
 * given when it is made. Each send prints what it received and answers at once: success when the
 * JSON parses, failure with the parser's message when it doesn't. Visitor fields that are accepted
 * are merged into the visitor, as the server would keep them.
 */
package ru.mellelor.android.sdk;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import ru.mellelor.android.sdk.impl.items.AccountConfigItem;
import ru.mellelor.android.sdk.impl.items.LocationSettingsItem;
import ru.mellelor.android.sdk.impl.items.VisitorItem;

public class MessageStream {

    public enum VisitSessionState {
        FIRST_QUESTION,
        OFFLINE_MESSAGE,
        /**
         * Any other state of the visit session.
         */
        UNKNOWN
    }

    public enum OnlineStatus {
        ONLINE,
        OFFLINE,
        BUSY_OFFLINE
    }

    public interface SendVisitorFieldsCallback {
        void onSuccess();

        void onFailure(String errorMessage);
    }

    public interface SendFileCallback {
        void onSuccess(String fileName);

        void onFailure(String errorMessage);
    }

    private static final Gson GSON = new Gson();

    private final AccountConfigItem accountConfig;
    private final LocationSettingsItem serverLocationSettings;
    private final OnlineStatus onlineStatus;
    private VisitorItem visitor;

    public MessageStream(AccountConfigItem accountConfig,
                         LocationSettingsItem serverLocationSettings,
                         VisitorItem visitor,
                         OnlineStatus onlineStatus) {
        this.accountConfig = accountConfig;
        this.serverLocationSettings = serverLocationSettings;
        this.visitor = visitor;
        this.onlineStatus = onlineStatus;
    }

    public AccountConfigItem getAccountConfig() {
        return accountConfig;
    }

    public LocationSettingsItem getServerLocationSettings() {
        return serverLocationSettings;
    }

    public OnlineStatus getOnlineStatus() {
        return onlineStatus;
    }

    public VisitorItem getVisitorItem() {
        return visitor;
    }

    public void sendVisitorFields(String json, SendVisitorFieldsCallback callback) {
        System.out.println("MessageStream.sendVisitorFields: " + json);
        String error = parseError(json);
        if (error == null) {
            updateVisitorFieldsLocally(json);
        }
        answer(error, callback);
    }

    public void sendOfflineMessage(String json, String message, SendVisitorFieldsCallback callback) {
        System.out.println("MessageStream.sendOfflineMessage: " + json + ", message: " + message);
        answer(parseError(json), callback);
    }

    public void startChatFirstQuestion(String json, String message, String departmentKey,
                                       SendVisitorFieldsCallback callback) {
        System.out.println("MessageStream.startChatFirstQuestion: " + json + ", message: " + message
                + ", department: " + departmentKey);
        answer(parseError(json), callback);
    }

    /**
     * Merges the name, e-mail and phone of the JSON into the visitor's fields.
     */
    public void updateVisitorFieldsLocally(String json) {
        JsonObject update = JsonParser.parseString(json).getAsJsonObject();
        JsonObject visitorJson = visitor != null
                ? GSON.toJsonTree(visitor).getAsJsonObject() : new JsonObject();
        JsonObject fields = visitorJson.has("fields")
                ? visitorJson.getAsJsonObject("fields") : new JsonObject();
        for (String key : new String[]{"name", "email", "phone"}) {
            if (update.has(key)) {
                fields.add(key, update.get(key));
            }
        }
        visitorJson.add("fields", fields);
        visitor = GSON.fromJson(visitorJson, VisitorItem.class);
    }

    /**
     * Reads the file, as an upload would, and answers with its name.
     */
    public void sendFile(File file, String name, String mimeType, SendFileCallback callback) {
        try {
            byte[] content = Files.readAllBytes(file.toPath());
            System.out.println("MessageStream.sendFile: " + name + " (" + mimeType + ", "
                    + content.length + " bytes)");
            callback.onSuccess(name);
        } catch (IOException e) {
            callback.onFailure(e.getMessage());
        }
    }

    /**
     * The parser's message when the JSON is not an object, else null.
     */
    private static String parseError(String json) {
        try {
            JsonParser.parseString(json).getAsJsonObject();
            return null;
        } catch (JsonParseException | IllegalStateException e) {
            return e.getMessage();
        }
    }

    private static void answer(String error, SendVisitorFieldsCallback callback) {
        if (error == null) {
            callback.onSuccess();
        } else {
            callback.onFailure(error);
        }
    }
}
