/*
 * Shows a dialog form that collects the visitor's contact fields, an optional file and a message
 * before a chat's first question or an offline message. The caller sets the message stream and
 * fields before the view is created, because onViewCreated reads them directly. Which fields
 * appear and how they are checked comes from server location settings for the current mode, which
 * take precedence over the definitions passed to setFields. The save button is enabled only for a
 * non-blank message and valid consent. On submit the fields are validated, consent is remembered,
 * any file is sent, and the values and message go to the stream; the listener hears of completion
 * or cancellation.
 */
package ru.mellelor.chatview.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.mellelor.android.sdk.MessageStream;
import ru.mellelor.android.sdk.impl.items.AccountConfigItem;
import ru.mellelor.android.sdk.impl.items.LocationSettingsItem;
import ru.mellelor.android.sdk.impl.items.VisitorFieldsItem;
import ru.mellelor.android.sdk.impl.items.VisitorFieldsItem.DefaultNames;
import ru.mellelor.android.sdk.impl.items.VisitorFieldsItem.DefaultNames.VisitorField;
import ru.mellelor.android.sdk.impl.items.VisitorFieldsLabelsItem;
import ru.mellelor.android.sdk.impl.items.VisitorItem;
import ru.mellelor.android.sdk.impl.items.VisitorItem.ItemVisitorFields;
import ru.mellelor.chatview.R;
import ru.mellelor.chatview.ui.ChatEditBar;
import ru.mellelor.chatview.utils.ChatViewStyle;
import ru.mellelor.chatview.utils.ConsentHelper;
import ru.mellelor.chatview.utils.Constants;
import ru.mellelor.chatview.utils.ContactFormHelper;
import ru.mellelor.chatview.utils.FieldData;
import ru.mellelor.chatview.utils.FileHelper;
import ru.mellelor.chatview.utils.ViewUtils;

public class FirstQuestionFragment extends DialogFragment {

    private static final String TAG = "FirstQuestionFragment";
    /**
     * Maps each shown visitor field's key to its edit text. addDynamicFields fills it, and
     * validateAndSubmit and sendContactData read it. The message box is not in it. Being a
     * HashMap, it has no fixed order for validation or for the JSON.
     */
    private final Map<String, AppCompatEditText> dynamicFields = new HashMap<>();
    private VisitorFieldsItem visitorFieldsItem;
    private VisitorFieldsLabelsItem labelsItem;
    private LinearLayout dynamicFieldsContainer;
    private LinearLayout layoutDownload;
    private TextView downloadTextView;
    private TextView textViewConsent;
    private AppCompatEditText messageEditText;
    private TextView textViewTitle, textViewDescription;
    private ImageView imageButtonBack;
    private AppCompatCheckBox checkBoxConsent;
    private Button buttonSave;
    @Nullable
    private OnFirstQuestionCompleteListener listener;
    /**
     * The session mode. It picks the description text, which server field settings apply, and
     * whether sendOfflineMessage or startChatFirstQuestion is used.
     */
    private MessageStream.VisitSessionState state;
    /**
     * Must be set before the view is created: setupViews, setupTextLink and updateStartButtonState
     * dereference it with no null check.
     */
    private MessageStream messageStream;
    /**
     * The most recently picked file. It is cleared once handed to fileHelper, so a retry after a
     * failed field send does not send it again.
     */
    private Uri selectedFileUri = null;
    @Nullable
    private FileHelper fileHelper;
    private VisitorItem visitor;
    /**
     * When true, consent counts as given and the checkbox is hidden, whatever the account config
     * says.
     */
    private boolean hideAgreementCheckbox = false;
    @Nullable
    private ChatViewStyle style;

    /**
     * Read once by setupStyle during onViewCreated, so it must be set before the view exists. Null
     * keeps the layout's look.
     */
    public void setChatStyle(ChatViewStyle style) {
        this.style = style;
    }

    public void setHideAgreementCheckbox(boolean value) {
        this.hideAgreementCheckbox = value;
    }

    public void setMessageStream(MessageStream messageStream) {
        this.messageStream = messageStream;
    }

    /**
     * Receives the picker's result. A null Uri leaves any earlier choice in place, and a new pick
     * replaces it. The label changes only when a non-empty file name can be resolved.
     */
    private final ChatEditBar.FilePickerFragment.DataUriProvider dataUriProvider = new ChatEditBar.FilePickerFragment.DataUriProvider() {
        @Override
        public void provideFileUri(Uri data) {
            if (data != null) {
                selectedFileUri = data;

                if (downloadTextView != null) {
                    String fileName = ViewUtils.getFileNameFromUri(data, requireContext());
                    if (fileName != null && !fileName.isEmpty()) {
                        downloadTextView.setText(fileName);
                    }
                }
            }
        }
    };

    public void setFileHelper(@Nullable FileHelper fileHelper) {
        this.fileHelper = fileHelper;
    }

    public void setOnFirstQuestionCompleteListener(@Nullable OnFirstQuestionCompleteListener listener) {
        this.listener = listener;
    }

    /**
     * Call this before the view is created. visitorFieldsItem's definition decides which rows
     * addDynamicFields builds. visitor is used for prefilling only when no message stream is set.
     */
    public void setFields(VisitorFieldsItem visitorFieldsItem,
                          VisitorFieldsLabelsItem labelsItem,
                          MessageStream.VisitSessionState state, VisitorItem visitor) {
        this.visitorFieldsItem = visitorFieldsItem;
        this.labelsItem = labelsItem;
        this.state = state;
        this.visitor = visitor;
    }

    /**
     * Also used to wrap the context in addDynamicFields, so the field rows inflate with the dialog
     * theme.
     */
    @Override
    public int getTheme() {
        return R.style.DialogTheme;
    }

    /**
     * A system cancel, such as a back press, reports to the listener just as the back button does.
     * dismiss() does not call onCancel, so the listener hears only once.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);

        if (listener != null) {
            listener.onFirstQuestionCancelled();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_first_question, container, false);
    }

    /**
     * Order matters. setupViews finds the views that the later steps use. setupTextLink may
     * pre-check consent before the message row exists; the checkbox listener then returns early.
     * updateStartButtonState needs the message row that addDynamicFields builds.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews(view);
        setupTextLink();
        addDynamicFields();
        updateStartButtonState();
        setOnClickListener();
        setupPaddingView(view);
    }

    private void setupViews(View view) {
        imageButtonBack = view.findViewById(R.id.imageButtonBack);
        layoutDownload = view.findViewById(R.id.layoutDownload);
        dynamicFieldsContainer = view.findViewById(R.id.dynamicFieldsContainer);
        buttonSave = view.findViewById(R.id.buttonSave);
        textViewConsent = view.findViewById(R.id.textViewConsent);
        textViewTitle = view.findViewById(R.id.textViewTitle);
        textViewDescription = view.findViewById(R.id.textViewDescription);

        // True for the OFFLINE_MESSAGE state, or when the stream reports OFFLINE or BUSY_OFFLINE.
        // getDefaultNames and sendContactData repeat the same test.
        final boolean isOfflineMessage = state == MessageStream.VisitSessionState.OFFLINE_MESSAGE
                || messageStream.getOnlineStatus() == MessageStream.OnlineStatus.OFFLINE
                || messageStream.getOnlineStatus() == MessageStream.OnlineStatus.BUSY_OFFLINE;

        // FIRST_QUESTION is tested first, so a first-question session shows the pre-chat hint even
        // while operators are offline. States that match neither branch keep the layout's text.
        if (state == MessageStream.VisitSessionState.FIRST_QUESTION) {
            textViewDescription.setText(R.string.prechat_form_hint);
        } else if (state == MessageStream.VisitSessionState.OFFLINE_MESSAGE || isOfflineMessage) {
            textViewDescription.setText(R.string.no_operators_available_message);
        }

        downloadTextView = view.findViewById(R.id.textViewDownload);
        downloadTextView.setPaintFlags(downloadTextView.getPaintFlags() |
                android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        checkBoxConsent = view.findViewById(R.id.checkboxConsent);
        // Toggling consent, including setChecked calls made in code, re-evaluates the save button.
        checkBoxConsent.setOnCheckedChangeListener((buttonView, isChecked) -> updateStartButtonState());
        setupStyle(view);
    }

    /**
     * Returns without touching the button until the message row exists; that row is never built
     * when addDynamicFields returns early. Otherwise the button is enabled only for valid consent
     * and a message that is non-blank after trimming. For example, "   " trims to empty, so the
     * button is disabled and drawn at half opacity.
     */
    private void updateStartButtonState() {
        final AccountConfigItem config = messageStream.getAccountConfig();
        if (buttonSave == null || checkBoxConsent == null || messageEditText == null) {
            return;
        }

        boolean agreementCheckboxValid = isAgreementValid(config);
        boolean messageValid = !messageEditText.getText().toString().trim().isEmpty();
        boolean shouldEnable = agreementCheckboxValid && messageValid;
        buttonSave.setEnabled(shouldEnable);
        buttonSave.setAlpha(shouldEnable ? 1.0f : 0.5f);
    }

    /**
     * Consent is needed only if it is not hidden, a config exists, and either the show-checkbox
     * flag is true or the mandatory flag is TRUE. A null mandatory value counts as false.
     */
    private boolean isAgreementValid(AccountConfigItem config) {
        if (hideAgreementCheckbox || config == null) {
            return true;
        }
        final Boolean showPersonalDataAgreement = config.getPersonalDataAgreementConfirmationMandatory();
        final boolean showAgreementCheckbox = config.getShowProcessingPersonalDataCheckbox();
        final boolean shouldShowAgreement = showAgreementCheckbox || Boolean.TRUE.equals(showPersonalDataAgreement);

        if (!shouldShowAgreement) {
            return true;
        }
        return checkBoxConsent.isChecked();
    }


    /**
     * A colour of zero means "not set" and leaves the layout's value. textLight, however, is
     * applied whenever a style exists.
     */
    private void setupStyle(View view) {
        if (style == null) {
            return;
        }

        if (style.appBarColor != 0) {
            view.findViewById(R.id.appBar).setBackgroundColor(style.appBarColor);
        }

        textViewTitle.setTextColor(style.textLight);
        textViewDescription.setTextColor(style.textLight);

        if (style.buttonsBackground != 0) {
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(style.buttonsBackground);
            // Uses the style's corner radius when it is positive; otherwise 8dp converted to
            // pixels.
            float radius =
                    style.cornerRadius > 0 ? style.cornerRadius : ViewUtils.dipToPixels(getContext(),
                            8);
            gd.setCornerRadius(radius);
            // The tint list is cleared so that a theme background tint cannot recolour the new
            // drawable.
            buttonSave.setBackgroundTintList(null);
            buttonSave.setBackground(gd);
        }

        if (style.accentColor != 0) {
            imageButtonBack.setColorFilter(style.accentColor);
            ImageView imageDownload = view.findViewById(R.id.imageDownload);
            imageDownload.setColorFilter(style.accentColor);
            downloadTextView.setTextColor(style.accentColor);
        }
    }

    /**
     * Hides consent when it is not required. Otherwise it restores an earlier acceptance and
     * colours the two policy links.
     */
    private void setupTextLink() {
        final AccountConfigItem config = messageStream.getAccountConfig();
        if (config == null) {
            return;
        }
        final Boolean showPersonalDataAgreement = config.getPersonalDataAgreementConfirmationMandatory();
        final boolean showAgreementCheckbox = config.getShowProcessingPersonalDataCheckbox();
        final boolean shouldShowAgreement = showAgreementCheckbox || Boolean.TRUE.equals(showPersonalDataAgreement);

        if (hideAgreementCheckbox || !shouldShowAgreement) {
            if (checkBoxConsent != null) {
                checkBoxConsent.setVisibility(View.GONE);
                // Hidden consent is marked checked, so isAgreementValid and the save click pass.
                // The click handler then also stores the acceptance flag.
                checkBoxConsent.setChecked(true);
            }
            if (textViewConsent != null) {
                textViewConsent.setVisibility(View.GONE);
            }

            return;
        }
        // The flag is written by saveAgreementAccepted on an earlier submit. Once stored, the box
        // opens already checked.
        if (getContext() != null) {
            boolean accepted = getContext().getSharedPreferences(Constants.PREFS_KEY, Context.MODE_PRIVATE)
                    .getBoolean(Constants.KEY_AGREEMENT_ACCEPTED, false);
            if (accepted) {
                checkBoxConsent.setChecked(true);
            }
        }
        // Uses the style's accent colour when it is non-zero; otherwise the theme's accent
        // attribute.
        int accentColor = (style != null && style.accentColor != 0) ? style.accentColor
                : ViewUtils.resolveAttr(R.attr.chv_accent_color, textViewConsent.getContext());
        ConsentHelper.setupClickableLinksWithColor(textViewConsent,
                R.string.user_data_consent_form,
                accentColor,
                config.getProcessingPersonalDataUrl(),
                config.getPrivacyPolicyUrl());
    }

    /**
     * Builds one row per prepared field whose effective presence is not "none", then adds the
     * message row last. Without a definition or a context it returns before either step, so no
     * message row exists.
     */
    private void addDynamicFields() {
        if (visitorFieldsItem == null || visitorFieldsItem.getDef() == null ||
                getContext() == null) {
            return;
        }
        final Context dialogContext = new ContextThemeWrapper(getContext(), getTheme());
        final LayoutInflater themeInflater = LayoutInflater.from(dialogContext);
        final DefaultNames defaultNames = getDefaultNames();
        final List<FieldData> fields = ContactFormHelper.prepareFields(visitorFieldsItem.getDef(),
                labelsItem);

        for (FieldData fieldData : fields) {
            final VisitorField apiField = fieldData.visitorField;
            // The server location's settings for the current mode, from getDefaultNames, can
            // override each field.
            final VisitorField overrideField = defaultNames != null
                    ? ContactFormHelper.getFieldByKey(defaultNames, fieldData.key)
                    : null;

            final String presence;
            final VisitorField effectiveField;

            // The override wins only when it has a non-null presence. Otherwise the API field's
            // presence is used. With no API field the presence becomes "none" and the row is
            // skipped.
            if (overrideField != null && overrideField.getPresence() != null) {
                presence = overrideField.getPresence();
                effectiveField = overrideField;
            } else {
                presence = apiField != null ? apiField.getPresence() : Constants.KEY_NONE;
                effectiveField = apiField;
            }

            if (presence == null || presence.equals(Constants.KEY_NONE)) {
                continue;
            }

            final View fieldView = themeInflater.inflate(R.layout.item_contact_form_field,
                    dynamicFieldsContainer, false);
            final TextView fieldLabel = fieldView.findViewById(R.id.fieldLabel);
            final AppCompatEditText fieldEditText = fieldView.findViewById(R.id.fieldEditText);

            // Prefills from the visitor's stored name, email or phone. Other keys stay empty.
            final String existingValue = getVisitorValue(fieldData.key);
            if (existingValue != null && !existingValue.isEmpty()) {
                fieldEditText.setText(existingValue);
            }
            // An empty or missing label falls back to a text chosen by key.
            String label = fieldData.label != null && !fieldData.label.isEmpty()
                    ? fieldData.label
                    : ContactFormHelper.getFallbackLabel(getContext(), fieldData.key);

            // Mandatory fields get the required-label format, unless the label already contains an
            // asterisk; a label of "Name*", for example, is used as is.
            if (Constants.KEY_MANDATORY.equals(presence) && !label.contains("*")) {
                fieldLabel.setText(getString(R.string.contact_form_required_label, label));
            } else {
                fieldLabel.setText(label);
            }
            ContactFormHelper.configureEditText(fieldEditText, fieldData.key, effectiveField);
            setupStyleEditText(fieldView, fieldEditText);

            dynamicFieldsContainer.addView(fieldView);
            // Keyed by field key. A repeated key leaves both rows on screen, but only the last
            // edit text stays in the map.
            dynamicFields.put(fieldData.key, fieldEditText);
        }

        // The message row reuses the field layout but stays out of dynamicFields. It is sent as
        // the separate message.
        final View messageEditTextLayout =
                themeInflater.inflate(R.layout.item_contact_form_field, dynamicFieldsContainer,
                        false);
        setupEditTextMessage(messageEditTextLayout);
    }

    /**
     * Fills the field background when a colour is set. On focus it redraws the background with a
     * 1.5dp primary-colour border, and on blur it redraws it without one. The activated state
     * always follows focus, so layout selectors can react.
     */
    private void setupStyleEditText(View fieldView, AppCompatEditText fieldEditText) {
        final View fieldContainer = fieldView.findViewById(R.id.fieldContainer);

        if (style != null && style.etContactFormBackgroundEnable != 0) {
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(style.etContactFormBackgroundEnable);
            gd.setCornerRadius(ViewUtils.dipToPixels(getContext(), 4));
            fieldContainer.setBackground(gd);
        }
        fieldEditText.setOnFocusChangeListener((v, hasFocus) -> {
            fieldContainer.setActivated(hasFocus);
            if (style != null && style.etContactFormBackgroundEnable != 0) {
                GradientDrawable newBg = new GradientDrawable();
                newBg.setColor(style.etContactFormBackgroundEnable);
                newBg.setCornerRadius(ViewUtils.dipToPixels(getContext(), 4));
                if (hasFocus && style.primaryColor != 0) {
                    newBg.setStroke((int) ViewUtils.dipToPixels(getContext(), 1.5f), style.primaryColor);
                }
                fieldContainer.setBackground(newBg);
            }
        });
    }

    /**
     * Prefers the stream's current visitor. The visitor from setFields is used only when no stream
     * is set. Keys other than name, email and phone return null.
     */
    private @Nullable
    String getVisitorValue(String key) {
        final VisitorItem visitItem = messageStream != null ? messageStream.getVisitorItem()
                : visitor;
        if (visitItem != null && visitItem.getFields() != null) {
            final ItemVisitorFields fields = visitItem.getFields();

            switch (key) {
                case Constants.VISITOR_NAME:
                    return fields.getName();
                case Constants.VISITOR_EMAIL:
                    return fields.getEmail();
                case Constants.VISITOR_PHONE:
                    return fields.getPhone();
                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * Makes the message box multi-line, with sentence capitalisation and top-start gravity. Every
     * edit re-evaluates the save button. Styling and focus handling match the field rows.
     */
    private void setupEditTextMessage(View messageEditTextLayout) {
        final TextView messageFieldLabel = messageEditTextLayout.findViewById(R.id.fieldLabel);
        messageEditText = messageEditTextLayout.findViewById(R.id.fieldEditText);
        final View messageFieldContainer =
                messageEditTextLayout.findViewById(R.id.fieldContainer);

        if (style != null && style.etContactFormBackgroundEnable != 0) {
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(style.etContactFormBackgroundEnable);
            gd.setCornerRadius(ViewUtils.dipToPixels(getContext(), 4));
            messageFieldContainer.setBackground(gd);
        }
        messageFieldLabel.setText(R.string.message);
        // Clears single-line mode so that the multi-line input type can wrap and grow.
        messageEditText.setSingleLine(false);
        messageEditText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        messageEditText.setGravity(Gravity.START | Gravity.TOP);
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateStartButtonState();
            }
        });

        messageEditText.setOnFocusChangeListener((v, hasFocus) -> {
            messageFieldContainer.setActivated(hasFocus);
            if (style != null && style.etContactFormBackgroundEnable != 0) {
                GradientDrawable newBg = new GradientDrawable();
                newBg.setColor(style.etContactFormBackgroundEnable);
                newBg.setCornerRadius(ViewUtils.dipToPixels(getContext(), 4));
                if (hasFocus && style.primaryColor != 0) {
                    newBg.setStroke((int) ViewUtils.dipToPixels(getContext(), 1.5f), style.primaryColor);
                }
                messageFieldContainer.setBackground(newBg);
            }
        });

        dynamicFieldsContainer.addView(messageEditTextLayout);
    }

    /**
     * Back reports a cancel and then dismisses. The download area opens the file picker with
     * dataUriProvider.
     */
    private void setOnClickListener() {
        if (imageButtonBack != null) {
            imageButtonBack.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onFirstQuestionCancelled();
                }
                dismiss();
            });
        }

        if (layoutDownload != null) {
            layoutDownload.setOnClickListener(view -> ChatEditBar.FilePickerFragment.create(
                    getContext(),
                    dataUriProvider));
        }

        if (buttonSave != null) {
            // Order on save: validate the fields first, then require consent (with a toast),
            // remember consent, and finally send.
            buttonSave.setOnClickListener(view -> {
                if (checkBoxConsent == null) {
                    return;
                }
                if (!validateAndSubmit()) {
                    return;
                }
                final AccountConfigItem config = messageStream.getAccountConfig();
                if (!hideAgreementCheckbox && config != null) {
                    final boolean showAgreementCheckbox = config.getShowProcessingPersonalDataCheckbox();
                    final Boolean showPersonalDataAgreement = config.getPersonalDataAgreementConfirmationMandatory();
                    final boolean shouldShowAgreement = showAgreementCheckbox || Boolean.TRUE.equals(showPersonalDataAgreement);

                    if (shouldShowAgreement && !checkBoxConsent.isChecked()) {
                        Toast.makeText(getContext(), R.string.please_accept_agreement,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if (checkBoxConsent.isChecked()) {
                    saveAgreementAccepted();
                }
                sendContactData();
            });
        }
    }

    /**
     * Stores acceptance in private preferences. The flag is only ever set to true, and
     * setupTextLink reads it on later openings.
     */
    private void saveAgreementAccepted() {
        if (getContext() != null) {
            getContext().getSharedPreferences(Constants.PREFS_KEY, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(Constants.KEY_AGREEMENT_ACCEPTED, true)
                    .apply();
        }
    }

    /**
     * Only validates; nothing is sent here. Every field is checked, not just up to the first
     * failure, so all errors show at once. Per field, the first failing check wins, in this order:
     * required, max length, email, mask. For example, with a max length of 5, "abcdef" gets the
     * too-long error and the later checks are skipped. With no definition it returns true.
     */
    private boolean validateAndSubmit() {
        boolean isValid = true;

        if (visitorFieldsItem == null || visitorFieldsItem.getDef() == null) {
            return true;
        }

        final DefaultNames defaultNames = visitorFieldsItem.getDef();
        final DefaultNames defaultNamesConfig = getDefaultNames();

        for (Map.Entry<String, AppCompatEditText> entry : dynamicFields.entrySet()) {
            final String key = entry.getKey();
            final AppCompatEditText editText = entry.getValue();
            final String value = editText.getText().toString().trim();

            final VisitorField apiField = ContactFormHelper.getFieldByKey(defaultNames, key);
            final VisitorField overrideField = defaultNamesConfig != null
                    ? ContactFormHelper.getFieldByKey(defaultNamesConfig, key)
                    : null;

            final String presence;
            final VisitorField effectiveField;

            if (overrideField != null && overrideField.getPresence() != null) {
                presence = overrideField.getPresence();
                effectiveField = overrideField;
            } else {
                presence = apiField != null ? apiField.getPresence() : Constants.KEY_NONE;
                effectiveField = apiField;
            }

            // A field with no definition from either source gets no checks, and its earlier error
            // stays.
            if (effectiveField == null) {
                continue;
            }

            boolean fieldValid = true;

            if (Constants.KEY_MANDATORY.equals(presence) && value.isEmpty()) {
                editText.setError(getString(R.string.field_is_required));
                fieldValid = false;
                isValid = false;
            }

            if (fieldValid) {
                final DefaultNames.VisitorField.Validation validation = effectiveField.getValidation();
                if (validation != null) {
                    int maxLength = validation.getMaxLength();
                    if (maxLength > 0 && value.length() > maxLength) {
                        editText.setError(getString(R.string.field_too_long, maxLength));
                        fieldValid = false;
                        isValid = false;
                    }
                    if (fieldValid) {
                        String type = validation.getType();
                        // Email format is checked only when a value is present, so an empty
                        // optional field passes.
                        if ("email".equals(type) && !value.isEmpty()) {
                            if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                                editText.setError(getString(R.string.invalid_email));
                                fieldValid = false;
                                isValid = false;
                            }
                        }
                    }
                    if (fieldValid) {
                        String mask = validation.getMask();
                        // ContactFormHelper checks the value against the mask. A failure shows the
                        // phone-format error, whichever field it is.
                        if (mask != null && !mask.isEmpty() && !value.isEmpty()) {
                            if (!ContactFormHelper.validateMask(value, mask)) {
                                editText.setError(getString(R.string.invalid_phone_format));
                                fieldValid = false;
                                isValid = false;
                            }
                        }
                    }
                }
            }
            // Clears any error left from an earlier attempt once the field passes.
            if (fieldValid) {
                editText.setError(null);
            }
        }

        return isValid;
    }

    // Field settings from the server location for the current session mode, or null if none apply
    private @Nullable DefaultNames getDefaultNames() {
        // The offline test comes first, so offline status takes precedence over FIRST_QUESTION.
        // Any other state gives null.
        DefaultNames defaultNames = null;

        if (messageStream != null) {
            final LocationSettingsItem serverLocationSettings = messageStream.getServerLocationSettings();

            if (serverLocationSettings != null && serverLocationSettings.getChat() != null) {
                final VisitorFieldsItem visitorFieldsItem = serverLocationSettings.getChat().getVisitorFieldsItem();
                if (visitorFieldsItem != null) {
                    if (state == MessageStream.VisitSessionState.OFFLINE_MESSAGE
                            || messageStream.getOnlineStatus() == MessageStream.OnlineStatus.OFFLINE
                            || messageStream.getOnlineStatus() == MessageStream.OnlineStatus.BUSY_OFFLINE) {
                        defaultNames = visitorFieldsItem.getOfflineMode();
                    } else if (state == MessageStream.VisitSessionState.FIRST_QUESTION) {
                        defaultNames = visitorFieldsItem.getFirstQuestion();
                    }
                }
            }
        }

        return defaultNames;
    }

    /**
     * The file is sent first, on its own and once, whatever happens to the form data afterwards.
     */
    private void sendContactData() {
        if (selectedFileUri != null && fileHelper != null) {
            fileHelper.sendFileWithNewTemp(selectedFileUri);
            selectedFileUri = null;
        }

        // Holds only non-blank trimmed values: "  Ann " becomes "Ann", and a blank email is left
        // out.
        final Map<String, String> resultData = new HashMap<>();

        for (Map.Entry<String, AppCompatEditText> entry : dynamicFields.entrySet()) {
            final String value = entry.getValue().getText().toString().trim();
            if (!value.isEmpty()) {
                resultData.put(entry.getKey(), value);
            }
        }

        // Stays empty when the message row was never built.
        String message = "";
        if (messageEditText != null) {
            message = messageEditText.getText().toString().trim();
        }
        final String sentMessage = message;

        // The listener hears of completion once the server accepts the data. With no field values
        // and an empty message, nothing is sent: it hears of it at once and the dialog closes.
        if (messageStream != null && (!resultData.isEmpty() || !message.isEmpty())) {
            // Gson writes the map as a flat JSON object of key to value.
            final String json = new Gson().toJson(resultData);

            final boolean isOfflineMessage = state == MessageStream.VisitSessionState.OFFLINE_MESSAGE
                    || messageStream.getOnlineStatus() == MessageStream.OnlineStatus.OFFLINE
                    || messageStream.getOnlineStatus() == MessageStream.OnlineStatus.BUSY_OFFLINE;

            // Either send answers the same way. The same JSON is stored locally only after the
            // server accepts it. A send failure is shown in a toast and leaves the dialog open for
            // a retry.
            final MessageStream.SendVisitorFieldsCallback callback = new MessageStream.SendVisitorFieldsCallback() {
                @Override
                public void onSuccess() {
                    messageStream.updateVisitorFieldsLocally(json);
                    if (listener != null) {
                        listener.onFirstQuestionCompleted(resultData, sentMessage);
                    }
                    dismiss();
                }

                @Override
                public void onFailure(String e) {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), e, Toast.LENGTH_SHORT).show();
                    }
                }
            };
            if (isOfflineMessage) {
                messageStream.sendOfflineMessage(json, message, callback);
            } else {
                messageStream.startChatFirstQuestion(json, message, null, callback);
            }
        } else {
            if (listener != null) {
                listener.onFirstQuestionCompleted(resultData, sentMessage);
            }
            dismiss();
        }
    }

    /**
     * Pads the app bar by the system bars' top inset and the main container by the navigation
     * bar's bottom inset. The insets are returned unconsumed, so child views still receive them.
     * setPadding also sets the other sides to zero.
     */
    private void setupPaddingView(@NonNull View view) {
        ViewCompat.setOnApplyWindowInsetsListener(view.findViewById(R.id.appBar), (v, windowInsets) -> {
            final Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, insets.top, 0, 0);
            return windowInsets;
        });

        ViewCompat.setOnApplyWindowInsetsListener(view.findViewById(R.id.mainContainer), (v, windowInsets) -> {
            final Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
            v.setPadding(0, 0, 0, insets.bottom);
            return windowInsets;
        });
    }
}
