/*
 * Stand-in for the chat service SDK, which can't be had here: the visitor field definitions (the
 * default set and the per-mode overrides), read from JSON with Gson, with only the getters the
 * library calls.
 */
package ru.mellelor.android.sdk.impl.items;

public class VisitorFieldsItem {

    private DefaultNames def;
    private DefaultNames firstQuestion;
    private DefaultNames offlineMode;
    private DefaultNames contactsRequest;

    public DefaultNames getDef() {
        return def;
    }

    public DefaultNames getFirstQuestion() {
        return firstQuestion;
    }

    public DefaultNames getOfflineMode() {
        return offlineMode;
    }

    public DefaultNames getContactsRequest() {
        return contactsRequest;
    }

    public static class DefaultNames {
        private VisitorField name;
        private VisitorField email;
        private VisitorField phone;
        private VisitorField firstCustomField;
        private VisitorField secondCustomField;
        private VisitorField thirdCustomField;

        public VisitorField getName() {
            return name;
        }

        public VisitorField getEmail() {
            return email;
        }

        public VisitorField getPhone() {
            return phone;
        }

        public VisitorField getFirstCustomField() {
            return firstCustomField;
        }

        public VisitorField getSecondCustomField() {
            return secondCustomField;
        }

        public VisitorField getThirdCustomField() {
            return thirdCustomField;
        }

        /**
         * presence is "none", "optional" or "mandatory".
         */
        public static class VisitorField {
            private String presence;
            private Validation validation;

            public String getPresence() {
                return presence;
            }

            public Validation getValidation() {
                return validation;
            }

            public static class Validation {
                private int maxLength;
                private String type;
                private String mask;

                public int getMaxLength() {
                    return maxLength;
                }

                public String getType() {
                    return type;
                }

                public String getMask() {
                    return mask;
                }
            }
        }
    }
}
