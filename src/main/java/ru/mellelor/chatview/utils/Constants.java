/*
 * String constants shared across the chat view: visitor contact form field keys, the preferences
 * file and key for agreement acceptance, generic keys, and argument names for the two consent
 * URLs. The class cannot be instantiated.
 */
package ru.mellelor.chatview.utils;

public final class Constants {

    // ============================================================
    // VISITOR FIELDS
    // ============================================================
    public static final String VISITOR_NAME = "name";
    public static final String VISITOR_EMAIL = "email";
    public static final String VISITOR_PHONE = "phone";

    /**
     * ContactFormHelper uses these keys as switch case labels, so they must stay compile-time
     * constant strings and distinct from one another.
     */
    public static final String VISITOR_FIRST_CUSTOM_FIELD = "first_custom_field";
    public static final String VISITOR_SECOND_CUSTOM_FIELD = "second_custom_field";
    public static final String VISITOR_THIRD_CUSTOM_FIELD = "third_custom_field";

    // ============================================================
    // SHARED PREFERENCES / STORAGE
    // ============================================================
    public static final String PREFS_KEY = "agreement_prefs";
    /**
     * Key stored inside the PREFS_KEY preferences file.
     */
    public static final String KEY_AGREEMENT_ACCEPTED = "agreement_accepted";

    // ============================================================
    // COMMON KEYS
    // ============================================================
    public static final String KEY_DEF = "def";
    /**
     * getFallbackLabel gives this key its own message label, while getFieldByKey maps it to no
     * visitor field.
     */
    public static final String KEY_INFO = "info";
    public static final String KEY_UNKNOWN = "unknown";
    public static final String KEY_NONE = "none";
    public static final String KEY_MANDATORY = "mandatory";

    // ============================================================
    // ARGUMENTS
    // ============================================================
    public static final String ARG_PERSONAL_DATA_URL = "personal_data_url";
    /**
     * Argument names for the two URLs that ConsentHelper substitutes for its personal_data and
     * privacy_policy placeholder links.
     */
    public static final String ARG_PRIVACY_POLICY_URL = "privacy_policy_url";

    // ============================================================
    // PRIVATE CONSTRUCTOR
    // ============================================================
    private Constants() {
        // The private constructor already blocks normal construction, and the throw also stops
        // reflective instantiation.
        throw new UnsupportedOperationException("Utility class");
    }
}
