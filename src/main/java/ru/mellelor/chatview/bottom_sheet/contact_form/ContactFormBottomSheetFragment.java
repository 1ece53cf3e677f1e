/*
 * Shows a bottom sheet dialog that builds a contact form from visitor field definitions, pre-fills
 * known visitor values, validates the input and sends the non-empty values as JSON through the
 * message stream. Callers inject the style, field data and message stream through the setters
 * before the view is created, because onViewCreated reads them once to build the form. Per field
 * key, the message stream's server location settings can override the definition's presence and
 * validation rules, and the same override logic runs again at validation time. Consent acceptance
 * is read from and written to SharedPreferences, so a ticked checkbox is remembered between
 * dialogs.
 */
package ru.mellelor.chatview.bottom_sheet.contact_form;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.mellelor.android.sdk.MessageStream;
import ru.mellelor.android.sdk.impl.items.AccountConfigItem;
import ru.mellelor.android.sdk.impl.items.VisitorFieldsItem;
import ru.mellelor.android.sdk.impl.items.VisitorFieldsLabelsItem;
import ru.mellelor.android.sdk.impl.items.VisitorItem;
import ru.mellelor.chatview.R;
import ru.mellelor.chatview.utils.ChatViewStyle;
import ru.mellelor.chatview.utils.ConsentHelper;
import ru.mellelor.chatview.utils.Constants;
import ru.mellelor.chatview.utils.ContactFormHelper;
import ru.mellelor.chatview.utils.FieldData;
import ru.mellelor.chatview.utils.ViewUtils;

public class ContactFormBottomSheetFragment extends BottomSheetDialogFragment {

    private static final String TAG = "ContactFormBottomSheetFragment";

    private LinearLayout dynamicFieldsContainer;
    private AppCompatCheckBox checkBoxConsent;

    private TextView textViewReady;

    private TextView textViewConsent;

    private ImageView imageViewBack;
    private VisitorFieldsItem visitorFieldsItem;
    private VisitorFieldsLabelsItem labelsItem;
    private AccountConfigItem accountConfig;
    private boolean isAgreementAccepted = false;
    private MessageStream messageStream;
    private VisitorItem visitor;
    private ChatViewStyle style;

    /**
     * Maps each shown field's key to its input. Only fields that pass the presence filter in
     * addDynamicFields are added, so hidden fields are never validated or sent. As a HashMap, it
     * iterates in no fixed order.
     */
    private Map<String, AppCompatEditText> dynamicFields = new HashMap<>();

    public void setChatStyle(ChatViewStyle chatViewStyle) {
        this.style = chatViewStyle;
    }

    /**
     * Only stores references. A null visitorFieldsItem means no fields are built. A null
     * accountConfig leaves the consent UI unconfigured and makes Ready simply dismiss.
     */
    public void setFields(VisitorFieldsItem visitorFieldsItem,
                          VisitorFieldsLabelsItem labelsItem,
                          AccountConfigItem accountConfig,
                          VisitorItem visitor) {
        this.visitorFieldsItem = visitorFieldsItem;
        this.labelsItem = labelsItem;
        this.accountConfig = accountConfig;
        this.visitor = visitor;
    }

    /**
     * In onViewCreated this value is replaced by the stored preference whenever a context is
     * available.
     */
    public void setAgreementAccepted(boolean accepted) {
        this.isAgreementAccepted = accepted;
    }

    /**
     * When set, visitor values and location overrides are read from this stream instead of the
     * visitor given to setFields. sendContactData also sends through it.
     */
    public void setMessageStream(MessageStream messageStream) {
        this.messageStream = messageStream;
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_contact_form_bottom_sheet, container, false);
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The order matters. The stored consent flag must be loaded before setupConsentUi ticks
        // the checkbox from it, and setupViews must bind the views that every later step uses.
        // Listeners are attached last, once the views exist.
        super.onViewCreated(view, savedInstanceState);
        checkAgreementAccepted();
        setupViews(view);
        setupTextLink();
        addDynamicFields();
        if (accountConfig != null) {
            setupConsentUi(accountConfig);
        }

        setupListeners();
    }
    /**
     * The stored flag defaults to false when it was never saved.
     */
    private void checkAgreementAccepted() {
        if (getContext() != null) {
            SharedPreferences prefs = getContext()
                    .getSharedPreferences(Constants.PREFS_KEY, Context.MODE_PRIVATE);
            isAgreementAccepted = prefs.getBoolean(Constants.KEY_AGREEMENT_ACCEPTED, false);
        }
    }
    private void setupViews(View root) {
        dynamicFieldsContainer = root.findViewById(R.id.dynamicFieldsContainer);
        checkBoxConsent = root.findViewById(R.id.checkboxConsent);
        imageViewBack = root.findViewById(R.id.imageButtonBack);
        textViewReady = root.findViewById(R.id.textViewReady);
        textViewConsent = root.findViewById(R.id.textViewConsent);
        TextView titleTextView = root.findViewById(R.id.contactFormTitle);

        if (checkBoxConsent != null) {
            // Recomputes the Ready state on every toggle, including the programmatic setChecked in
            // setupConsentUi when it changes the value.
            checkBoxConsent.setOnCheckedChangeListener((buttonView, isChecked) -> {
                updateReadyButtonState();
            });
        }

        setupStyleView(titleTextView);
    }

    /**
     * Ready is enabled when consent is not required or the box is ticked. For example, with the
     * checkbox config false and mandatory null, nothing is required, so Ready is enabled at alpha
     * 1. With the checkbox config true and the box unticked, Ready is disabled at alpha 0.5.
     * Boolean.TRUE.equals treats a null mandatory flag as false. Without accountConfig the button
     * is left as inflated.
     */
    private void updateReadyButtonState() {
        if (textViewReady != null && checkBoxConsent != null && accountConfig != null) {
            boolean isMandatoryInConfig = Boolean.TRUE.equals(accountConfig.getPersonalDataAgreementConfirmationMandatory());
            boolean showCheckboxInConfig = accountConfig.getShowProcessingPersonalDataCheckbox();
            boolean shouldCheckCheckbox = showCheckboxInConfig || isMandatoryInConfig;

            boolean isEnabled = !shouldCheckCheckbox || checkBoxConsent.isChecked();
            textViewReady.setEnabled(isEnabled);
            textViewReady.setAlpha(isEnabled ? 1.0f : 0.5f);
        }
    }


    /**
     * A color value of 0 is treated as unset. The accent color tints the back icon and the Ready
     * text, and the primary color tints the title and the consent text.
     */
    private void setupStyleView(TextView titleTextView) {
        if(style != null){
            if(style.accentColor != 0){
                imageViewBack.setColorFilter(style.accentColor);
                textViewReady.setTextColor(style.accentColor);
            }
            if(style.primaryColor != 0){
                if (titleTextView != null) {
                    titleTextView.setTextColor(style.primaryColor);
                }
                if(textViewConsent != null){
                    textViewConsent.setTextColor(style.primaryColor);
                }
            }
        }
    }

    /**
     * The link color is the style accent when set, otherwise the theme attribute chv_accent_color,
     * with blue as the final fallback. Both URLs from the account config are passed to
     * ConsentHelper for the consent text.
     */
    private void setupTextLink() {
        if (accountConfig == null) return;
        int linkColor;
        if(style != null && style.accentColor != 0){
            linkColor = style.accentColor;
        } else {
            linkColor = ViewUtils.resolveAttrColor(R.attr.chv_accent_color, getContext(), Color.BLUE);
        }
        ConsentHelper.setupClickableLinksWithColor(textViewConsent, R.string.user_data_consent_form, linkColor,accountConfig.getProcessingPersonalDataUrl(),accountConfig.getPrivacyPolicyUrl());
    }

    private void addDynamicFields() {
        if (visitorFieldsItem == null || visitorFieldsItem.getDef() == null || getContext() == null) return;

        // Wraps the context in the fragment's theme so the inflated rows use the bottom sheet
        // theme's styles.
        Context themedContext = new ContextThemeWrapper(getContext(), getTheme());
        LayoutInflater inflater = LayoutInflater.from(themedContext);

        List<FieldData> fieldsToProcess = ContactFormHelper.prepareFields(visitorFieldsItem.getDef(), labelsItem);

        // These are per-key overrides from the server location settings. When any link in the
        // chain is null, the definitions are used unchanged.
        VisitorFieldsItem.DefaultNames locationDefaultNames = null;
        if (messageStream != null) {
            var settings = messageStream.getServerLocationSettings();
            if (settings != null && settings.getChat() != null) {
                var fieldsItem = settings.getChat().getVisitorFieldsItem();
                if (fieldsItem != null) {
                    locationDefaultNames = fieldsItem.getContactsRequest();
                }
            }
        }

        for (FieldData fieldData : fieldsToProcess) {
            if (fieldData.visitorField == null) continue;

            VisitorFieldsItem.DefaultNames.VisitorField locationField =
                    locationDefaultNames != null
                            ? ContactFormHelper.getFieldByKey(locationDefaultNames, fieldData.key)
                            : null;

            VisitorFieldsItem.DefaultNames.VisitorField fieldForValidation = fieldData.visitorField;
            String presence = fieldData.visitorField.getPresence();

            // An override wins only when its presence is non-null, and it then also supplies the
            // validation rules. For example, if the definition gives presence "x" and the location
            // field gives KEY_MANDATORY, the row is labelled as required and configured with the
            // location field's rules.
            if (locationField != null && locationField.getPresence() != null) {
                presence = locationField.getPresence();
                fieldForValidation = locationField;
            }

            // A null or KEY_NONE presence skips the row entirely, so it never enters
            // dynamicFields.
            if (presence == null || presence.equals(Constants.KEY_NONE)) continue;

            View fieldView = inflater.inflate(R.layout.item_contact_form_field, dynamicFieldsContainer, false);
            TextView fieldLabel = fieldView.findViewById(R.id.fieldLabel);
            AppCompatEditText fieldEditText = fieldView.findViewById(R.id.fieldEditText);

            // Only non-empty values are pre-filled; otherwise the field starts empty.
            String currentValue = getVisitorValue(fieldData.key);
            if (currentValue != null && !currentValue.isEmpty()) {
                fieldEditText.setText(currentValue);
            }

            // The server label is used when non-empty; otherwise ContactFormHelper supplies a
            // localized fallback for the key.
            String labelText = (fieldData.label != null && !fieldData.label.isEmpty())
                    ? fieldData.label
                    : ContactFormHelper.getFallbackLabel(getContext(), fieldData.key);

            // Mandatory labels are wrapped in the required-label format unless they already
            // contain an asterisk, which avoids double marking.
            if (Constants.KEY_MANDATORY.equals(presence) && !labelText.contains("*")) {
                fieldLabel.setText(getString(R.string.contact_form_required_label, labelText));
            } else {
                fieldLabel.setText(labelText);
            }

            // Receives the same field whose rules validateFields will later apply, so the input
            // configuration and the validation stay consistent.
            ContactFormHelper.configureEditText(fieldEditText, fieldData.key, fieldForValidation);
            setupStyleEditText(fieldView, fieldEditText);

            dynamicFieldsContainer.addView(fieldView);
            dynamicFields.put(fieldData.key, fieldEditText);
        }
    }


    /**
     * Custom backgrounds apply only when a style is set and etContactFormBackgroundEnable is
     * non-zero; otherwise the layout's own background stays. Each focus change builds a fresh
     * drawable with 4dp corners, adding a 1.5dp primary-color stroke while focused, and toggles
     * the container's activated state.
     */
    private void setupStyleEditText(View fieldView, AppCompatEditText fieldEditText){
        View fieldContainer = fieldView.findViewById(R.id.fieldContainer);
         if(style != null){
             if(style.etContactFormBackgroundEnable == 0){
                 return;
             }
             View.OnFocusChangeListener listener = (v, hasFocus) -> {
                 fieldContainer.setActivated(hasFocus);
                 GradientDrawable gd = new GradientDrawable();
                 gd.setColor(style.etContactFormBackgroundEnable);
                 gd.setCornerRadius(ViewUtils.dipToPixels(getContext(), 4f));

                 if(hasFocus && style.primaryColor != 0){
                     gd.setStroke((int) ViewUtils.dipToPixels(getContext(), 1.5f), style.primaryColor);
                 }

                 fieldContainer.setBackground(gd);
             };

             fieldEditText.setOnFocusChangeListener(listener);
             // Apply initial state
             listener.onFocusChange(fieldEditText, fieldEditText.hasFocus());
        }
    }


    /**
     * Prefers the stream's current visitor over the one passed to setFields. Only the name, email
     * and phone keys map to values; any other key yields null and the field starts empty.
     */
    private @Nullable String getVisitorValue(String key) {
        VisitorItem currentVisitor = messageStream != null ? messageStream.getVisitorItem() : visitor;
        if (currentVisitor == null || currentVisitor.getFields() == null) return null;
        VisitorItem.ItemVisitorFields fields = currentVisitor.getFields();

        return switch (key) {
            case Constants.VISITOR_NAME -> fields.getName();
            case Constants.VISITOR_EMAIL -> fields.getEmail();
            case Constants.VISITOR_PHONE -> fields.getPhone();
            default -> null;
        };
    }

    /**
     * The checkbox and the consent text are shown or hidden together under the same rule that
     * updateReadyButtonState and validateFields use.
     */
    private void setupConsentUi(AccountConfigItem config) {
        boolean isAgreementMandatoryFromAccount = Boolean.TRUE.equals(config.getPersonalDataAgreementConfirmationMandatory());
        boolean showCheckboxFromConfig = config.getShowProcessingPersonalDataCheckbox();

        // Show checkbox if it's forced by config OR if it's mandatory from account
        boolean shouldShowCheckbox = showCheckboxFromConfig || isAgreementMandatoryFromAccount;

        if (checkBoxConsent != null) {
            checkBoxConsent.setVisibility(shouldShowCheckbox ? View.VISIBLE : View.GONE);
            // Initialize the checkbox with the saved state.
            checkBoxConsent.setChecked(isAgreementAccepted);
        }
        if (textViewConsent != null) {
            textViewConsent.setVisibility(shouldShowCheckbox ? View.VISIBLE : View.GONE);
        }

        updateReadyButtonState();
    }


    /**
     * On Ready, with accountConfig present and valid fields, consent is saved if ticked and the
     * data is sent. If validation fails, the sheet stays open with the errors shown. With no
     * accountConfig, the sheet dismisses without validating.
     */
    private void setupListeners() {
        imageViewBack.setOnClickListener(v -> {
            dismiss();
        });

        textViewReady.setOnClickListener(v -> {
            if (accountConfig != null && validateFields()) {
                if (checkBoxConsent != null && checkBoxConsent.isChecked()) {
                    saveAgreementAccepted();
                }
                sendContactData();
            } else if (accountConfig == null) {
                // Nothing to send, just dismiss
                dismiss();
            }
        });
    }

    /**
     * Runs the consent check first and returns early, so field errors appear only after consent is
     * given. Each field is then checked against its rules in this order: required, max length,
     * email, mask. Only the first failing rule sets an error, and passing fields get their errors
     * cleared. Every field is checked; a failure does not stop the loop.
     */
    private boolean validateFields() {
        boolean isValid = true;

        if (accountConfig != null) {
            boolean isAgreementMandatoryFromAccount = Boolean.TRUE.equals(accountConfig.getPersonalDataAgreementConfirmationMandatory());
            boolean showCheckboxFromConfig = accountConfig.getShowProcessingPersonalDataCheckbox();
            boolean shouldShowCheckbox = showCheckboxFromConfig || isAgreementMandatoryFromAccount;
            if (shouldShowCheckbox && checkBoxConsent != null && !checkBoxConsent.isChecked()) {
                Toast.makeText(getContext(), R.string.please_accept_agreement, Toast.LENGTH_SHORT).show();
                isValid = false;
            }
        }

        if (!isValid) {
            return false;
        }

        if (visitorFieldsItem != null && visitorFieldsItem.getDef() != null) {
            VisitorFieldsItem.DefaultNames defaultNames = visitorFieldsItem.getDef();

            // Repeats the override lookup from addDynamicFields. Both places must resolve the same
            // rules per key.
            VisitorFieldsItem.DefaultNames locationDefaultNames = null;
            if (messageStream != null) {
                var settings = messageStream.getServerLocationSettings();
                if (settings != null && settings.getChat() != null) {
                    var fieldsItem = settings.getChat().getVisitorFieldsItem();
                    if (fieldsItem != null) {
                        locationDefaultNames = fieldsItem.getContactsRequest();
                    }
                }
            }

            for (Map.Entry<String, AppCompatEditText> entry : dynamicFields.entrySet()) {
                String key = entry.getKey();
                AppCompatEditText editText = entry.getValue();
                // The value is trimmed, so input made only of whitespace counts as empty for the
                // required check and is not sent.
                String value = editText.getText().toString().trim();

                VisitorFieldsItem.DefaultNames.VisitorField originalField =
                        ContactFormHelper.getFieldByKey(defaultNames, key);

                VisitorFieldsItem.DefaultNames.VisitorField locationField =
                        locationDefaultNames != null
                                ? ContactFormHelper.getFieldByKey(locationDefaultNames, key)
                                : null;

                String presence = null;
                VisitorFieldsItem.DefaultNames.VisitorField fieldForValidation = originalField;

                if (originalField != null) {
                    presence = originalField.getPresence();
                }

                if (locationField != null && locationField.getPresence() != null) {
                    presence = locationField.getPresence();
                    fieldForValidation = locationField;
                }

                // With neither a definition nor an override for the key, the field is skipped and
                // keeps any earlier error.
                if (fieldForValidation == null) continue;

                boolean isFieldValid = true;

                if (Constants.KEY_MANDATORY.equals(presence) && value.isEmpty()) {
                    editText.setError(getString(R.string.field_is_required));
                    isValid = false;
                    isFieldValid = false;
                }

                if (isFieldValid) {

                    VisitorFieldsItem.DefaultNames.VisitorField.Validation validation =
                            fieldForValidation.getValidation();

                    if (validation != null) {

                        // A max length of zero or less means no limit. For example, with a limit
                        // of 10, a 12-character value gets field_too_long formatted with 10.
                        int maxLength = validation.getMaxLength();
                        if (maxLength > 0 && value.length() > maxLength) {
                            editText.setError(
                                    getString(R.string.field_too_long, maxLength)
                            );
                            isValid = false;
                            isFieldValid = false;
                        }

                        if (isFieldValid) {
                            String type = validation.getType();

                            // The email pattern is checked only for a non-empty value of type
                            // "email", so an empty optional email passes.
                            if ("email".equals(type)
                                    && !value.isEmpty()
                                    && !Patterns.EMAIL_ADDRESS.matcher(value).matches()) {

                                editText.setError(getString(R.string.invalid_email));
                                isValid = false;
                                isFieldValid = false;
                            }
                        }

                        if (isFieldValid) {
                            String mask = validation.getMask();

                            // The mask is checked only for non-empty values, and any mask failure
                            // reports the phone-format message.
                            if (mask != null && !mask.isEmpty() && !value.isEmpty()) {

                                if (!ContactFormHelper.validateMask(value, mask)) {
                                    editText.setError(getString(R.string.invalid_phone_format));
                                    isValid = false;
                                    isFieldValid = false;
                                }
                            }
                        }
                    }
                }

                if (isFieldValid) {
                    editText.setError(null);
                }
            }
        }

        return isValid;
    }

    /**
     * Called only after validation passes with the box ticked. Nothing in this class writes false
     * back.
     */
    private void saveAgreementAccepted() {
        if (getContext() != null) {
            SharedPreferences prefs = getContext()
                    .getSharedPreferences(Constants.PREFS_KEY, Context.MODE_PRIVATE);
            prefs.edit().putBoolean(Constants.KEY_AGREEMENT_ACCEPTED, true).apply();
        }
    }

    /**
     * Collects trimmed, non-empty values by field key, so cleared fields are omitted. Gson turns
     * the map into a flat JSON object; for example, one filled field becomes a single string
     * member. When every field is empty, the sheet dismisses without calling the stream.
     */
    private void sendContactData() {
        Map<String, String> resultData = new HashMap<>();

        for (Map.Entry<String, AppCompatEditText> entry : dynamicFields.entrySet()) {
            String value = entry.getValue().getText().toString().trim();
                if (!value.isEmpty()) {
                    resultData.put(entry.getKey(), value);
                }
        }

        if (!resultData.isEmpty()) {
            String contactFormData = new Gson().toJson(resultData);
            messageStream.sendVisitorFields(contactFormData, new MessageStream.SendVisitorFieldsCallback() {
                @Override
                public void onSuccess() {
                    dismiss();
                }

                @Override
                public void onFailure(String errorMessageText) {
                    // A KEY_UNKNOWN error closes the sheet as success does. Any other message is
                    // shown as a toast and keeps the form open, so the user can retry.
                    if (errorMessageText.equals(Constants.KEY_UNKNOWN)) {
                        dismiss();
                    } else if (getContext() != null) {
                        Toast.makeText(getContext(), errorMessageText, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setupHeightBottomSheet();
    }

    /**
     * Opens fully expanded and skips the collapsed state, so dragging down hides the sheet instead
     * of stopping at a peek height. A MATCH_PARENT height lets the sheet fill the window, and
     * setLayoutParams applies the change.
     */
    private void setupHeightBottomSheet() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            View bottomSheetView = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheetView != null) {
                BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheetView);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setSkipCollapsed(true);

                ViewGroup.LayoutParams layoutParams = bottomSheetView.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                }
                bottomSheetView.setLayoutParams(layoutParams);
            }
        }
    }
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        View container = getView().findViewById(R.id.contactFormContainer);
        if (container != null) {
            int margin = getResources().getDimensionPixelSize(R.dimen.contact_form_margin_horizontal);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
            params.setMarginStart(margin);
            params.setMarginEnd(margin);
            container.setLayoutParams(params);
        }
    }

    @Override
    public int getTheme() {
        return R.style.CustomMellelorBottomSheetTheme;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built with the fragment theme and given the slide animation before it is
        // returned.
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext(), getTheme());
        // Добавляем анимацию
        if (dialog.getWindow() != null) {
            dialog.getWindow().setWindowAnimations(R.style.BottomSheetSlideAnimation);
        }
        return dialog;
    }
}
