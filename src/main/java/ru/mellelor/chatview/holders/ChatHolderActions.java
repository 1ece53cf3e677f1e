/*
 * Lets holders report a bot button click together with its message, and fetch the style they draw
 * with.
 */
package ru.mellelor.chatview.holders;

import ru.mellelor.android.sdk.Message;
import ru.mellelor.chatview.utils.ChatViewStyle;

/**
 * Implemented by the host app and handed to the message holders.
 */
public interface ChatHolderActions {

    void onBotButtonClicked(String buttonId, Message message);

    /**
     * Null means the holders keep their default look.
     */
    ChatViewStyle getChatStyle();
}
