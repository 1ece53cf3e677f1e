/*
 * Stand-in for the chat service SDK, which can't be had here: the server location's settings, of
 * which the library reads the chat part's visitor field overrides. Read from JSON with Gson.
 */
package ru.mellelor.android.sdk.impl.items;

public class LocationSettingsItem {

    private Chat chat;

    public Chat getChat() {
        return chat;
    }

    public static class Chat {
        private VisitorFieldsItem visitorFieldsItem;

        public VisitorFieldsItem getVisitorFieldsItem() {
            return visitorFieldsItem;
        }
    }
}
