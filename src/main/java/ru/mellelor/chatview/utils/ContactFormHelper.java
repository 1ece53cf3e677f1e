/*
 * Builds and configures contact form inputs from visitor field settings. prepareFields yields the
 * six visitor fields in a fixed order, keyed by Constants. getFallbackLabel supplies a label when
 * none is provided. configureEditText picks the keyboard type by key and, when the field has a
 * validation mask, shows the mask as hint and attaches a live formatter. validateMask checks the
 * finished text against that same mask, and getFieldByKey maps a key back to its field object.
 */
package ru.mellelor.chatview.utils;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.List;

import ru.mellelor.android.sdk.impl.items.VisitorFieldsItem;
import ru.mellelor.android.sdk.impl.items.VisitorFieldsLabelsItem;
import ru.mellelor.chatview.R;

public class ContactFormHelper {

    public static List<FieldData> prepareFields(VisitorFieldsItem.DefaultNames def,
                                                VisitorFieldsLabelsItem labels) {

        List<FieldData> fields = new ArrayList<>();
        // A null def yields an empty list. A null labels object only leaves each label null, and
        // the field is still added.
        if (def == null) return fields;

        fields.add(new FieldData(Constants.VISITOR_NAME, def.getName(),
                labels != null ? labels.getName() : null));

        fields.add(new FieldData(Constants.VISITOR_EMAIL, def.getEmail(),
                labels != null ? labels.getEmail() : null));

        fields.add(new FieldData(Constants.VISITOR_PHONE, def.getPhone(),
                labels != null ? labels.getPhone() : null));

        fields.add(new FieldData(Constants.VISITOR_FIRST_CUSTOM_FIELD, def.getFirstCustomField(),
                labels != null ? labels.getFirstCustomField() : null));

        fields.add(new FieldData(Constants.VISITOR_SECOND_CUSTOM_FIELD, def.getSecondCustomField(),
                labels != null ? labels.getSecondCustomField() : null));

        fields.add(new FieldData(Constants.VISITOR_THIRD_CUSTOM_FIELD, def.getThirdCustomField(),
                labels != null ? labels.getThirdCustomField() : null));

        return fields;
    }

    public static String getFallbackLabel(Context context, String key) {
        // Custom field keys and any unknown key share one generic label. A null key throws, as
        // with any String switch.
        switch (key) {
            case Constants.VISITOR_NAME:
                return context.getString(R.string.fio_contact_form);
            case Constants.VISITOR_EMAIL:
                return context.getString(R.string.email_contact_form);
            case Constants.VISITOR_PHONE:
                return context.getString(R.string.mobile_tel_contact_form);
            case Constants.KEY_INFO:
                return context.getString(R.string.message);
            default:
                return context.getString(R.string.custom_contact_form);
        }
    }

    public static void configureEditText(
            AppCompatEditText editText,
            String key,
            VisitorFieldsItem.DefaultNames.VisitorField field
    ) {
        switch (key) {
            case Constants.VISITOR_NAME:
                editText.setInputType(
                        InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_FLAG_CAP_WORDS
                );
                break;
            case Constants.VISITOR_EMAIL:
                editText.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case Constants.VISITOR_PHONE:
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            default:
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }

        // Without a validation mask, only the input type is set and no formatter is attached.
        if (field == null || field.getValidation() == null) return;

        String mask = field.getValidation().getMask();
        if (mask == null || mask.isEmpty()) return;

        editText.setHint(mask);
        applyMask(editText, mask);
    }

    /**
     * In the mask, X marks a slot for one digit and every other character is copied literally.
     * Digits are re-extracted from the whole text on each change and laid out again.
     */
    private static void applyMask(AppCompatEditText editText, String mask) {
        editText.addTextChangedListener(new TextWatcher() {
            // setText below fires this watcher again, so the flag makes those nested callbacks
            // skip their work.
            private boolean isUpdating;
            private String prevDigits = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!isUpdating) {
                    // Snapshot of the digits before the edit, used to spot a deletion that removed
                    // only a literal.
                    prevDigits = s.toString().replaceAll("[^\\d]", "");
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isUpdating) return;

                String text = s.toString();
                String digits = text.replaceAll("[^\\d]", "");

                // When text shrank but the digits did not change, the user deleted a separator, so
                // one digit is dropped instead. For example, with mask "+7 (XXX)" and text "+7
                // (123)", backspacing ")" gives digits "7123" equal to before, trimmed to "712",
                // which re-formats to "+7 (12".
                if (before > count && digits.equals(prevDigits) && !digits.isEmpty()) {
                    digits = digits.substring(0, digits.length() - 1);
                }

                // Clearing the field here keeps the mask's literal prefix from reappearing on its
                // own.
                if (digits.isEmpty()) {
                    isUpdating = true;
                    editText.setText("");
                    isUpdating = false;
                    return;
                }

                StringBuilder formatted = new StringBuilder();
                int digitIndex = 0;

                for (int i = 0; i < mask.length(); i++) {
                    char m = mask.charAt(i);

                    if (m == 'X') {
                        // Formatting stops at the first X with no digit left. Literals before it
                        // are still appended, so mask "XXX-XX" with digits "123" gives "123-".
                        if (digitIndex >= digits.length()) break;
                        formatted.append(digits.charAt(digitIndex++));
                    } else {
                        formatted.append(m);
                        // A digit literal in the mask consumes a matching leading digit, so a
                        // prefix like the 7 in "+7" is not also placed into the first X slot.
                        if (Character.isDigit(m)
                                && digitIndex < digits.length()
                                && digits.charAt(digitIndex) == m) {
                            digitIndex++;
                        }
                    }
                }

                String result = formatted.toString();

                isUpdating = true;
                editText.setText(result);
                // The cursor always moves to the end, even after an edit in the middle of the
                // text.
                editText.setSelection(result.length());
                isUpdating = false;
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Requires the exact mask length, a digit at every X and an identical character everywhere
     * else. For example, "+7 (123)" matches "+7 (XXX)", but "+7 (12)" fails on length.
     */
    public static boolean validateMask(String text, String mask) {
        if (text.length() != mask.length()) return false;

        for (int i = 0; i < mask.length(); i++) {
            char m = mask.charAt(i);
            char t = text.charAt(i);

            if (m == 'X') {
                if (!Character.isDigit(t)) return false;
            } else {
                if (m != t) return false;
            }
        }
        return true;
    }

    /**
     * KEY_INFO and any other key outside the six visitor keys return null.
     */
    public static VisitorFieldsItem.DefaultNames.VisitorField getFieldByKey(
            VisitorFieldsItem.DefaultNames def,
            String key
    ) {
        switch (key) {
            case Constants.VISITOR_NAME:
                return def.getName();
            case Constants.VISITOR_EMAIL:
                return def.getEmail();
            case Constants.VISITOR_PHONE:
                return def.getPhone();
            case Constants.VISITOR_FIRST_CUSTOM_FIELD:
                return def.getFirstCustomField();
            case Constants.VISITOR_SECOND_CUSTOM_FIELD:
                return def.getSecondCustomField();
            case Constants.VISITOR_THIRD_CUSTOM_FIELD:
                return def.getThirdCustomField();
            default:
                return null;
        }
    }
}
