/*
 * Sets up the compose screen for replying to a loaded message. The subject gets a numbered reply
 * prefix. The body is the signature, a "date, sender:" header and the original plain body. On
 * send, the original body inside the produced HTML is wrapped in a blockquote citing the message
 * id. Recipients depend on the "reply_all" intent extra and on whether the message allows
 * reply-all. Sending goes through ReplySendMailFactory with the header's message id.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.widget.TextView;

import com.my.mail.R;

import java.text.NumberFormat;
import java.text.ParsePosition;

import ru.pelraro.mailbox.cmd.sendmessage.ReplySendMailFactory;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParametersFactory;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.DateFormatHelper;

public class ReplyFragment extends BaseNewMailFragment {

    public static ReplyFragment newInstance(NewMailParameters params) {
        ReplyFragment fragment = new ReplyFragment();
        fragment.setArguments(createArguments(params));
        return fragment;
    }

    @Override
    protected void requestInitialFocus() {
        bodyField.requestFocus();
        // Puts the cursor at the very start of the body, ahead of the signature and the quoted
        // original.
        bodyField.setSelection(0);
    }

    @Override
    protected void setSubjectText(String text) {
        super.setSubjectText(formatSubject(text));
    }

    public static String buildReplySubject(Context context, String oldSubject) {
        // A null or empty subject is replaced by the localized empty-subject text before the
        // prefix is applied.
        return !TextUtils.isEmpty(oldSubject) ? addReplyPrefix(oldSubject) :
                addReplyPrefix(context.getString(R.string.mailbox_mailmessage_empty_subject));
    }

    @Override
    protected String formatSubject(String text) {
        return buildReplySubject(getActivity(), text);
    }

    private static String addReplyPrefix(String text) {
        // Traces: "Hi" has count 0 and gives "Re: Hi". "Re: Hi" has count 1 and gives "Re[2]: Hi".
        // "Re: Re: Hi" has count 2 and gives "Re[3]: Hi". "Re[3]: Hi" parses to 3 and gives
        // "Re[4]: Hi".
        int reCount = parseReplyCount(text);
        String delim = hasReplyCount(reCount) ? String.format("Re[%d]:", reCount + 1) : "Re:";
        text = hasReplyCount(reCount) ? stripReplyPrefix(text) : text;
        return new StringBuilder(delim).append(" ").append(text).toString();
    }

    private static boolean hasReplyCount(int reCount) {
        return reCount > 0;
    }

    @Override
    protected void setBodyText(String body) {
        bodyField.setText(formatBody(body), TextView.BufferType.SPANNABLE);
    }

    @Override
    protected String formatBody(String str) {
        return buildReplyText(getActivity(), message, getLogin());
    }

    @Override
    protected String getBodyHtml() {
        // Takes the HTML the base class produces and wraps the quoted original inside it.
        String orgBodyHtml = super.getBodyHtml();
        return quoteOriginalBody(orgBodyHtml, message);
    }

    private String quoteOriginalBody(String html, MailMessageContent message) {
        String orgText = message.getBodyPlain();
        // Converts the original plain text to HTML the same way, so it can be found as a substring
        // of the composed HTML.
        String orgHtml = Html.toHtml(new SpannableString(orgText));
        if (html.contains(orgHtml)) {
            StringBuilder sb = new StringBuilder(html);
            // Uses the last occurrence, so text the user typed that matches the original earlier
            // in the body stays unquoted. When no match is found, the HTML is returned unchanged.
            int start = html.lastIndexOf(orgHtml);
            sb.replace(start, start + orgHtml.length(),
                    String.format("<blockquote cite=\"%s\">%s</blockquote>", message.getId(), orgHtml));
            html = sb.toString();
        }
        return html;
    }

    public static String buildReplyText(Context context, MailMessageContent orgMessageContent, String login) {
        // Shares its layout with the body built by formatBody: signature, three newlines, header,
        // two newlines, original plain body.
        return NewMailFragment.buildSignature(context, login)
                + "\n\n\n" + buildReplyHeader(context, orgMessageContent)
                + "\n\n" + orgMessageContent.getBodyPlain();
    }

    private static String buildReplyHeader(Context context, MailMessageContent orgMessageContent) {
        return new StringBuilder(DateFormatHelper.formatDate(orgMessageContent.getFullDate()))
                .append(" ")
                .append(context.getString(R.string.reply_header_sender_symbol))
                .append(" ")
                .append(orgMessageContent.getFromFull())
                .append(":")
                .toString();
    }

    @Override
    protected String getInitialTo() {
        // Without the extra, or when the message does not allow reply-all, To is the reply-to
        // address and the address-book query is primed with it. Otherwise the precomputed
        // reply-all recipient list is used.
        boolean isReplyAll = getActivity().getIntent().getBooleanExtra("reply_all", false);
        String recipients = "";
        if (!message.canReplyAll() || !isReplyAll) {
            if (addressbookAdapter != null) {
                addressbookAdapter.setQuery(message.getReplyTo());
            }
            recipients = message.getReplyTo();
        } else if (isReplyAll) {
            recipients = message.mReplyAllTo;
        }
        return recipients;
    }

    @Override
    protected String getInitialCc() {
        // Cc is filled only when the "reply_all" extra is true; otherwise it starts as "".
        boolean isReplyAll = getActivity().getIntent().getBooleanExtra("reply_all", false);
        String recipients = "";
        if (isReplyAll) {
            recipients = message.mReplyAllCC;
        }
        return recipients;
    }

    @Override
    protected SendMailParametersFactory createSendCommand(ProgressDetachable command) {
        return new ReplySendMailFactory<>(command, headerInfo.getMessageId());
    }

    @Override
    protected String replaceSuffixValue(String text, String from, String to) {
        return replaceFirstLine(text, from, to);
    }

    private static String stripReplyPrefix(String text) {
        int start;
        // With any "Re:" present, the text after the last one is kept. Otherwise the cut is made
        // after the first "]:". Leading spaces are then skipped, so "Re:  Re: Hi" gives "Hi" and
        // "Re[3]: Hi" gives "Hi".
        if (countOccurrences(text, "Re:") > 0) {
            start = text.lastIndexOf("Re:") + "Re:".length();
        } else {
            start = text.indexOf("]:") + "]:".length();
        }
        while (start < text.length() && text.substring(start).startsWith(" ")) {
            start += 1;
        }
        return text.substring(start);
    }

    private static int parseReplyCount(String text) {
        int reCounter;
        // Reads the number after "Re[" only when both "Re[" and "]:" are present. If no number can
        // be parsed there, the count of "Re:" occurrences is used instead.
        if(text.indexOf("Re[") != -1 && text.indexOf("]:") != -1) {
            int start = text.indexOf("Re[") + "Re[".length();
            ParsePosition position = new ParsePosition(start);
            position.setErrorIndex(text.indexOf("]:"));
            // Parsing starts just after "Re[" and follows the default locale's number format, so
            // "Re[12]: x" yields 12.
            Number parsed = NumberFormat.getInstance().parse(text, position);
            reCounter = parsed == null ? countOccurrences(text, "Re:") : parsed.intValue();
        } else {
            reCounter = countOccurrences(text, "Re:");
        }
        return reCounter;
    }

    /**
     * Counts non-overlapping occurrences of substring in text.
     */
    public static int countOccurrences(String text, String substring) {
        int i = 0;
        int counter = 0;
        while (true) {
            // Each match moves the search past its end, so overlaps are not counted: "aaaa" with
            // "aa" gives 2.
            int start = text.indexOf(substring, i);
            if (start != -1) {
                counter++;
                i = start + substring.length();
            } else {
                return counter;
            }
        }
    }
}
