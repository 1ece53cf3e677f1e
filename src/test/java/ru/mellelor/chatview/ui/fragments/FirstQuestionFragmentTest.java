/*
 * Drives FirstQuestionFragment against a recording stream. A form has one row per field whose
 * presence is not "none", followed by a message row. Save stays disabled until consent is given.
 * Required, e-mail and masked phone fields are validated before any send. Failures are toasted and
 * the form stays open, while a successful send closes it. Online, the form starts the chat with a
 * first question. Offline, it applies the offline-mode override and sends an offline message. Back
 * reports a cancel. An attached file is picked, named and uploaded once from a temporary copy.
 */
package ru.mellelor.chatview.ui.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import ru.mellelor.android.sdk.MessageStream;
import ru.mellelor.android.sdk.impl.items.VisitorFieldsItem;
import ru.mellelor.chatview.R;
import ru.mellelor.chatview.RecordingMessageStream;
import ru.mellelor.chatview.example.ExampleActivity;
import ru.mellelor.chatview.utils.FileHelper;

@RunWith(RobolectricTestRunner.class)
public class FirstQuestionFragmentTest {

    /**
     * Collects what the listener receives: the result fields, the message under "message", or
     * "cancelled".
     */
    private final Map<String, String> completed = new HashMap<>();
    private ExampleActivity host;

    /**
     * Runs pending main looper work, such as fragment transactions and whatever the stream's
     * answers trigger.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a fresh host and shows the form under the tag "form", with no labels or visitor. The
     * host's own agreement dialog also opens, and these tests leave it alone.
     */
    private View showForm(RecordingMessageStream stream, String fields, MessageStream.VisitSessionState state) {
        host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        FirstQuestionFragment form = new FirstQuestionFragment();
        form.setMessageStream(stream);
        form.setFields(new Gson().fromJson(fields, VisitorFieldsItem.class), null, state, null);
        form.setFileHelper(new FileHelper(host, stream));
        form.show(host.getSupportFragmentManager(), "form");
        idle();
        return form.requireView();
    }

    private static EditText field(View form, int index) {
        LinearLayout fields = form.findViewById(R.id.dynamicFieldsContainer);
        return fields.getChildAt(index).findViewById(R.id.fieldEditText);
    }

    @Test
    public void agreedFormValidatesSendsFirstQuestionAndCloses() {
        host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        RecordingMessageStream stream = new RecordingMessageStream(ExampleActivity.ACCOUNT_CONFIG,
                null, ExampleActivity.VISITOR, MessageStream.OnlineStatus.ONLINE);
        // The stream is swapped in after onCreate but before the agreement is accepted.
        // showFirstQuestion reads the field then, so the form uses the recording stream.
        host.messageStream = stream;
        idle();
        AlertDialog agreement = (AlertDialog) ((AgreementFragment) host.getSupportFragmentManager()
                .findFragmentByTag("agreement")).getDialog();
        // Accepting the agreement is what shows the form under the tag "first_question".
        agreement.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        FirstQuestionFragment form = (FirstQuestionFragment) host.getSupportFragmentManager()
                .findFragmentByTag("first_question");
        form.setOnFirstQuestionCompleteListener(new OnFirstQuestionCompleteListener() {
            @Override
            public void onFirstQuestionCompleted(Map<String, String> resultData, String message) {
                completed.putAll(resultData);
                completed.put("message", message);
            }

            @Override
            public void onFirstQuestionCancelled() {
            }
        });
        View view = form.requireView();

        // The phone ("none") is skipped: name, e-mail, then the message box.
        LinearLayout fields = view.findViewById(R.id.dynamicFieldsContainer);
        assertEquals(3, fields.getChildCount());
        // The label comes from LABELS, with " *" appended because the name is mandatory.
        assertEquals("Your name *", ((TextView) fields.getChildAt(0).findViewById(R.id.fieldLabel)).getText().toString());
        assertEquals("ann@example.com", field(view, 1).getText().toString());
        // In the FIRST_QUESTION state the description shows the prechat hint.
        assertEquals(host.getString(R.string.prechat_form_hint),
                ((TextView) view.findViewById(R.id.textViewDescription)).getText().toString());

        View save = view.findViewById(R.id.buttonSave);
        field(view, 2).setText("Hello");
        // Typed text alone does not enable save; checking consent does.
        assertFalse(save.isEnabled());
        ((android.widget.CheckBox) view.findViewById(R.id.checkboxConsent)).setChecked(true);
        assertTrue(save.isEnabled());

        save.performClick();
        // An empty mandatory name gets the required error, and no send is made.
        assertEquals(host.getString(R.string.field_is_required), field(view, 0).getError());
        assertTrue(stream.sends.isEmpty());

        field(view, 0).setText("Ann");
        // A failed start is shown, keeps the form open and is no completion.
        stream.failWith = "Network error";
        save.performClick();
        idle();
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
        assertTrue(completed.isEmpty());
        assertNotNull(host.getSupportFragmentManager().findFragmentByTag("first_question"));

        stream.failWith = null;
        save.performClick();
        idle();
        assertEquals("Ann", completed.get("name"));
        assertEquals("Hello", completed.get("message"));
        // Two entries: the failed attempt is recorded as well as the successful one.
        assertEquals(2, stream.sends.size());
        assertTrue(stream.sends.get(1).startsWith("first {"));
        assertTrue(stream.sends.get(1).contains("\"name\":\"Ann\""));
        // A successful start writes the name into the stream's visitor item.
        assertEquals("Ann", stream.getVisitorItem().getFields().getName());
        assertTrue(host.getSharedPreferences("agreement_prefs", Context.MODE_PRIVATE)
                .getBoolean("agreement_accepted", false));
        assertNull(host.getSupportFragmentManager().findFragmentByTag("first_question"));
    }

    @Test
    public void offlineStatusUsesOfflineOverrideAndSendsOfflineMessage() {
        // The status is offline, and the offline-mode override makes the phone mandatory with the
        // mask "+7 XXX", although the default fields hide it.
        RecordingMessageStream stream = new RecordingMessageStream("{}",
                "{\"chat\": {\"visitorFieldsItem\": {\"offlineMode\": {\"phone\": {\"presence\": \"mandatory\","
                        + " \"validation\": {\"mask\": \"+7 XXX\"}}}}}}",
                null, MessageStream.OnlineStatus.OFFLINE);
        View view = showForm(stream, "{\"def\": {\"phone\": {\"presence\": \"none\"}}}",
                MessageStream.VisitSessionState.UNKNOWN);

        // When offline, the description says that no operators are available.
        assertEquals(host.getString(R.string.no_operators_available_message),
                ((TextView) view.findViewById(R.id.textViewDescription)).getText().toString());
        // Because the override brings the phone back, the phone is row 0 and the message is row 1.
        field(view, 1).setText("Late question");
        field(view, 0).setText("12");
        // The mask adds its fixed prefix as digits are typed, so "12" becomes "+7 12".
        assertEquals("+7 12", field(view, 0).getText().toString());
        view.findViewById(R.id.buttonSave).performClick();
        // Two digits for three X's do not fill the mask, so the phone fails the format check.
        assertEquals(host.getString(R.string.invalid_phone_format), field(view, 0).getError());

        // Three digits fill the mask.
        field(view, 0).setText("+7 123");
        stream.failWith = "Network error";
        view.findViewById(R.id.buttonSave).performClick();
        idle();
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
        assertNotNull(host.getSupportFragmentManager().findFragmentByTag("form"));
        stream.failWith = null;
        view.findViewById(R.id.buttonSave).performClick();
        idle();
        // Index 0 is the failed attempt. Both attempts recorded the same line: the fields JSON,
        // then the message.
        assertEquals("offline {\"phone\":\"+7 123\"} Late question", stream.sends.get(0));
        assertNull(host.getSupportFragmentManager().findFragmentByTag("form"));
    }

    @Test
    public void backTellsTheListenerAndCloses() {
        // An empty def leaves only the message row.
        View view = showForm(new RecordingMessageStream("{}", null, null, MessageStream.OnlineStatus.ONLINE),
                "{\"def\": {}}", MessageStream.VisitSessionState.FIRST_QUESTION);
        ((FirstQuestionFragment) host.getSupportFragmentManager().findFragmentByTag("form"))
                .setOnFirstQuestionCompleteListener(new OnFirstQuestionCompleteListener() {
                    @Override
                    public void onFirstQuestionCompleted(Map<String, String> resultData, String message) {
                    }

                    @Override
                    public void onFirstQuestionCancelled() {
                        completed.put("cancelled", "yes");
                    }
                });
        // Back calls onFirstQuestionCancelled and removes the form.
        view.findViewById(R.id.imageButtonBack).performClick();
        idle();
        assertEquals("yes", completed.get("cancelled"));
        assertNull(host.getSupportFragmentManager().findFragmentByTag("form"));
    }

    @Test
    public void attachedFileIsNamedAndSentFromATempCopy() throws Exception {
        RecordingMessageStream stream = new RecordingMessageStream("{}", null, null,
                MessageStream.OnlineStatus.ONLINE);
        View view = showForm(stream, "{\"def\": {}}", MessageStream.VisitSessionState.FIRST_QUESTION);
        byte[] bytes = "quarterly report".getBytes(StandardCharsets.UTF_8);
        File document = new File(host.getCacheDir(), "report.txt");
        Files.write(document.toPath(), bytes);
        Uri uri = Uri.fromFile(document);
        ShadowActivity shadowHost = shadowOf(host);
        TextView label = view.findViewById(R.id.textViewDownload);

        // Clicking the attachment row starts the system's get-content picker.
        view.findViewById(R.id.layoutDownload).performClick();
        idle();
        Intent pick = shadowHost.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picked Uri comes back as an OK result, and the label then shows the file's name.
        shadowHost.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        assertEquals("report.txt", label.getText().toString());

        view.findViewById(R.id.layoutDownload).performClick();
        idle();
        // A cancelled second pick leaves the earlier file attached and still named.
        shadowHost.receiveResult(shadowHost.getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals("report.txt", label.getText().toString());

        field(view, 0).setText("See the file");
        // A retry after a failed send does not upload the file again.
        stream.failWith = "Network error";
        view.findViewById(R.id.buttonSave).performClick();
        // Cleared before the second click, so only the first click sees the failure.
        stream.failWith = null;
        view.findViewById(R.id.buttonSave).performClick();
        assertEquals(1, stream.files.size());
        // The uploaded bytes are the document's, read from the temporary copy at send time.
        assertArrayEquals(bytes, stream.fileContents.get(0));
        // The temporary copy is gone once the send has answered, while the picked original stays
        // in place.
        assertFalse(stream.files.get(0).exists());
        assertTrue(document.exists());
    }
}
