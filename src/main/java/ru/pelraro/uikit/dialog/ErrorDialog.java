/*
 * A thin wrapper around a platform AlertDialog. AlertDialogBuilder forwards each setting to an
 * AlertDialog.Builder, turning resource ids into text, and create wraps the built dialog. After
 * that, show, dismiss, the show listener and the buttons all act directly on that one dialog.
 */
package ru.pelraro.uikit.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;

/**
 * The kit's alert dialog: built by {@link AlertDialogBuilder}, it wraps the platform dialog, which
 * {@link #getDialog()} hands to dialog fragments.
 */
public class ErrorDialog {

    /**
     * The one platform dialog this object controls, set once at creation.
     */
    private final AlertDialog dialog;

    /**
     * Private, so instances come only from the builder's create.
     */
    private ErrorDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public Dialog getDialog() {
        return dialog;
    }

    /**
     * The button exists only once the dialog has been shown, as with the platform dialog.
     */
    public Button getButton(int whichButton) {
        return dialog.getButton(whichButton);
    }

    /**
     * The show listener is the first point at which getButton returns the buttons, for example to
     * change their text or listeners.
     */
    public void setOnShowListener(DialogInterface.OnShowListener listener) {
        dialog.setOnShowListener(listener);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Chained setters like the platform builder. A resource id of 0 means "none": no title, no
     * message, no button, so callers can pass an unset argument as it is.
     */
    public static class AlertDialogBuilder {

        /**
         * Every setter writes straight into this builder and nothing is kept here, so a later call
         * overwrites an earlier one, as on the platform.
         */
        private final AlertDialog.Builder builder;

        public AlertDialogBuilder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /**
         * The themed context the dialog's views are to be inflated with.
         */
        public Context getContext() {
            return builder.getContext();
        }

        public AlertDialogBuilder setTitle(int titleId) {
            builder.setTitle(text(titleId));
            return this;
        }

        /**
         * The CharSequence forms pass null straight through, with the same effect as an id of 0.
         */
        public AlertDialogBuilder setTitle(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        public AlertDialogBuilder setMessage(int messageId) {
            builder.setMessage(text(messageId));
            return this;
        }

        public AlertDialogBuilder setMessage(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public AlertDialogBuilder setIcon(Drawable icon) {
            builder.setIcon(icon);
            return this;
        }

        public AlertDialogBuilder setView(View view) {
            builder.setView(view);
            return this;
        }

        public AlertDialogBuilder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
            builder.setAdapter(adapter, listener);
            return this;
        }

        /**
         * checkedItem is the index of the item shown as chosen; the platform takes -1 to mean
         * none.
         */
        public AlertDialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem,
                                                       DialogInterface.OnClickListener listener) {
            builder.setSingleChoiceItems(items, checkedItem, listener);
            return this;
        }

        public AlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text(textId), listener);
            return this;
        }

        /**
         * A null text leaves the dialog without this button.
         */
        public AlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        public AlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text(textId), listener);
            return this;
        }

        public AlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        /**
         * The neutral button has only an id form here, so an id of 0 leaves the dialog without it.
         */
        public AlertDialogBuilder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            builder.setNeutralButton(text(textId), listener);
            return this;
        }

        public AlertDialogBuilder setCancelable(boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        public AlertDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /**
         * Each call builds a new platform dialog from the current settings, so two calls give two
         * separate ErrorDialog objects.
         */
        public ErrorDialog create() {
            return new ErrorDialog(builder.create());
        }

        private CharSequence text(int resId) {
            // A non-zero id is resolved through the builder's own context, so any styling in the
            // resource text is kept. For example, setMessage(0) gives null, the same as setMessage
            // with null text.
            return resId == 0 ? null : builder.getContext().getText(resId);
        }
    }

    /**
     * The same builder under the name some callers use.
     */
    public static class Builder extends AlertDialogBuilder {

        public Builder(Context context) {
            super(context);
        }
    }
}
