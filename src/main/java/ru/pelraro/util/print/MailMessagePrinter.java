/*
 * Prints one mail message through the Android print framework. printMessage fills an HTML template
 * with the message's date, sender, recipients, subject, body and attachment names, then loads it
 * into an offscreen WebView. When the page finishes loading, the WebView's print adapter is handed
 * to PrintManager. Callers should check supportsPrint first, because the printing path needs
 * KitKat APIs.
 */
package ru.pelraro.util.print;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.my.mail.R;

import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.util.DateFormatHelper;

public class MailMessagePrinter {
    /**
     * Declared as Context although the constructor takes an Activity; it serves string lookups and
     * the print service.
     */
    private final Context activity;
    private final MailMessageContent message;
    /**
     * Keeps the WebView referenced while the page loads and the print job is started.
     */
    private WebView webView;

    public MailMessagePrinter(Activity activity, MailMessageContent message) {
        this.activity = activity;
        this.message = message;
    }

    /**
     * Creates the WebView from the application context. Printing happens only in onPageFinished,
     * after the page has loaded.
     */
    public void printMessage() {
        webView = new WebView(activity.getApplicationContext());
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load any navigated URL itself.
                return false;

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                printWebView(view);
            }
        });
        String html = buildHtml();
        // The asset base URL lets the relative print_logo.png in the template load from the app's
        // assets.
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
    }

    private String buildHtml() {
        // The ##Name## tokens are placeholders replaced below. The IF, ELSE and /IF markers are
        // plain HTML comments, so the browser shows none of their text and the empty-subject
        // fallback is supplied from Java instead.
        String html = "<!DOCTYPE html>\n"
                + "<html>\n"
                + "<head>\n"
                + "  <meta charset=\"utf-8\" />\n"
                + "\t<title>##SingleProductName## <!--{ Письмо от }--> ##From##</title>\n"
                + "  <style type=\"text/css\">\n"
                + "    html, body{\n"
                + "      font: 12px Arial, sans-serif;\n"
                + "      background: #ffffff;\n"
                + "      color: #000000;\n"
                + "      margin: 0px;\n"
                + "      padding: 0px;\n"
                + "    }\n"
                + "    a{\n"
                + "       color: #2C5D92;\n"
                + "    }\n"
                + "    a:visited{\n"
                + "      color: #2C5D92;\n"
                + "    }\n"
                + "    a:active{\n"
                + "      color: #2C5D92;\n"
                + "    }\n"
                + "    pre {\n"
                + "      font-family: Tahoma, Verdana, sans-serif; \n"
                + "      font-size: 10pt;\n"
                + "    }\n"
                + "    td{\n"
                + "      font-size: 12px; \n"
                + "      font-family: Arial, sans-serif;\n"
                + "    }\n"
                + "    .print-body{\n"
                + "      margin: 55px 60px 65px;\n"
                + "    }\n"
                + "    .print-header{\n"
                + "      color: #a1a1a1;\n"
                + "      margin-bottom: 28px; \n"
                + "      border-bottom: 2px solid #a1a1a1;\n"
                + "      padding-bottom: 24px;\n"
                + "    }\n"
                + "    .print-header__titles{\n"
                + "      text-align: right;   \n"
                + "      text-align: left;\n "
                + "     font-size: 19px;\n"
                + "    }\n"
                + "    .print-header__row{\n"
                + "      font-size: 19px;\n"
                + "      margin-top: 8px;\n"
                + "    }\n"
                + "    .print-header__row_first{\n"
                + "      margin-top: 15px;\n"
                + "    }\n"
                + "    .print-header__logo{\n"
                + "      float: right;\n"
                + "      width: 190px;\n"
                + "      margin-top: 3px;\n"
                + "    }\n"
                + "    .subject{\n"
                + "      color:#333333; \n"
                + "      font-size: 32px;\n"
                + "      margin-top: 4px;\n"
                + "    } \n"
                + "  </style>\n"
                + "  <style type=\"text/css\" media=\"print\">\n"
                + "    html, body{\n"
                + "      font: 12px Arial, sans-serif;\n"
                + "    }\n"
                + "    .print-body{\n"
                + "      margin: 0;\n"
                + "    }\n"
                + "    .subject{\n"
                + "      font-size: 15pt;\n"
                + "    }\n"
                + "    .print-header__row{\n"
                + "      font-size: 9pt;\n"
                + "    }\n"
                + "    .print-header__titles{\n"
                + "      font-size: 9pt;\n"
                + "    }\n"
                + "    .print-header{\n"
                + "      margin-bottom: 22.5px;\n"
                + "      padding-bottom: 22.5px;\n"
                + "    }\n"
                + "    .print-header__logo_mycom{\n"
                + "      width: 87pt;\n"
                + "    }\n"
                + "    .print-header__logo_mail{\n"
                + "      width: 100.5pt;\n"
                + "    }\n"
                + "  </style>\n"
                + "\n"
                + "</head>\n"
                + "\n"
                + "<div class=\"print-body\">\n"
                + "  <div class=\"print-header\">\n"
                + "    <img src=\"print_logo.png\" class=\"print-header__logo\"/>\n"
                + "    <div class=\"print-header__titles\">\n"
                + "      <div>##Date##</div>\n"
                + "      <div class=\"subject\"><!-- IF Subject -->##Subject##"
                + "<!-- ELSE --><!--{ &lt;Без темы&gt; }--><!-- /IF --></div>\n"
                + "    </div>\n"
                + "    <!-- IF FromFull -->\n"
                + "      <div class=\"print-header__row print-header__row_first\"><!--{ От: }--> ##FromFull##</div>  \n"
                + "    <!-- /IF FromFull -->\n"
                + "    <!-- IF To -->\n"
                + "      <div class=\"print-header__row\"><!--{ Кому: }--> ##To##</div> \n"
                + "  </div>\n"
                + "\n"
                + "  <table border=\"0\" cellspacing=\"0\" cellpadding=\"2\" width=\"100%\">\n"
                + "    <tr>\n"
                + "      <td>\n"
                + "        <style type=\"text/css\">##style_for_message##</style>\n"
                + "        <div id=\"viewmessagebody\">\n"
                + "          <div id=\"viewmessagebody_BODY\">"
                + "##let_body##"
                + "</div>\n"
                + "        </div>\n"
                + "      </td>\n"
                + "    </tr>\n"
                + "  </table>\n"
                + "  ##ATTACH_INFO##\n"
                + "</div>\n"
                + "</body>\n"
                + "</html>";

        // String.replace substitutes every occurrence of a token. Sender, subject and recipient
        // text are HTML-encoded, while the body is inserted as raw HTML. Because the body goes in
        // last of these, placeholder-like text inside it is not touched by the earlier replaces.
        html = html
                .replace("##Date##",
                        DateFormatHelper.getInstance().formatFullDate(message.getFullDate(), activity)
                )
                .replace("##From##", TextUtils.htmlEncode(message.getFrom()))
                .replace("##SingleProductName##", (activity.getString(R.string.app_name) + " " + activity
                        .getString(R.string.mailbox_fwd_mail_message_utils_mail_from)))
                .replace("##Subject##",
                        TextUtils.isEmpty(message.getSubject())
                                ? activity.getString(R.string.mailbox_mailmessage_empty_subject)
                                : TextUtils.htmlEncode(message.getSubject()))
                .replace("##FromFull##",
                        activity.getString(R.string.mailbox_from) + " " + TextUtils.htmlEncode(message.getFromFull()))
                .replace("##To##", activity.getString(R.string.mailbox_to) + " " + TextUtils.htmlEncode(message.getTo()))
                .replace(
                        "##let_body##",
                        message.getBodyHTML()
                );


        // With no attachments the token is replaced by an empty string, so it never appears in the
        // printed page.
        if (message.getAttachCount() > 0) {
            html = html.replace("##ATTACH_INFO##", buildAttachmentList());
        } else {
            html = html.replace("##ATTACH_INFO##", "");
        }

        return html;
    }

    /**
     * Builds a styled bulleted list with one li per attachment, each full name HTML-encoded. For
     * example, two attachments give two list items inside the ul, placed after a horizontal rule.
     */
    private String buildAttachmentList() {
        StringBuilder sb = new StringBuilder();
        for (Attach attach : message.getAttachList()) {
            sb.append("<li>" + TextUtils.htmlEncode(attach.getFullName()) + "</li>\n");
        }

        String attachList =
                "    <style>\n"
                        + "      li{margin:5px 0;}\n"
                        + "    </style>\n"
                        + "    <hr size=\"3\" noshade=\"\" color=\"#333333\" />\n"
                        + "    \n"
                        + "    <ul>\n"
                        + "      ##ATTACHES##"
                        + "    </ul>\n"
                        + "  <!-- /IF -->\n";
        attachList = attachList.replace("##ATTACHES##", sb.toString());

        return attachList;
    }

    /**
     * PrintManager and WebView.createPrintDocumentAdapter first appear in API 19 (KitKat), which
     * is what this checks.
     */
    public static boolean supportsPrint() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void printWebView(WebView webView) {
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
        // The job name is the app name, " - " and the raw subject, so an empty subject leaves a
        // name ending in "- ".
        String jobName = activity.getString(R.string.app_name) + " - " + message.getSubject();
        // Default print attributes leave paper size and other settings to the system print dialog.
        printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().build());
    }
}
