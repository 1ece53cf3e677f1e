/*
 * Modal consent dialog that asks the user to accept the personal data and privacy policy terms,
 * with both link URLs taken from the arguments that newInstance stores. The style and the listener
 * are plain fields set through their setters, and the style is read twice: when the dialog is
 * built and again when it is shown. Agree calls onAgreementAccepted(true), while Disagree and any
 * cancel call onAgreementCancelled. If no listener has been set, nothing is reported.
 */
package ru.mellelor.chatview.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.mellelor.chatview.R;
import ru.mellelor.chatview.utils.ChatViewStyle;
import ru.mellelor.chatview.utils.ConsentHelper;
import ru.mellelor.chatview.utils.Constants;
import ru.mellelor.chatview.utils.ViewUtils;

public class AgreementFragment extends DialogFragment {

    private OnAgreementListener listener;
    private ChatViewStyle style;

    public void setChatStyle (ChatViewStyle style) {
        this.style = style;
    }

    public static AgreementFragment newInstance(String personalDataUrl, String privacyPolicyUrl) {
        AgreementFragment fragment = new AgreementFragment();
        Bundle args = new Bundle();
        args.putString(Constants.ARG_PERSONAL_DATA_URL, personalDataUrl);
        args.putString(Constants.ARG_PRIVACY_POLICY_URL, privacyPolicyUrl);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnAgreementListener(OnAgreementListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Wrapping the context in the library's default style lets the chv_ attributes resolve
        // even when the host theme does not define them.
        Context context = new ContextThemeWrapper(requireContext(), R.style.ChatViewDefaultStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        // No parent is passed because the builder attaches this view to the dialog.
        View view = inflater.inflate(R.layout.dialog_agreement, null);

        setupTextLinks(view);

        AlertDialog dialog = getAlertDialog(context, view);
        // Both the outside touch and the fragment-level cancel are turned off, so the user is
        // expected to pick one of the two buttons.
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);

        return dialog;
    }

    private void setupTextLinks(View view) {
        TextView textViewConsent = view.findViewById(R.id.textViewConsent);

        // When the arguments are missing, both URLs are null and are passed to ConsentHelper
        // unchanged.
        String personalDataUrl = getArguments() != null
                ? getArguments().getString(Constants.ARG_PERSONAL_DATA_URL)
                : null;
        String privacyPolicyUrl = getArguments() != null
                ? getArguments().getString(Constants.ARG_PRIVACY_POLICY_URL)
                : null;

        // Используем акцентный цвет из стиля, или fallback на chv_accent_color
        int accentColor;
        // A color of 0 counts as unset, so a style without an accent color falls back to the theme
        // attribute.
        if (style != null && style.accentColor != 0) {
            accentColor = style.accentColor;
        } else {
            accentColor = ViewUtils.resolveAttr(R.attr.chv_accent_color, textViewConsent.getContext());
        }

        ConsentHelper.setupClickableLinksWithColor(
                textViewConsent,
                R.string.user_data_consent,
                accentColor,
                personalDataUrl,
                privacyPolicyUrl
        );
    }

    @NonNull
    private AlertDialog getAlertDialog(Context context, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view)
                .setPositiveButton(R.string.agree, (dialogInterface, which) -> {
                    if (listener != null) {
                        listener.onAgreementAccepted(true);
                    }
                })
                .setNegativeButton(R.string.disagree, (dialogInterface, which) -> {
                    if (listener != null) {
                        listener.onAgreementCancelled();
                    }
                });

        AlertDialog dialog = builder.create();

        // The buttons can only be fetched once the dialog is shown, so their styling waits for
        // this listener, and without a style the default look stays.
        dialog.setOnShowListener(d -> {
            if (style == null) return;

            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

            if (style.buttonsBackground != 0) {
                // A positive corner radius from the style wins; otherwise ViewUtils.dipToPixels
                // supplies the size for 8 dp.
                float radius = style.cornerRadius > 0 ? style.cornerRadius : ViewUtils.dipToPixels(context, 8);

                GradientDrawable gd = new GradientDrawable();
                gd.setColor(style.buttonsBackground);
                gd.setCornerRadius(radius);

                // The tint is cleared so it does not recolor the custom drawable.
                positive.setBackgroundTintList(null);
                positive.setBackground(gd);
                positive.setTextColor(Color.WHITE);
            }
            if (style.accentColor != 0) {
                negative.setTextColor(style.accentColor);
            }
        });

        return dialog;
    }

    /**
     * Reports the same outcome as the Disagree button for any cancel that still reaches the
     * fragment.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onAgreementCancelled();
        }
    }

}
