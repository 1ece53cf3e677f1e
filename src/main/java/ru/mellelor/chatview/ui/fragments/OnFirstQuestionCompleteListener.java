/*
 * Receives the submitted field values and message, or notice that the form was cancelled.
 */
package ru.mellelor.chatview.ui.fragments;

import java.util.Map;

public interface OnFirstQuestionCompleteListener {
    void onFirstQuestionCompleted(Map<String, String> resultData, String message);

    void onFirstQuestionCancelled();
}
