/*
 * Binds a message to a reused list row. The text is always shown, the date is shown or hidden on
 * each call, and the bound message is kept for subclasses.
 */
package ru.mellelor.chatview.holders;

import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;

import ru.mellelor.android.sdk.Message;
import ru.mellelor.chatview.R;
import ru.mellelor.chatview.utils.ChatViewStyle;

/**
 * Shows a message's text, and its date when asked to.
 */
public class MessageHolder extends RecyclerView.ViewHolder {

    protected final ChatViewStyle style;
    protected final TextView messageText;
    protected final TextView messageDate;
    protected Message message;

    public MessageHolder(View itemView, ChatHolderActions holderActions) {
        super(itemView);
        messageText = itemView.findViewById(R.id.text_message);
        messageDate = itemView.findViewById(R.id.text_message_date);
        // The style is read once, when the holder is created, so a later change to the host's
        // style does not reach existing holders.
        style = holderActions.getChatStyle();
    }

    public void bind(Message message, boolean showDate) {
        this.message = message;
        // Reset to VISIBLE on every bind, because the view is reused and may have been hidden for
        // an earlier message.
        messageText.setVisibility(View.VISIBLE);
        messageText.setText(message.getText());

        if (showDate) {
            // The date uses the device locale's date format, with getTime taken as epoch
            // milliseconds.
            messageDate.setText(DateFormat.getDateFormat(itemView.getContext())
                    .format(new Date(message.getTime())));
            messageDate.setVisibility(View.VISIBLE);
        } else {
            messageDate.setVisibility(View.GONE);
        }
    }
}
