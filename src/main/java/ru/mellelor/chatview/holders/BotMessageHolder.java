/*
 * Shows a bot message as a button keyboard instead of text, and reports each button press together
 * with the bound message to the holder actions.
 */
package ru.mellelor.chatview.holders;

import android.view.View;
import android.widget.LinearLayout;

import ru.mellelor.android.sdk.Message;
import ru.mellelor.chatview.KeyboardAdapter;
import ru.mellelor.chatview.R;

public class BotMessageHolder extends MessageHolder {

    LinearLayout keyboardView;
    KeyboardAdapter keyboardAdapter;

    public BotMessageHolder(View itemView, ChatHolderActions holderActions) {
        super(itemView, holderActions);
        keyboardView = itemView.findViewById(R.id.lay_bot_keyboard);
        // The lambda reads the message field on each click, so it reports whichever message was
        // bound last rather than one fixed when the holder was built.
        keyboardAdapter = new KeyboardAdapter(keyboardView, style, buttonId -> holderActions.onBotButtonClicked(buttonId, message));
    }

    @Override
    public void bind(Message message, boolean showDate) {
        super.bind(message, showDate);
        messageText.setVisibility(View.GONE);
        keyboardAdapter.showKeyboard(message.getKeyboard());
    }
}
