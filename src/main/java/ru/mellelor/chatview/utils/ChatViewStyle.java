/*
 * Holds every color, dimension, drawable and font resource id the chat view styling uses, as
 * public mutable fields filled in one of two ways. fromContext reads them from a style resource
 * through the ChatViewTheme styleable and falls back to 0 or null when an attribute is absent. The
 * Builder starts from an empty instance, and each semantic setter copies one value into several
 * related fields. Because several setters write the same fields, the last call wins for those
 * fields. Any field no setter touches keeps the Java default: 0 for ints and floats, null for
 * drawables.
 */
package ru.mellelor.chatview.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.annotation.StyleRes;

import ru.mellelor.chatview.R;

public class ChatViewStyle {

    // ===== Base Colors =====
    public int primaryColor;
    /**
     * Shares its Builder source with colorSurface: setChatBackgroundColor writes both.
     */
    public int secondaryColor;
    public int accentColor;
    public int colorSurface;
    public int colorOnSurface;
    public int barBackground;
    public int messageBorder;
    public int textLight;
    public int textDark;
    public int textMedium;
    public int textHint;
    public int colorError;
    public int appBarColor;

    // ===== Sent Message =====
    public Drawable sentBubble;
    /**
     * Solid color kept next to the sentBubble drawable. The Builder sets only this color (through
     * setAccentColor), so sentBubble stays null in built styles.
     */
    public int backgroundSentBubble;
    public int sentText;
    public int sentLinkText;
    public int sentTimeText;
    public int sentEditedText;
    public int sentSelected;
    public int sentDivider;
    /**
     * Set by setMainTextColor together with sentText, so sent file details match the sent message
     * text color.
     */
    public int sentFileData;

    // ===== Received Message =====
    public Drawable receivedBubble;
    /**
     * setMainTextColor writes this field, not setActiveColor, so the received bubble background
     * takes the main text color.
     */
    public int backgroundReceivedBubble;
    public int receivedText;
    public int receivedLinkText;
    public int receivedTimeText;
    public int receivedEditedText;
    public int receivedSelected;
    public int receivedDivider;
    public int receivedSenderName;

    // ===== System Message =====
    public Drawable systemBubble;
    public int backgroundSystemBubble;
    public int systemText;
    public int systemLinkText;
    public int systemTimeText;

    // ===== Buttons =====
    public int buttonsBackground;
    public int buttonsPending;
    public int buttonsComplete;
    public int buttonsCanceled;

    // ===== Other =====
    public int messageReplied;
    public int promptSyncing;
    public int promptNetLost;
    public int promptNetLosing;

    // ===== Dimensions =====
    public float messageTextSize;
    /**
     * Values read by fromContext come from getDimension and are already in pixels. Builder setters
     * store the caller's float unchanged.
     */
    public float messageCornerRadius;
    public float surveyButtonCornerRadius;
    public float cornerRadius;
    public float strokeWidth;
    public float systemCornerRadius;
    public float systemPadding;

    // ===== Drawables =====
    public Drawable sendButtonImage;
    public Drawable sendButtonInactiveImage;
    public Drawable addAttachmentImage;
    public Drawable toolbarLogo;
    public Drawable toolbarRightButtonImage;
    public Drawable iconUnread;
    public Drawable iconRead;
    /**
     * Only the Builder writes this field and iconSentColor, both through setAccentColor.
     * fromContext never reads them, so they stay 0 on a style loaded from resources.
     */
    public int iconReadColor;
    public int iconSentColor;
    public Drawable messageMenuBackground;
    public Drawable chatMenuBackground;
    public int ratingBackgroundTint;

    // ===== Bot Button =====
    public float botButtonTextSize;
    public float botButtonPadding;

    // ===== Contact Form =====
    public int etContactFormBackgroundEnable;
    /**
     * The disabled background comes from setInactiveColor, while the enabled one comes from
     * setChatBackgroundColor.
     */
    public int etContactFormBackgroundDisable;

    // ===== Fonts =====
    public int fontFamily; // ресурс R.font.*
    /**
     * Font fields hold resource ids, not typefaces. A value of 0 means no font was configured, and
     * the Builder never sets these fields.
     */
    public int titleFontFamily;
    public int editTextMainFontFamily;
    public int editTextHintFontFamily;

    // ========== Фабричный метод ==========
    public static ChatViewStyle fromContext(Context context, @StyleRes int styleResId) {
        // Every field is assigned exactly once from the typed array before it is recycled. Adding
        // a field means adding both the styleable attribute and a read here.
        ChatViewStyle s = new ChatViewStyle();
        // This overload resolves attributes from the given style resource (and its parents), not
        // from the context's current theme, so attributes defined only in the theme are not found.
        TypedArray a = context.obtainStyledAttributes(styleResId, R.styleable.ChatViewTheme);

        // Base
        s.primaryColor = a.getColor(R.styleable.ChatViewTheme_chv_primary_color, 0);
        s.secondaryColor = a.getColor(R.styleable.ChatViewTheme_chv_secondary_color, 0);
        s.accentColor = a.getColor(R.styleable.ChatViewTheme_chv_accent_color, 0);
        s.colorSurface = a.getColor(R.styleable.ChatViewTheme_chv_color_surface, 0);
        s.colorOnSurface = a.getColor(R.styleable.ChatViewTheme_chv_color_on_surface, 0);
        s.barBackground = a.getColor(R.styleable.ChatViewTheme_chv_bar_background, 0);
        s.messageBorder = a.getColor(R.styleable.ChatViewTheme_chv_message_border, 0);
        s.textLight = a.getColor(R.styleable.ChatViewTheme_chv_text_light, 0);
        s.textDark = a.getColor(R.styleable.ChatViewTheme_chv_text_dark, 0);
        s.textMedium = a.getColor(R.styleable.ChatViewTheme_chv_text_medium, 0);
        s.textHint = a.getColor(R.styleable.ChatViewTheme_chv_text_hint, 0);
        s.colorError = a.getColor(R.styleable.ChatViewTheme_chv_color_error, 0);
        s.appBarColor = a.getColor(R.styleable.ChatViewTheme_chv_app_bar_color, 0);

        // Sent
        s.sentBubble = a.getDrawable(R.styleable.ChatViewTheme_chv_sent_bubble);
        s.backgroundSentBubble = a.getColor(R.styleable.ChatViewTheme_chv_background_sent_bubble, 0);
        s.sentText = a.getColor(R.styleable.ChatViewTheme_chv_sent_text, 0);
        s.sentLinkText = a.getColor(R.styleable.ChatViewTheme_chv_sent_link_text, 0);
        s.sentTimeText = a.getColor(R.styleable.ChatViewTheme_chv_sent_time_text, 0);
        s.sentEditedText = a.getColor(R.styleable.ChatViewTheme_chv_sent_edited_text, 0);
        s.sentSelected = a.getColor(R.styleable.ChatViewTheme_chv_sent_selected, 0);
        s.sentDivider = a.getColor(R.styleable.ChatViewTheme_chv_sent_divider, 0);
        s.sentFileData = a.getColor(R.styleable.ChatViewTheme_chv_sent_file_data, 0);

        // Received
        s.receivedBubble = a.getDrawable(R.styleable.ChatViewTheme_chv_received_bubble);
        s.backgroundReceivedBubble = a.getColor(R.styleable.ChatViewTheme_chv_background_received_bubble, 0);
        s.receivedText = a.getColor(R.styleable.ChatViewTheme_chv_received_text, 0);
        s.receivedLinkText = a.getColor(R.styleable.ChatViewTheme_chv_received_link_text, 0);
        s.receivedTimeText = a.getColor(R.styleable.ChatViewTheme_chv_received_time_text, 0);
        s.receivedEditedText = a.getColor(R.styleable.ChatViewTheme_chv_received_edited_text, 0);
        s.receivedSelected = a.getColor(R.styleable.ChatViewTheme_chv_received_selected, 0);
        s.receivedDivider = a.getColor(R.styleable.ChatViewTheme_chv_received_divider, 0);
        s.receivedSenderName = a.getColor(R.styleable.ChatViewTheme_chv_received_sender_name, 0);

        // System
        s.systemBubble = a.getDrawable(R.styleable.ChatViewTheme_chv_system_bubble);
        s.backgroundSystemBubble = a.getColor(R.styleable.ChatViewTheme_chv_background_system_bubble, 0);
        s.systemText = a.getColor(R.styleable.ChatViewTheme_chv_system_text, 0);
        s.systemLinkText = a.getColor(R.styleable.ChatViewTheme_chv_system_link_text, 0);
        s.systemTimeText = a.getColor(R.styleable.ChatViewTheme_chv_system_time_text, 0);

        // Buttons
        s.buttonsBackground = a.getColor(R.styleable.ChatViewTheme_chv_buttons_background, 0);
        s.buttonsPending = a.getColor(R.styleable.ChatViewTheme_chv_buttons_pending, 0);
        s.buttonsComplete = a.getColor(R.styleable.ChatViewTheme_chv_buttons_complete, 0);
        s.buttonsCanceled = a.getColor(R.styleable.ChatViewTheme_chv_buttons_canceled, 0);

        // Other colors
        s.messageReplied = a.getColor(R.styleable.ChatViewTheme_chv_message_replied, 0);
        s.promptSyncing = a.getColor(R.styleable.ChatViewTheme_chv_prompt_syncing, 0);
        s.promptNetLost = a.getColor(R.styleable.ChatViewTheme_chv_prompt_net_lost, 0);
        s.promptNetLosing = a.getColor(R.styleable.ChatViewTheme_chv_prompt_net_losing, 0);

        // Dimensions
        s.messageTextSize = a.getDimension(R.styleable.ChatViewTheme_chv_message_text_size, 0f);
        s.messageCornerRadius = a.getDimension(R.styleable.ChatViewTheme_chv_message_corner_radius, 0f);
        s.surveyButtonCornerRadius = a.getDimension(R.styleable.ChatViewTheme_chv_survey_button_corner_radius, 0f);
        s.cornerRadius = a.getDimension(R.styleable.ChatViewTheme_chv_corner_radius, 0f);
        s.strokeWidth = a.getDimension(R.styleable.ChatViewTheme_chv_stroke_width, 0f);
        s.systemCornerRadius = a.getDimension(R.styleable.ChatViewTheme_chv_system_corner_radius, 0f);
        s.systemPadding = a.getDimension(R.styleable.ChatViewTheme_chv_system_padding, 0f);

        // Drawables
        s.sendButtonImage = a.getDrawable(R.styleable.ChatViewTheme_chv_send_button_image);
        s.sendButtonInactiveImage = a.getDrawable(R.styleable.ChatViewTheme_chv_send_button_inactive_image);
        s.addAttachmentImage = a.getDrawable(R.styleable.ChatViewTheme_chv_add_attachment_image);
        s.toolbarLogo = a.getDrawable(R.styleable.ChatViewTheme_chv_toolbar_logo);
        s.toolbarRightButtonImage = a.getDrawable(R.styleable.ChatViewTheme_chv_toolbar_right_button_image);
        s.iconUnread = a.getDrawable(R.styleable.ChatViewTheme_chv_icon_unread);
        s.iconRead = a.getDrawable(R.styleable.ChatViewTheme_chv_icon_read);
        s.messageMenuBackground = a.getDrawable(R.styleable.ChatViewTheme_chv_message_menu_background);
        s.chatMenuBackground = a.getDrawable(R.styleable.ChatViewTheme_chv_chat_menu_background);
        s.ratingBackgroundTint = a.getColor(R.styleable.ChatViewTheme_chv_rating_background_tint, 0);

        // Bot button
        s.botButtonTextSize = a.getDimension(R.styleable.ChatViewTheme_chv_bot_button_text_size, 0f);
        s.botButtonPadding = a.getDimension(R.styleable.ChatViewTheme_chv_bot_button_padding, 0f);

        // Contact form
        s.etContactFormBackgroundEnable = a.getColor(R.styleable.ChatViewTheme_chv_et_contact_form_background_enable, 0);
        s.etContactFormBackgroundDisable = a.getColor(R.styleable.ChatViewTheme_chv_et_contact_form_background_disable, 0);


        // getResourceId yields the referenced font resource id, or 0 when the attribute is
        // missing.
        s.fontFamily = a.getResourceId(R.styleable.ChatViewTheme_chv_font_family, 0);
        s.titleFontFamily = a.getResourceId(R.styleable.ChatViewTheme_chv_title_font_family, 0);
        s.editTextMainFontFamily = a.getResourceId(R.styleable.ChatViewTheme_chv_edit_text_main_font_family, 0);
        s.editTextHintFontFamily = a.getResourceId(R.styleable.ChatViewTheme_chv_edit_text_hint_font_family, 0);

        // Recycling returns the array to the framework pool. All reads must happen before this
        // call, because the array must not be used afterwards.
        a.recycle();
        return s;
    }

    /**
     * Each call returns a fresh Builder with its own empty style.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Groups many fields under a few palette roles. Calling setLinkColor after setAccentColor or
     * setMainTextColor replaces their link colors, and calling it before lets them overwrite it.
     */
    public static class Builder {

        /**
         * build returns this same object rather than a copy. Setters called after build therefore
         * still change the style already handed out.
         */
        private final ChatViewStyle style = new ChatViewStyle();

        /**
         * Writes the accent into ten fields, including the sent bubble background, received link
         * text and read or sent icon colors.
         */
        public Builder setAccentColor(int color) {
            style.accentColor = color;
            style.backgroundSentBubble = color;
            style.buttonsPending = color;
            style.receivedSenderName = color;
            style.receivedDivider = color;
            style.receivedLinkText = color;
            style.systemLinkText = color;
            style.iconReadColor = color;
            style.iconSentColor = color;
            style.buttonsBackground = color;
            return this;
        }

        /**
         * Also writes barBackground and sentLinkText. A later setSecondaryBackgroundColor or
         * setLinkColor call overrides those two.
         */
        public Builder setMainTextColor(int color) {
            style.barBackground = color;
            style.buttonsComplete = color;
            style.textLight = color;
            style.sentDivider = color;
            style.sentText = color;
            style.sentLinkText = color;
            style.sentFileData = color;
            style.backgroundReceivedBubble = color;
            return this;
        }

        public Builder setChatBackgroundColor(int color) {
            style.colorSurface = color;
            style.secondaryColor = color;
            style.etContactFormBackgroundEnable = color;
            style.backgroundSystemBubble = color;
            return this;
        }

        /**
         * Writes textMedium and systemText at full opacity and derives translucent variants for
         * timestamps and edited labels from the same RGB.
         */
        public Builder setInfoColor(int color) {
            style.textMedium = color;
            style.systemText = color;
            style.systemTimeText = applyAlpha(color, 153); // 60%
            style.receivedTimeText = applyAlpha(color, 128); // 50%
            style.receivedEditedText = applyAlpha(color, 128); // 50%
            style.sentTimeText = applyAlpha(color, 128);
            style.sentEditedText = applyAlpha(color, 128);
            return this;
        }

        /**
         * Clears the top byte of the color and shifts alpha into it. For example, 0xFF336699 with
         * alpha 128 becomes 0x80336699. Alpha is expected in 0..255, because higher bits shift out
         * of the int.
         */
        private int applyAlpha(int color, int alpha) {
            return (color & 0x00FFFFFF) | (alpha << 24);
        }

        /**
         * Writes only barBackground, which setMainTextColor also writes, so the later of the two
         * calls decides it.
         */
        public Builder setSecondaryBackgroundColor(int color) {
            style.barBackground = color;
            return this;
        }

        /**
         * promptNetLost follows the error color. promptNetLosing is never set by any setter, so it
         * stays 0.
         */
        public Builder setErrorColor(int color) {
            style.colorError = color;
            style.promptNetLost = color;
            return this;
        }

        /**
         * Drives hint text, the disabled contact form background, the syncing prompt, the rating
         * tint and canceled buttons.
         */
        public Builder setInactiveColor(int color) {
            style.textHint = color;
            style.etContactFormBackgroundDisable = color;
            style.promptSyncing = color;
            style.ratingBackgroundTint = color;
            style.buttonsCanceled = color;
            return this;
        }

        /**
         * primaryColor and appBarColor share the value used for dark text and received message
         * text.
         */
        public Builder setActiveColor(int color) {
            style.primaryColor = color;
            style.appBarColor = color;
            style.textDark = color;
            style.receivedText = color;
            return this;
        }

        /**
         * Overrides the link colors of all three message kinds at once.
         */
        public Builder setLinkColor(int color) {
            style.sentLinkText = color;
            style.receivedLinkText = color;
            style.systemLinkText = color;
            return this;
        }

        /**
         * Message text and bot button text get the same size.
         */
        public Builder setTextSize(float size) {
            style.messageTextSize = size;
            style.botButtonTextSize = size;
            return this;
        }

        /**
         * One radius goes to general, message, system and survey button corners. strokeWidth and
         * padding are left untouched.
         */
        public Builder setCornerRadius(float radius) {
            style.cornerRadius = radius;
            style.messageCornerRadius = radius;
            style.systemCornerRadius = radius;
            style.surveyButtonCornerRadius = radius;
            return this;
        }

        /**
         * Fields no setter reached remain 0 or null.
         */
        public ChatViewStyle build() {
            return style;
        }
    }
}
