/*
 * Stand-in for the chat service SDK, which can't be had here: a chat message as the server sends
 * it, read from JSON with Gson, with only the members the library calls. A bot message carries a
 * keyboard: rows of buttons, each with an id and a text.
 */
package ru.mellelor.android.sdk;

import java.util.List;

public class Message {

    private String text;
    /**
     * Milliseconds since the epoch.
     */
    private long time;
    private Keyboard keyboard;

    public String getText() {
        return text;
    }

    public long getTime() {
        return time;
    }

    public Keyboard getKeyboard() {
        return keyboard;
    }

    public static class Keyboard {
        private List<List<KeyboardButton>> buttons;

        public List<List<KeyboardButton>> getButtons() {
            return buttons;
        }
    }

    public static class KeyboardButton {
        private String id;
        private String text;

        public String getId() {
            return id;
        }

        public String getText() {
            return text;
        }
    }
}
