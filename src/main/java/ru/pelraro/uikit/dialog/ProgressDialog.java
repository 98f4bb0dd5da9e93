/*
 * Keeps every setting in fields and builds its own Dialog, with a layout made in code, only when
 * create, getDialog, getMessageView or show first needs it. Each setter stores its value and calls
 * update, which copies the whole state into the views once they exist and does nothing before
 * that. Settings made early are therefore applied when the dialog is built. The three buttons are
 * always built, in negative, neutral, positive order, and stay hidden while they have no text; a
 * click calls the button's listener and then dismisses the dialog.
 */
package ru.pelraro.uikit.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The kit's progress dialog: a spinner (style 0) or a horizontal bar with a progress number
 * (style 1) beside a message, with optional buttons. Unlike the platform one it may be changed
 * while shown (message, mode, buttons), and subclasses choose how the progress number reads
 * through {@link #formatProgress(String, int, int)}.
 */
public class ProgressDialog {

    /**
     * Values for setProgressStyle; update shows any value other than STYLE_HORIZONTAL as the
     * spinner.
     */
    public static final int STYLE_SPINNER = 0;
    public static final int STYLE_HORIZONTAL = 1;

    /**
     * Filled by formatProgress with progress and then max; for a progress of 42 out of 100 it
     * reads 42/100.
     */
    private static final String PROGRESS_NUMBER_FORMAT = "%1d/%2d";
    /**
     * Left-to-right order of the buttons in the bar. update and the click handler find each
     * button's kind from its tag, not from its place.
     */
    private static final int[] BUTTON_ORDER = {
            DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE};

    private final Context context;
    private int style;
    private CharSequence title;
    private CharSequence message;
    /**
     * The defaults describe a bar running from 0 to 100.
     */
    private int max = 100;
    private int progress;
    private boolean indeterminate;
    /**
     * Cancelable by default; touching outside cancels only when set.
     */
    private boolean cancelable = true;
    private boolean canceledOnTouchOutside;
    private DialogInterface.OnCancelListener onCancelListener;
    /**
     * Keyed by the platform button constants; a missing key means no text, and so a hidden button.
     */
    private final SparseArray<CharSequence> buttonTexts = new SparseArray<CharSequence>();
    private final SparseArray<DialogInterface.OnClickListener> buttonListeners =
            new SparseArray<DialogInterface.OnClickListener>();

    /**
     * Null until create runs; update and the cancel setters use it to tell whether the views exist
     * yet.
     */
    private Dialog dialog;
    private TextView titleView;
    private TextView messageView;
    private ProgressBar spinner;
    private ProgressBar bar;
    private TextView numberView;
    private LinearLayout buttonBar;
    /**
     * Set when the layout is built and reused by update for the message's left gap.
     */
    private int padding;

    public ProgressDialog(Context context) {
        this(context, STYLE_SPINNER);
    }

    public ProgressDialog(Context context, int style) {
        this.context = context;
        this.style = style;
    }

    /**
     * Starts indeterminate, so it shows a spinner with no number until the caller sets a style and
     * a progress.
     */
    public static ProgressDialog create(Context context, String title, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        return dialog;
    }

    public static ProgressDialog show(Context context, String title, String message) {
        ProgressDialog dialog = create(context, title, message);
        dialog.show();
        return dialog;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        update();
    }

    public void setMessage(CharSequence message) {
        this.message = message;
        update();
    }

    /**
     * setMessageText, setProgressText and the other alternative setters below only forward to the
     * plain setters, so both names behave alike.
     */
    public void setMessageText(String message) {
        setMessage(message);
    }

    public void setProgressText(String message) {
        setMessage(message);
    }

    public void setProgressStyle(int style) {
        this.style = style;
        update();
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        update();
    }

    public void setIndeterminateMode(boolean indeterminate) {
        setIndeterminate(indeterminate);
    }

    public void setMax(int max) {
        this.max = max;
        update();
    }

    public void setMaxProgress(int max) {
        setMax(max);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        update();
    }

    public void setCurrentProgress(int progress) {
        setProgress(progress);
    }

    /**
     * Stored and, when the dialog already exists, applied to it at once; otherwise create copies
     * the stored value in later.
     */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (dialog != null) {
            dialog.setCancelable(cancelable);
        }
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        this.canceledOnTouchOutside = cancel;
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(cancel);
        }
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.onCancelListener = listener;
        if (dialog != null) {
            dialog.setOnCancelListener(listener);
        }
    }

    /**
     * The single button of the platform progress dialog, which is its positive one.
     */
    public void setButton(String text, DialogInterface.OnClickListener listener) {
        setDialogButton(DialogInterface.BUTTON_POSITIVE, text, listener);
    }

    /**
     * A click calls the listener (if any) and closes the dialog.
     */
    public void setDialogButton(int whichButton, String text, DialogInterface.OnClickListener listener) {
        // Setting the same button again replaces its text and listener; a null text hides the
        // button but keeps its place.
        buttonTexts.put(whichButton, text);
        buttonListeners.put(whichButton, listener);
        update();
    }

    /**
     * Builds the dialog on first call and returns the same one after.
     */
    public Dialog create() {
        // Built once; later calls return the same dialog, so its settings stay on it across show
        // and dismiss.
        if (dialog == null) {
            dialog = new Dialog(context);
            // The feature is requested before setContentView, as the platform requires; titleView
            // draws the title instead.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(createContentView());
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            dialog.setOnCancelListener(onCancelListener);
            // Fills the new views with whatever was set before creation.
            update();
        }
        return dialog;
    }

    public Dialog getDialog() {
        return create();
    }

    public TextView getMessageView() {
        // The dialog is created first if needed, so the view returned is never null.
        create();
        return messageView;
    }

    public void show() {
        create().show();
    }

    public boolean isShowing() {
        // False before create, and it does not build the dialog.
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        // Before create there is nothing to close.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * The text under the horizontal bar; by default "progress/max".
     */
    protected String formatProgress(String format, int progress, int max) {
        // Subclasses may ignore format and return their own text, such as a percentage.
        return String.format(format, progress, max);
    }

    private View createContentView() {
        // Converts 16 density-independent pixels to pixels: a density of 1.5 gives 24 and a
        // density of 2.0 gives 32.
        padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding / 2);

        titleView = new TextView(context);
        titleView.setTextAppearance(context, android.R.style.TextAppearance_Large);
        titleView.setPadding(0, 0, 0, padding / 2);
        root.addView(titleView);

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.HORIZONTAL);
        body.setGravity(Gravity.CENTER_VERTICAL);
        spinner = new ProgressBar(context);
        // The spinner only spins; its progress is never set.
        spinner.setIndeterminate(true);
        body.addView(spinner);
        messageView = new TextView(context);
        messageView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        messageView.setPadding(padding, 0, 0, 0);
        body.addView(messageView);
        root.addView(body);

        // The horizontal bar is always built and only shown or hidden by update, which is how the
        // style can change while the dialog is showing.
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        numberView = new TextView(context);
        numberView.setGravity(Gravity.END);
        root.addView(numberView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        buttonBar = new LinearLayout(context);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        buttonBar.setGravity(Gravity.END);
        for (final int which : BUTTON_ORDER) {
            Button button = new Button(context, null, android.R.attr.buttonBarButtonStyle);
            // The tag keeps the button's kind for update, which reads it back as an Integer.
            button.setTag(which);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is looked up at click time, so one set after the dialog was
                    // built is still called.
                    DialogInterface.OnClickListener listener = buttonListeners.get(which);
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                    // The dialog closes after every button click, whatever the listener did.
                    dialog.dismiss();
                }
            });
            buttonBar.addView(button);
        }
        root.addView(buttonBar);
        return root;
    }

    /**
     * Puts the current state into the views, once they exist.
     */
    private void update() {
        // Before create the views are null; the state stays in the fields until create calls
        // update.
        if (dialog == null) {
            return;
        }
        titleView.setText(title);
        // An empty or null title removes its row instead of leaving a gap.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        messageView.setText(message);

        boolean horizontal = style == STYLE_HORIZONTAL;
        spinner.setVisibility(horizontal ? View.GONE : View.VISIBLE);
        // Without the spinner beside it, the message needs no left gap.
        messageView.setPadding(horizontal ? 0 : padding, 0, 0, 0);
        bar.setVisibility(horizontal ? View.VISIBLE : View.GONE);
        // The bar takes these values even in spinner mode, so switching to horizontal shows them
        // at once.
        bar.setIndeterminate(indeterminate);
        bar.setMax(max);
        bar.setProgress(progress);
        // The number shows only for a determinate horizontal bar; an indeterminate bar has no
        // progress to print.
        boolean showNumber = horizontal && !indeterminate;
        numberView.setVisibility(showNumber ? View.VISIBLE : View.GONE);
        if (showNumber) {
            numberView.setText(formatProgress(PROGRESS_NUMBER_FORMAT, progress, max));
        }

        boolean anyButton = false;
        for (int i = 0; i < buttonBar.getChildCount(); i++) {
            Button button = (Button) buttonBar.getChildAt(i);
            CharSequence text = buttonTexts.get((Integer) button.getTag());
            button.setText(text);
            button.setVisibility(text == null ? View.GONE : View.VISIBLE);
            anyButton |= text != null;
        }
        // The bar hides when all three buttons lack text, so a dialog without buttons has no empty
        // row.
        buttonBar.setVisibility(anyButton ? View.VISIBLE : View.GONE);
    }
}
