/*
 * Checks the two ways a ChatViewStyle is built, run under Robolectric so the library's real style
 * resources resolve. fromContext is expected to copy the colours a style resource sets and leave
 * the attributes it omits at 0 or null. The builder's setters are expected to each fill a group of
 * fields at once, some with the alpha changed.
 */
package ru.mellelor.chatview.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.mellelor.chatview.R;

@RunWith(RobolectricTestRunner.class)
public class ChatViewStyleTest {

    @Test
    public void fromContextReadsTheStylesAttributes() {
        ChatViewStyle style = ChatViewStyle.fromContext(RuntimeEnvironment.getApplication(),
                R.style.ChatViewDefaultStyle);
        // These three are the values the default style sets; sentText, cornerRadius and
        // sentBubble, which it omits, come next.
        assertEquals(0xFF1976D2, style.accentColor);
        assertEquals(0xFF212121, style.textLight);
        assertEquals(0xFFF5F5F5, style.etContactFormBackgroundEnable);
        // Attributes the style leaves unset stay 0 or null.
        assertEquals(0, style.sentText);
        assertEquals(0f, style.cornerRadius, 0f);
        assertNull(style.sentBubble);
    }

    @Test
    public void builderSettersFillTheirGroupsAndTheLastOneWins() {
        ChatViewStyle style = ChatViewStyle.builder()
                .setAccentColor(0xFF00AA00)
                .setLinkColor(0xFF0000FF)
                .setMainTextColor(0xFF111111)
                .setSecondaryBackgroundColor(0xFF222222)
                .setInfoColor(0xFF336699)
                .setCornerRadius(12f)
                .build();
        assertEquals(0xFF00AA00, style.buttonsBackground);
        assertEquals(0xFF00AA00, style.iconSentColor);
        assertEquals(0xFF0000FF, style.receivedLinkText);
        // sentLinkText is expected to hold the main text colour and not the link colour set just
        // before it.
        assertEquals(0xFF111111, style.sentLinkText);
        assertEquals(0xFF222222, style.barBackground);
        // The info colour keeps its RGB and gets a new alpha: 0xFF336699 becomes 0x99336699 for
        // system times and 0x80336699 for sent times.
        assertEquals(0x99336699, style.systemTimeText);
        assertEquals(0x80336699, style.sentTimeText);
        // The single corner radius is also expected to reach the survey buttons.
        assertEquals(12f, style.surveyButtonCornerRadius, 0f);
    }
}
