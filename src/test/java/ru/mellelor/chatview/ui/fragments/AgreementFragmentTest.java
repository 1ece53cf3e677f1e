/*
 * Checks the agreement dialog that ExampleActivity shows on launch. The dialog cannot be
 * cancelled. Its consent text holds two links coloured with the style's accent, and the second
 * link opens the privacy policy in a view intent. Its buttons take their colours from the style.
 * Accepting opens the first-question form, and declining finishes the host.
 */
package ru.mellelor.chatview.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.mellelor.chatview.R;
import ru.mellelor.chatview.example.ExampleActivity;

@RunWith(RobolectricTestRunner.class)
public class AgreementFragmentTest {

    /**
     * The one-element array hands the host activity back to the test alongside the returned
     * fragment.
     */
    private AgreementFragment startAgreement(ExampleActivity[] host) {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Idled so the agreement's show transaction has committed before the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        host[0] = activity;
        return (AgreementFragment) activity.getSupportFragmentManager().findFragmentByTag("agreement");
    }

    @Test
    public void showsLinksAndAgreeOpensTheForm() {
        ExampleActivity[] host = new ExampleActivity[1];
        AgreementFragment agreement = startAgreement(host);
        AlertDialog dialog = (AlertDialog) agreement.getDialog();
        assertFalse(agreement.isCancelable());

        TextView consent = dialog.findViewById(R.id.textViewConsent);
        Spanned text = (Spanned) consent.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        TextPaint paint = new TextPaint();
        // updateDrawState writes the link colour into the paint, which is how the test reads the
        // span's colour.
        links[0].updateDrawState(paint);
        assertEquals(host[0].style.accentColor, paint.getColor());

        // The second span is the privacy policy link, and clicking it starts an ACTION_VIEW
        // activity for its URL.
        links[1].onClick(consent);
        Intent started = shadowOf(host[0]).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/privacy", started.getDataString());

        // The style colours the buttons, untinted by the host's Material button.
        assertEquals(Color.WHITE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getCurrentTextColor());
        // No tint list means the Material button tint is not laid over the style's background.
        assertNull(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getBackgroundTintList());
        assertEquals(host[0].style.accentColor, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getCurrentTextColor());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host[0].getSupportFragmentManager().findFragmentByTag("first_question") != null);
    }

    @Test
    public void disagreeCancels() {
        ExampleActivity[] host = new ExampleActivity[1];
        AlertDialog dialog = (AlertDialog) startAgreement(host).getDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host[0].isFinishing());
    }
}
