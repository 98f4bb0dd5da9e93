/*
 * Text view with a single switch between bold and normal weight; otherwise it behaves as a plain
 * TextView.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Sender or subject text of a mail row: bold while the message is unread, normal once read.
 */
public class MailItemTextView extends TextView {

    public MailItemTextView(Context context) {
        super(context);
    }

    public MailItemTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MailItemTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setUnread(boolean unread) {
        // The style is applied to the current typeface, so its family is kept, and repeated calls
        // with one value give the same look.
        setTypeface(Typeface.create(getTypeface(), unread ? Typeface.BOLD : Typeface.NORMAL));
    }
}
