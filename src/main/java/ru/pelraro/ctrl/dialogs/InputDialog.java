/*
 * Builds an alert dialog with a title, one text field, OK and Cancel, and routes the outcomes to
 * two hooks that a subclass overrides. OK calls onPositiveClick, while Cancel calls
 * onNegativeClick directly. Back or a touch outside the dialog goes through onCancel to the same
 * negative hook. The title comes from arguments made by createDialogArguments. createContentView
 * builds the text field, stores it for getEditText and listens to its focus to keep the keyboard
 * up.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.my.mail.R;

import ru.pelraro.uikit.dialog.ErrorDialog;

/**
 * Dialog with one text field. Subclasses react to OK through onPositiveClick and to Cancel, back or
 * an outside touch through onNegativeClick.
 */
public class InputDialog extends AbstractAccessDialogFragment implements View.OnFocusChangeListener {

    /**
     * Null until createContentView runs during onCreateDialog.
     */
    private EditText input;

    /**
     * Both values are string resource ids. Only the title is read in this class.
     */
    protected static Bundle createDialogArguments(final int title, final int message) {
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        return args;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        ErrorDialog.AlertDialogBuilder builder = new ErrorDialog.AlertDialogBuilder(activity);

        LayoutInflater inf = LayoutInflater.from(builder.getContext());
        View v = createContentView(inf);

        builder.setTitle(getTitle());
        // Both the Cancel button and the cancel listener lead to onCancelled. The cancel listener
        // goes through onCancel.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onPositiveClick();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onNegativeClick();
            }
        }).setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        InputDialog.this.onCancel(dialog);
                    }
                })
                .setView(v);
        return builder.create().getDialog();
    }

    /**
     * Subclasses that override this must call super, or the input reference and the focus listener
     * are never set.
     */
    protected View createContentView(LayoutInflater inf) {
        View v = inf.inflate(R.layout.dlg_folder_pass, null, false);
        // The inflated layout must contain a view with id text. Otherwise findViewById gives null
        // and the focus listener call below fails.
        EditText text = (EditText) v.findViewById(R.id.text);
        text.setOnFocusChangeListener(this);
        setInput(text);
        return v;
    }

    /**
     * Lets a subclass that builds its own layout register the field that getEditText returns.
     */
    public void setInput(EditText input) {
        this.input = input;
    }

    public EditText getEditText() {
        return input;
    }

    /**
     * Empty hook for subclasses.
     */
    protected void onNegativeClick() {

    }

    /**
     * Empty hook for subclasses. It runs when OK is pressed.
     */
    protected void onPositiveClick() {

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        onNegativeClick();
    }

    public CharSequence getTitle() {
        // The title must be a valid string resource. getString(0) throws
        // Resources.NotFoundException.
        return getString(getArguments().getInt("title"));
    }

    /**
     * Keeps the soft keyboard visible while the field has focus. The dialog and its window may
     * both be null.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            Dialog dlg = getDialog();
            if (dlg != null) {
                Window window = dlg.getWindow();
                if (window != null) {
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        }
    }
}
