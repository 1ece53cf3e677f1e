/*
 * Stand-in for the chat service SDK, which can't be had here: the visitor and the contact fields
 * known of them, read from JSON with Gson, with only the getters the library calls.
 */
package ru.mellelor.android.sdk.impl.items;

public class VisitorItem {

    private ItemVisitorFields fields;

    public ItemVisitorFields getFields() {
        return fields;
    }

    public static class ItemVisitorFields {
        private String name;
        private String email;
        private String phone;

        public String getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }

        public String getPhone() {
            return phone;
        }
    }
}
