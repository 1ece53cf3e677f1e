/*
 * Plain holder pairing a contact form key with its visitor field settings and label. prepareFields
 * fills it, and the label may be null.
 */
package ru.mellelor.chatview.utils;

import ru.mellelor.android.sdk.impl.items.VisitorFieldsItem;

public class FieldData {

    public String key;
    public VisitorFieldsItem.DefaultNames.VisitorField visitorField;
    public String label;

    public FieldData(String key,
                     VisitorFieldsItem.DefaultNames.VisitorField visitorField,
                     String label) {

        this.key = key;
        this.visitorField = visitorField;
        this.label = label;
    }
}
