/*
 * Drives ContactFormBottomSheetFragment against a recording stream. The first test checks several
 * things in turn. The sheet opens expanded, a contacts-request override makes the name mandatory,
 * and the e-mail is prefilled from the visitor. The ready button is disabled until consent is
 * given, and fields are validated before any send. On success the fields are sent, the visitor is
 * updated, consent is saved and the sheet closes. The second test checks that a failure is toasted
 * and the sheet is kept, except for the failure text "unknown", which closes it.
 */
package ru.mellelor.chatview.bottom_sheet.contact_form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.mellelor.android.sdk.MessageStream;
import ru.mellelor.android.sdk.impl.items.VisitorFieldsItem;
import ru.mellelor.chatview.R;
import ru.mellelor.chatview.RecordingMessageStream;
import ru.mellelor.chatview.example.ExampleActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactFormBottomSheetFragmentTest {

    /**
     * Both fields are optional here. The name only becomes mandatory through the location override
     * passed in showSheet.
     */
    private static final String FIELDS = "{\"def\": {\"name\": {\"presence\": \"optional\"},"
            + " \"email\": {\"presence\": \"optional\", \"validation\": {\"type\": \"email\"}}}}";

    private ExampleActivity host;
    private RecordingMessageStream stream;

    private ContactFormBottomSheetFragment showSheet() {
        host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The location JSON carries a contactsRequest override that sets the name's presence to
        // mandatory.
        stream = new RecordingMessageStream(ExampleActivity.ACCOUNT_CONFIG,
                "{\"chat\": {\"visitorFieldsItem\": {\"contactsRequest\": {\"name\": {\"presence\": \"mandatory\"}}}}}",
                ExampleActivity.VISITOR, MessageStream.OnlineStatus.ONLINE);
        ContactFormBottomSheetFragment sheet = new ContactFormBottomSheetFragment();
        sheet.setChatStyle(host.style);
        sheet.setFields(new Gson().fromJson(FIELDS, VisitorFieldsItem.class), null,
                stream.getAccountConfig(), null);
        sheet.setMessageStream(stream);
        sheet.show(host.getSupportFragmentManager(), "contact");
        // Idling the main looper commits the show transaction, so the sheet's view exists before
        // the tests look it up.
        shadowOf(Looper.getMainLooper()).idle();
        return sheet;
    }

    /**
     * Returns the EditText in the index-th row of the field container. Rows follow the field
     * order: name, then e-mail.
     */
    private static EditText field(View sheet, int index) {
        LinearLayout fields = sheet.findViewById(R.id.dynamicFieldsContainer);
        return fields.getChildAt(index).findViewById(R.id.fieldEditText);
    }

    @Test
    public void validatesSendsFieldsSavesConsentAndCloses() {
        ContactFormBottomSheetFragment sheet = showSheet();
        View view = sheet.requireView();
        View bottomSheet = sheet.getDialog().findViewById(com.google.android.material.R.id.design_bottom_sheet);
        // The sheet opens fully expanded rather than in its peek height.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(bottomSheet).getState());

        // The contacts-request override makes the name mandatory; the e-mail is prefilled.
        assertEquals("Full name *", ((TextView) ((LinearLayout) view
                .findViewById(R.id.dynamicFieldsContainer)).getChildAt(0)
                .findViewById(R.id.fieldLabel)).getText().toString());
        // The e-mail is prefilled from the fields in the VISITOR JSON.
        assertEquals("ann@example.com", field(view, 1).getText().toString());

        View ready = view.findViewById(R.id.textViewReady);
        // The ready button stays disabled until the consent box is checked.
        assertFalse(ready.isEnabled());
        ((CheckBox) view.findViewById(R.id.checkboxConsent)).setChecked(true);
        assertTrue(ready.isEnabled());

        field(view, 0).setText("Ann");
        field(view, 1).setText("not-an-address");
        ready.performClick();
        // An invalid address sets an error on the field, and nothing is sent.
        assertEquals(host.getString(R.string.invalid_email), field(view, 1).getError());
        assertTrue(stream.sends.isEmpty());

        field(view, 1).setText("ann@example.org");
        ready.performClick();
        // Idled so that the work pending after the click has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, stream.sends.size());
        assertTrue(stream.sends.get(0).contains("\"email\":\"ann@example.org\""));
        assertEquals("Ann", stream.getVisitorItem().getFields().getName());
        // A successful send stores the consent as agreement_accepted in the agreement_prefs
        // preferences.
        assertTrue(host.getSharedPreferences("agreement_prefs", Context.MODE_PRIVATE)
                .getBoolean("agreement_accepted", false));
        assertNull(host.getSupportFragmentManager().findFragmentByTag("contact"));
    }

    @Test
    public void failureOtherThanUnknownIsToastedAndKeepsTheSheet() {
        // Stored before the sheet is created, so the sheet finds the consent already given when it
        // builds its view.
        RuntimeEnvironment.getApplication().getSharedPreferences("agreement_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("agreement_accepted", true).apply();
        ContactFormBottomSheetFragment sheet = showSheet();
        // Set after showing the sheet. failWith only affects the sends made from now on.
        stream.failWith = "Server is busy";
        View view = sheet.requireView();
        // The saved consent presets the box.
        assertTrue(((CheckBox) view.findViewById(R.id.checkboxConsent)).isChecked());

        field(view, 0).setText("Ann");
        view.findViewById(R.id.textViewReady).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Server is busy", ShadowToast.getTextOfLatestToast());
        assertNotNull(host.getSupportFragmentManager().findFragmentByTag("contact"));

        // The failure text "unknown" is handled differently: the sheet closes as it does on
        // success.
        stream.failWith = "unknown";
        view.findViewById(R.id.textViewReady).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(host.getSupportFragmentManager().findFragmentByTag("contact"));
    }
}
