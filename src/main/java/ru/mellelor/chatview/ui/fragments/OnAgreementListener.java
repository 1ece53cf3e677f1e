/*
 * Reports a consent choice, with whether to remember it, or its cancellation.
 */
package ru.mellelor.chatview.ui.fragments;

public interface OnAgreementListener {
    void onAgreementAccepted(boolean shouldSaveChoice);

    void onAgreementCancelled();
}
