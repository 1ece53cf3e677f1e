/*
 * A minimal host activity for the tests. onCreate builds a MessageStream from JSON constants and a
 * style, then shows the agreement dialog. Accepting the dialog shows the first-question form, and
 * cancelling it finishes the activity. Tests reach messageStream and style through the public
 * fields. A test may replace messageStream before the agreement is accepted, because
 * showFirstQuestion only reads the field at that point.
 */
package ru.mellelor.chatview.example;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import ru.mellelor.android.sdk.MessageStream;
import ru.mellelor.android.sdk.impl.items.AccountConfigItem;
import ru.mellelor.android.sdk.impl.items.VisitorFieldsItem;
import ru.mellelor.android.sdk.impl.items.VisitorFieldsLabelsItem;
import ru.mellelor.android.sdk.impl.items.VisitorItem;
import ru.mellelor.chatview.R;
import ru.mellelor.chatview.ui.fragments.AgreementFragment;
import ru.mellelor.chatview.ui.fragments.FirstQuestionFragment;
import ru.mellelor.chatview.ui.fragments.OnAgreementListener;
import ru.mellelor.chatview.utils.ChatViewStyle;
import ru.mellelor.chatview.utils.FileHelper;

/**
 * A host app's part, no more: it makes the stream (here the stand-in, from the JSON the server
 * would give) and a style, shows the agreement dialog and, once it is accepted, the first-question
 * form. The tests use it as their host.
 */
public class ExampleActivity extends AppCompatActivity {

    public static final String ACCOUNT_CONFIG = "{\"showProcessingPersonalDataCheckbox\": true,"
            + " \"processingPersonalDataUrl\": \"https://example.com/personal-data\","
            + " \"privacyPolicyUrl\": \"https://example.com/privacy\"}";
    /**
     * Name is mandatory, e-mail is optional with e-mail validation, and phone has presence "none",
     * so the form leaves it out.
     */
    public static final String VISITOR_FIELDS = "{\"def\": {"
            + "\"name\": {\"presence\": \"mandatory\"},"
            + "\"email\": {\"presence\": \"optional\", \"validation\": {\"type\": \"email\"}},"
            + "\"phone\": {\"presence\": \"none\"}}}";
    /**
     * Overrides the name label. The form appends " *" for mandatory fields, which gives "Your name
     * *".
     */
    public static final String LABELS = "{\"name\": \"Your name\"}";
    /**
     * Visitor data whose e-mail prefills the forms.
     */
    public static final String VISITOR = "{\"fields\": {\"email\": \"ann@example.com\"}}";

    private static final Gson GSON = new Gson();

    public MessageStream messageStream;
    public ChatViewStyle style;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that the dialogs and forms inflate with a Material
        // Components theme.
        setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        messageStream = new MessageStream(GSON.fromJson(ACCOUNT_CONFIG, AccountConfigItem.class),
                null, GSON.fromJson(VISITOR, VisitorItem.class),
                MessageStream.OnlineStatus.ONLINE);
        style = ChatViewStyle.fromContext(this, R.style.ChatViewDefaultStyle);
        // Runs only on first creation, so a recreated activity does not add a second agreement
        // dialog.
        if (savedInstanceState == null) {
            showAgreement();
        }
    }

    private void showAgreement() {
        AccountConfigItem config = messageStream.getAccountConfig();
        AgreementFragment agreement = AgreementFragment.newInstance(
                config.getProcessingPersonalDataUrl(), config.getPrivacyPolicyUrl());
        agreement.setChatStyle(style);
        agreement.setOnAgreementListener(new OnAgreementListener() {
            @Override
            public void onAgreementAccepted(boolean shouldSaveChoice) {
                // shouldSaveChoice is ignored here, and the form is shown either way.
                showFirstQuestion();
            }

            @Override
            public void onAgreementCancelled() {
                finish();
            }
        });
        agreement.show(getSupportFragmentManager(), "agreement");
    }

    private void showFirstQuestion() {
        FirstQuestionFragment form = new FirstQuestionFragment();
        form.setMessageStream(messageStream);
        form.setFields(GSON.fromJson(VISITOR_FIELDS, VisitorFieldsItem.class),
                GSON.fromJson(LABELS, VisitorFieldsLabelsItem.class),
                MessageStream.VisitSessionState.FIRST_QUESTION, messageStream.getVisitorItem());
        form.setChatStyle(style);
        // The FileHelper shares the same stream, so attached files are uploaded through it too.
        form.setFileHelper(new FileHelper(this, messageStream));
        form.show(getSupportFragmentManager(), "first_question");
    }
}
