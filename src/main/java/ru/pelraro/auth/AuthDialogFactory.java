/*
 * Builds an error-style dialog whose message names the login and draws the login in a highlight
 * colour. It also adds a positive button that opens a web link. createAuthDialog inflates the
 * content view, which formats and colours the message. It then attaches a click listener that
 * keeps the context and login and builds the link only when the button is pressed.
 */
package ru.pelraro.auth;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;

import ru.pelraro.resources.AppResources;
import ru.pelraro.uikit.dialog.ErrorDialog;
import ru.pelraro.uikit.view.FontTextView;

public class AuthDialogFactory {

    public static ErrorDialog createAuthDialog(Context context, String login) {
        return new ErrorDialog.AlertDialogBuilder(context)
                .setTitle(0)
                .setView(createDialogView(context, login))
                .setPositiveButton(context.getString(AppResources.string.auth_dialog_button), new OpenLinkClickListener(context, login))
                .create();
    }

    private static View createDialogView(Context context, String login) {
        View view = LayoutInflater.from(context).inflate(AppResources.layout.auth_dialog, null);
        FontTextView msgTextView = (FontTextView) view.findViewById(AppResources.id.auth_dialog_text);
        msgTextView.setFitHeightToLines(true);
        msgTextView.setText(createHighlightedMessage(context, login));
        return view;
    }

    private static Spannable createHighlightedMessage(Context context, String login) {
        String text = context.getString(AppResources.string.auth_dialog_message, login);
        Spannable spannable = new SpannableString(text);
        // The span covers the first place the login appears in the formatted text, so if the login
        // also occurs earlier in the template, that earlier copy is coloured. The formatted
        // message must contain the login: otherwise indexOf gives -1 and setSpan rejects the
        // negative start.
        int elementStart = text.indexOf(login);
        spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(AppResources.color.auth_dialog_highlight)), elementStart, elementStart + login.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    private static class OpenLinkClickListener implements DialogInterface.OnClickListener {
        private final Context context;
        private final String email;

        private OpenLinkClickListener(Context context, String email) {
            this.context = context;
            this.email = email;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The link template is filled with the login and the string form of the current
            // locale, such as en_US. If the resulting URL is empty, nothing is opened.
            String url = context.getString(AppResources.string.auth_dialog_link, new Object[]{email, String.valueOf(context.getResources().getConfiguration().locale)});
            if (!TextUtils.isEmpty(url)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            }
        }
    }
}
