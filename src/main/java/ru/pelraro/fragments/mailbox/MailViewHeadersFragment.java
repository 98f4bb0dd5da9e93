/*
 * Header view variant that lays out To, Cc and From address rows. When the To value is empty, a
 * placeholder label is shown on the To row. The To row's inline more state follows the
 * hidden-block toggle.
 */
package ru.pelraro.fragments.mailbox;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.my.mail.R;

public class MailViewHeadersFragment extends MailViewFragment
{
    @Override
    protected int getLayoutResId()
    {
        return R.layout.mailview_header_from_to_sent;
    }

    @Override
    protected void bindAddresses(HeaderInfo<?> headerInfo, boolean isToEmpty)
    {
        // When the To value is null or empty, an inflated label goes to the To row as its extra
        // view; otherwise the extra is null.
        View additional = null;
        if(TextUtils.isEmpty(headerInfo.getTo()))
        {
            additional = createToLabel(R.string.to_is_empty);
        }

        addAddressRowWithExtras(getToView(), headerInfo.getTo(), R.string.mailbox_to, getToggleView(), additional);
        addAddressRow(getCcView(), headerInfo.getCc(), R.string.mailbox_cc);
        addAddressRow(getFromView(), headerInfo.getFrom(), R.string.mailbox_from);

        // The Cc divider follows the Cc value and the To-address divider follows the From value.
        // Each is GONE when its value is null or empty.
        getCcDivider().setVisibility(TextUtils.isEmpty(headerInfo.getCc()) ? View.GONE : View.VISIBLE);
        getToAddrDivider().setVisibility(TextUtils.isEmpty(headerInfo.getFrom()) ? View.GONE : View.VISIBLE);
    }

    private View createToLabel(int caption)
    {
        // Inflated without a parent; the caller decides where the label is attached.
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.mailview_header_to_label, null);
        TextView textView = (TextView) root.findViewById(R.id.label);
        textView.setText(caption);
        return root;
    }

    @Override
    protected boolean toggleHiddenBlock(boolean showMore)
    {
        boolean result = super.toggleHiddenBlock(showMore);
        // Only when the superclass reports that the toggle took effect is the To row updated:
        // showing more turns its inline more off, and invalidate redraws it.
        if(result)
        {
            getToView().setMoreInline(!showMore);
            getToView().invalidate();
        }
        return result;
    }
}
