/*
 * Stand-in for the chat service SDK, which can't be had here: the account's labels for the visitor
 * fields, read from JSON with Gson, with only the getters the library calls.
 */
package ru.mellelor.android.sdk.impl.items;

public class VisitorFieldsLabelsItem {

    private String name;
    private String email;
    private String phone;
    private String firstCustomField;
    private String secondCustomField;
    private String thirdCustomField;

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getFirstCustomField() {
        return firstCustomField;
    }

    public String getSecondCustomField() {
        return secondCustomField;
    }

    public String getThirdCustomField() {
        return thirdCustomField;
    }
}
