/*
 * A lighter recipient field that uses a plain text bubble with no avatar, invalid marking or
 * suggestion exclusion. The bubble's text shows the name and its tag keeps the email, which the
 * parent's getRecipients and containsRecipient read back.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.my.mail.R;

public class CommonCompoundLetterView extends CompoundLetterView {

    @SuppressLint("NewApi")
    public CommonCompoundLetterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CommonCompoundLetterView(Context context) {
        super(context);
    }

    public CommonCompoundLetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View createBubble() {
        // The null parent means the layout's root layout params are not applied until the parent
        // adds the bubble.
        return getInflater().inflate(R.layout.simple_bubble_item, null);
    }

    @Override
    protected void bindRecipient(StringPair itemPair, View bubble) {
        // The tag, not the text, holds the email, matching how the parent class reads recipients
        // back.
        TextView textView = (TextView) bubble.findViewById(R.id.text);
        textView.setText(itemPair.name);
        textView.setTag(itemPair.email);
    }

    /**
     * Shared by each bubble passed to removeSelectedBubble, so tapping that bubble moves focus to
     * the input field.
     */
    View.OnClickListener focusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getAutoCompleteTextView().requestFocus();
        }
    };

    @Override
    protected void removeSelectedBubble(View validatedBubble) {
        // The listener is attached after the parent finishes its removal logic for this bubble.
        super.removeSelectedBubble(validatedBubble);
        validatedBubble.setOnClickListener(focusClickListener);
    }
}
