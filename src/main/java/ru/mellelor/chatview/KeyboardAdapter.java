/*
 * Turns a bot keyboard, a list of rows of buttons, into views. showKeyboard first clears the
 * container. It then adds one horizontal LinearLayout per row and one equally weighted Button per
 * keyboard button, styled from the shared ChatViewStyle and wired to the listener with that
 * button's id. Each call replaces what the previous call built, so a reused container only ever
 * shows the latest keyboard.
 */
package ru.mellelor.chatview;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

import ru.mellelor.android.sdk.Message;
import ru.mellelor.chatview.utils.ChatViewStyle;

/**
 * Fills a container with a bot keyboard: one row of buttons per keyboard row.
 */
public class KeyboardAdapter {

    public interface OnKeyboardButtonClickListener {
        void onKeyboardButtonClick(String buttonId);
    }

    private final LinearLayout container;
    private final ChatViewStyle style;
    private final OnKeyboardButtonClickListener listener;

    public KeyboardAdapter(LinearLayout container, ChatViewStyle style,
                           OnKeyboardButtonClickListener listener) {
        this.container = container;
        this.style = style;
        this.listener = listener;
    }

    /**
     * Replaces the buttons shown. A null keyboard shows none.
     */
    public void showKeyboard(Message.Keyboard keyboard) {
        // The container is cleared before the null check, so a null keyboard or button list leaves
        // it empty instead of still showing the previous keyboard.
        container.removeAllViews();
        if (keyboard == null || keyboard.getButtons() == null) {
            return;
        }
        Context context = container.getContext();

        for (List<Message.KeyboardButton> row : keyboard.getButtons()) {
            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);

            for (Message.KeyboardButton keyboardButton : row) {
                Button button = new Button(context);
                button.setText(keyboardButton.getText());
                // Width 0 with weight 1 splits a row evenly. A row of two buttons gives each half
                // the width, and a row of one button fills it.
                button.setLayoutParams(new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                // Zero means unset, as in the other style users.
                if (style != null) {
                    if (style.botButtonTextSize != 0) {
                        // The size is applied in pixels, so botButtonTextSize must already be a
                        // pixel value. Zero keeps the Button's default size.
                        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.botButtonTextSize);
                    }
                    if (style.botButtonPadding != 0) {
                        // The float is truncated, so 12.7 becomes 12 pixels, and the same value is
                        // used on all four sides.
                        int padding = (int) style.botButtonPadding;
                        button.setPadding(padding, padding, padding, padding);
                    }
                    // White text goes only with the custom background, as on the agreement dialog.
                    if (style.buttonsBackground != 0) {
                        button.setBackgroundColor(style.buttonsBackground);
                        button.setTextColor(Color.WHITE);
                    }
                }
                String buttonId = keyboardButton.getId();
                // The id is captured per button, so each click reports its own id. The listener is
                // called without a check, so it must be non-null when a button is clicked.
                button.setOnClickListener(v -> listener.onKeyboardButtonClick(buttonId));
                rowLayout.addView(button);
            }
            container.addView(rowLayout);
        }
    }
}
