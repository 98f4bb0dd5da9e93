/*
 * A title-less dialog whose content is the custom_progress layout; callers change its message
 * through the TextView returned by getTextView.
 */
package ru.pelraro.registration.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.my.mail.R;

/**
 * A small dialog with a spinner and a line of text.
 */
public class CustomProgress extends Dialog {

    public CustomProgress(Context context) {
        super(context);
        // Must come before setContentView, because Android throws when a window feature is
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_progress);
    }

    public TextView getTextView() {
        return (TextView) findViewById(R.id.progress_text);
    }
}
