/*
 * Checks ContactFormHelper: how a phone field is set up from its mask, how mask validation works,
 * and how the form's field list is built. The test also covers lookups by key and the fallback
 * labels. Visitor fields are built with Gson from JSON shaped like the server's, so fields left
 * out of the JSON stay null.
 */
package ru.mellelor.chatview.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.InputType;

import androidx.appcompat.widget.AppCompatEditText;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ru.mellelor.android.sdk.impl.items.VisitorFieldsItem;
import ru.mellelor.android.sdk.impl.items.VisitorFieldsLabelsItem;
import ru.mellelor.chatview.R;

@RunWith(RobolectricTestRunner.class)
public class ContactFormHelperTest {

    /**
     * Each X takes one digit and every other character is a literal; the mask holds ten X slots.
     */
    private static final String MASK = "+7 (XXX) XXX-XX-XX";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void phoneMaskIsTheHintAndFormatsDigitsAsTyped() {
        VisitorFieldsItem.DefaultNames.VisitorField phone = new Gson().fromJson(
                "{\"validation\": {\"mask\": \"" + MASK + "\"}}", VisitorFieldsItem.DefaultNames.VisitorField.class);
        AppCompatEditText editText = new AppCompatEditText(app);
        ContactFormHelper.configureEditText(editText, Constants.VISITOR_PHONE, phone);
        assertEquals(InputType.TYPE_CLASS_PHONE, editText.getInputType());
        assertEquals(MASK, editText.getHint().toString());

        // Digits go in one at a time so the formatter runs after each keystroke, as with typing.
        for (char digit : "91612345678".toCharArray()) {
            editText.append(String.valueOf(digit));
        }
        String typed = editText.getText().toString();
        // Eleven digits are typed but only the first ten fit the mask, so the final 8 is expected
        // to be dropped.
        assertEquals("+7 (916) 123-45-67", typed);
        // A match needs the same length, a digit at each X and every literal unchanged. The three
        // failures are one character short, a letter at an X, and 8 in place of the literal 7.
        assertTrue(ContactFormHelper.validateMask(typed, MASK));
        assertFalse(ContactFormHelper.validateMask("+7 (916) 123-45-6", MASK));
        assertFalse(ContactFormHelper.validateMask("+7 (916) 123-45-6x", MASK));
        assertFalse(ContactFormHelper.validateMask("+8 (916) 123-45-67", MASK));

        // Deleting only a literal drops the last digit, so backspace makes progress.
        editText.getText().delete(typed.length() - 3, typed.length() - 2);
        assertEquals("+7 (916) 123-45-6", editText.getText().toString());
    }

    @Test
    public void fieldsLabelsAndLookupsFollowTheKeys() {
        // Only name and thirdCustomField are defined; email, phone and the first two custom fields
        // stay null.
        VisitorFieldsItem.DefaultNames def = new Gson().fromJson(
                "{\"name\": {\"presence\": \"mandatory\"}, \"thirdCustomField\": {\"presence\": \"optional\"}}",
                VisitorFieldsItem.DefaultNames.class);
        List<FieldData> fields = ContactFormHelper.prepareFields(def,
                new Gson().fromJson("{\"email\": \"Mail\"}", VisitorFieldsLabelsItem.class));
        // One entry is expected per key, six in all, including keys whose definition is null.
        assertEquals(6, fields.size());
        assertEquals(Constants.VISITOR_EMAIL, fields.get(1).key);
        // The label comes from the labels item when it has one for the key.
        assertEquals("Mail", fields.get(1).label);
        // The email field has no definition, so it is listed with a null visitorField rather than
        // skipped.
        assertNull(fields.get(1).visitorField);
        assertSame(def.getThirdCustomField(), fields.get(5).visitorField);
        // With no definitions and no labels, the list is empty.
        assertTrue(ContactFormHelper.prepareFields(null, null).isEmpty());

        assertSame(def.getName(), ContactFormHelper.getFieldByKey(def, Constants.VISITOR_NAME));
        // KEY_INFO names no visitor field, so no definition is found for it.
        assertNull(ContactFormHelper.getFieldByKey(def, Constants.KEY_INFO));

        // Fallback labels come from string resources: the phone's own, message for KEY_INFO, and
        // custom_contact_form for a custom field.
        assertEquals(app.getString(R.string.mobile_tel_contact_form),
                ContactFormHelper.getFallbackLabel(app, Constants.VISITOR_PHONE));
        assertEquals(app.getString(R.string.message), ContactFormHelper.getFallbackLabel(app, Constants.KEY_INFO));
        assertEquals(app.getString(R.string.custom_contact_form),
                ContactFormHelper.getFallbackLabel(app, Constants.VISITOR_FIRST_CUSTOM_FIELD));
    }
}
