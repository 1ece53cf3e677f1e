/*
 * Turns an HTML string resource into tappable consent text in a TextView. setupClickableLinks
 * resolves a link color from a theme attribute and delegates to setupClickableLinksWithColor. That
 * method parses the HTML and swaps every URLSpan for a ClickableSpan that paints the color and
 * routes taps through handleLinkClick. The hrefs personal_data and privacy_policy act as
 * placeholders mapped to the two caller-supplied URLs, and any other href opens as written.
 * openWebPage fires an ACTION_VIEW intent and shows a toast if starting it throws.
 */
package ru.mellelor.chatview.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import ru.mellelor.chatview.R;

public class ConsentHelper {

    public static void setupClickableLinks(
        TextView textView,
        int htmlResId,
        @AttrRes int attrColorRes,
        String processingPersonalDataUrl,
        String privacyPolicyUrl
    ) {
        Context context = textView.getContext();

        int linkColor = resolveAttributeColor(context, attrColorRes);
        
        // 0 marks an unresolved attribute, so an attribute that resolves to fully transparent
        // black also falls back to holo blue.
        if (linkColor == 0) {
            linkColor = ContextCompat.getColor(context, android.R.color.holo_blue_dark);
        }

        setupClickableLinksWithColor(textView, htmlResId, linkColor, processingPersonalDataUrl, privacyPolicyUrl);
    }

    public static void setupClickableLinksWithColor(
        TextView textView,
        int htmlResId,
        @ColorInt int linkColor,
        String processingPersonalDataUrl,
        String privacyPolicyUrl
    ) {
        Context context = textView.getContext();
        String htmlText = context.getString(htmlResId);
        
        Spanned spanned;
        // The flags overload exists only from API 24. Older devices use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(htmlText);
        }

        // The parsed Spanned is copied into a SpannableString so its spans can be removed and
        // replaced.
        SpannableString spannableString = new SpannableString(spanned);

        URLSpan[] urlSpans = spannableString.getSpans(
            0,
            spannableString.length(),
            URLSpan.class
        );

        // Start, end and flags are read before removeSpan, because they cannot be queried once the
        // span is gone. Reusing the flags keeps the original span behavior.
        for (URLSpan urlSpan : urlSpans) {
            int start = spannableString.getSpanStart(urlSpan);
            int end = spannableString.getSpanEnd(urlSpan);
            int flags = spannableString.getSpanFlags(urlSpan);
            String url = urlSpan.getURL();

            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    // The placeholder URLs are captured when the span is built, so each tap uses
                    // the values passed to this call.
                    handleLinkClick(
                        textView.getContext(),
                        url,
                        processingPersonalDataUrl,
                        privacyPolicyUrl
                    );
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(linkColor);
                    ds.setUnderlineText(true);
                }
            };

            spannableString.removeSpan(urlSpan);
            spannableString.setSpan(clickableSpan, start, end, flags);
        }

        textView.setText(spannableString);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight stops LinkMovementMethod from painting a selection background
        // over a tapped link.
        textView.setHighlightColor(android.graphics.Color.TRANSPARENT);
    }

    /**
     * If the attribute points to a color resource, resourceId is nonzero and the color is loaded
     * through ContextCompat. An inline color literal leaves resourceId at 0 and the value in data.
     * An attribute that does not resolve leaves both at 0, so the result is 0.
     */
    static int resolveAttributeColor(Context context, @AttrRes int attributeResourceId) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attributeResourceId, typedValue, true);
        
        if (typedValue.resourceId != 0) {
            return ContextCompat.getColor(context, typedValue.resourceId);
        }
        
        return typedValue.data;
    }

    private static void handleLinkClick(
        Context context,
        String url,
        String processingPersonalDataUrl,
        String privacyPolicyUrl
    ) {
        // The equals calls are written on the literals, so a null href falls through to
        // openWebPage, which ignores it.
        if ("personal_data".equals(url)) {
            openWebPage(context, processingPersonalDataUrl);
        } else if ("privacy_policy".equals(url)) {
            openWebPage(context, privacyPolicyUrl);
        } else {
            openWebPage(context, url);
        }
    }

    private static void openWebPage(Context context, String urlString) {
        // An empty or null target, such as an unset placeholder URL, makes the tap do nothing.
        if (urlString == null || urlString.isEmpty()) {
            return;
        }

        try {
            Uri uri = Uri.parse(urlString);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            // Starting an activity from a non-Activity context without NEW_TASK throws, so the
            // flag is added in that case only.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(intent);
        } catch (Exception e) {
            // Covers failures such as no installed app handling the URI. The user sees the
            // failed_open_link toast instead of a crash.
            e.printStackTrace();
            Toast.makeText(
                context,
                context.getString(R.string.failed_open_link),
                Toast.LENGTH_SHORT
            ).show();
        }
    }
}
