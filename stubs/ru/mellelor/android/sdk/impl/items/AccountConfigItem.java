/*
 * Stand-in for the chat service SDK, which can't be had here: the account settings the server
 * gives, read from JSON with Gson, with only the getters the library calls.
 */
package ru.mellelor.android.sdk.impl.items;

public class AccountConfigItem {

    private Boolean personalDataAgreementConfirmationMandatory;
    private boolean showProcessingPersonalDataCheckbox;
    private String processingPersonalDataUrl;
    private String privacyPolicyUrl;

    public Boolean getPersonalDataAgreementConfirmationMandatory() {
        return personalDataAgreementConfirmationMandatory;
    }

    public boolean getShowProcessingPersonalDataCheckbox() {
        return showProcessingPersonalDataCheckbox;
    }

    public String getProcessingPersonalDataUrl() {
        return processingPersonalDataUrl;
    }

    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }
}
