/*
 * Binds bot messages that carry keyboards into BotMessageHolder, using the real item layout. The
 * test checks that text and date are hidden, that buttons are laid out row by row with the style's
 * text size, and that a click reports the button id with the bound message. A second bind on the
 * same holder replaces the keyboard and points clicks at the new message.
 */
package ru.mellelor.chatview.holders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.mellelor.android.sdk.Message;
import ru.mellelor.chatview.R;
import ru.mellelor.chatview.example.ExampleActivity;
import ru.mellelor.chatview.utils.ChatViewStyle;

@RunWith(RobolectricTestRunner.class)
public class BotMessageHolderTest {

    /**
     * Filled in by the holder's action callback, so the test can check what a click reported.
     */
    private String clickedId;
    private Message clickedMessage;

    @Test
    public void showsOneButtonPerKeyboardButtonRowByRow() {
        ExampleActivity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        View item = LayoutInflater.from(host).inflate(R.layout.item_bot_message, null);
        BotMessageHolder holder = new BotMessageHolder(item, new ChatHolderActions() {
            @Override
            public void onBotButtonClicked(String buttonId, Message message) {
                clickedId = buttonId;
                clickedMessage = message;
            }

            @Override
            public ChatViewStyle getChatStyle() {
                // A new style is built on each call, and only its text size of 30 is checked, on
                // the buttons.
                return ChatViewStyle.builder().setTextSize(30f).build();
            }
        });
        // Two rows: the first holds buttons a and b, the second holds c alone.
        Message message = new Gson().fromJson("{\"text\": \"Pick one\", \"keyboard\": {\"buttons\": ["
                + "[{\"id\": \"a\", \"text\": \"Yes\"}, {\"id\": \"b\", \"text\": \"No\"}],"
                + "[{\"id\": \"c\", \"text\": \"Call me\"}]]}}", Message.class);

        holder.bind(message, false);
        // A message with a keyboard hides its text view, and with showDate false the date is
        // hidden too.
        assertEquals(View.GONE, item.findViewById(R.id.text_message).getVisibility());
        assertEquals(View.GONE, item.findViewById(R.id.text_message_date).getVisibility());
        LinearLayout keyboard = item.findViewById(R.id.lay_bot_keyboard);
        assertEquals(2, keyboard.getChildCount());
        assertEquals(2, ((LinearLayout) keyboard.getChildAt(0)).getChildCount());
        // Within a row, buttons keep their JSON order, so "No" is second.
        assertEquals("No", ((Button) ((LinearLayout) keyboard.getChildAt(0)).getChildAt(1)).getText().toString());
        Button third = (Button) ((LinearLayout) keyboard.getChildAt(1)).getChildAt(0);
        assertEquals("Call me", third.getText().toString());
        assertEquals(30f, third.getTextSize(), 0f);

        third.performClick();
        assertEquals("c", clickedId);
        assertSame(message, clickedMessage);

        Message next = new Gson().fromJson("{\"keyboard\": {\"buttons\": [[{\"id\": \"d\", \"text\": \"Done\"}]]}}",
                Message.class);
        // Rebinding the same holder with showDate true shows the date and leaves only the new
        // keyboard's single row.
        holder.bind(next, true);
        assertEquals(View.VISIBLE, item.findViewById(R.id.text_message_date).getVisibility());
        assertEquals(1, keyboard.getChildCount());
        ((LinearLayout) keyboard.getChildAt(0)).getChildAt(0).performClick();
        assertEquals("d", clickedId);
        // The click now reports the newly bound message, not the first one.
        assertSame(next, clickedMessage);
    }
}
