/*
 * Checks ConsentHelper.setupClickableLinks, which puts a consent string into a TextView with two
 * clickable spans. The links helper builds that view, checks the span count, colour and underline,
 * and returns the spans. Each test then clicks a span and checks the activity Robolectric records
 * as started, or the toast shown instead.
 */
package ru.mellelor.chatview.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.mellelor.chatview.R;

@RunWith(RobolectricTestRunner.class)
public class ConsentHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ClickableSpan[] links(int attr, String personalDataUrl, String privacyPolicyUrl, int expectedColor) {
        // The theme wrapper lets the colour attribute resolve against DialogTheme:
        // chv_accent_color gives 0xFF1976D2 there, while chv_primary_color is expected to be
        // unset.
        TextView textView = new TextView(new ContextThemeWrapper(app, R.style.DialogTheme));
        ConsentHelper.setupClickableLinks(textView, R.string.user_data_consent_form, attr,
                personalDataUrl, privacyPolicyUrl);
        Spanned text = (Spanned) textView.getText();
        // The spans come back in text order, so the first opens the personal data URL and the
        // second the privacy policy URL.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        TextPaint paint = new TextPaint();
        // updateDrawState writes the link's colour and underline into a fresh paint; only the
        // first span is checked, on the assumption that both share the style.
        links[0].updateDrawState(paint);
        assertEquals(expectedColor, paint.getColor());
        assertTrue(paint.isUnderlineText());
        return links;
    }

    @Test
    public void placeholderLinksOpenTheGivenUrlsInTheThemeColour() {
        ClickableSpan[] links = links(R.attr.chv_accent_color, "https://example.com/pd", "", 0xFF1976D2);

        // The view argument is null, so the span must start the activity without it, from a
        // non-Activity context.
        links[0].onClick(null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/pd", started.getDataString());
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
        // context such as the application.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // An empty URL does nothing.
        links[1].onClick(null);
        // Robolectric returns null when no activity was started after the last one taken.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unsetColourFallsBackToHoloBlueAndAFailedStartIsToasted() {
        // With the attribute unset, the link colour is expected to fall back to holo_blue_dark.
        ClickableSpan[] links = links(R.attr.chv_primary_color, "https://example.com/pd",
                "https://example.com/pp", ContextCompat.getColor(app, android.R.color.holo_blue_dark));

        // With activity checks on, Robolectric throws ActivityNotFoundException for an intent no
        // activity resolves, so the click fails and the helper is expected to show the
        // failed_open_link toast.
        shadowOf(app).checkActivities(true);
        links[1].onClick(null);
        assertEquals(app.getString(R.string.failed_open_link), ShadowToast.getTextOfLatestToast());
    }
}
