/*
 * Asks the user for a new display name, prefilled with the previous one, and checks the trimmed
 * text with the validator passed in the arguments. A valid name goes straight to the target
 * fragment's onActivityResult with RESULT_OK, and an invalid one only shows the validator's
 * message as a toast.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.registration.validator.UserDataValidator;

public class ChangeNameDialog extends InputDialog {

    private EditText input;

    public static ChangeNameDialog newInstance(int title, String login, String pastName, UserDataValidator validator) {
        // Rejected here because createContentView calls pastName.length().
        if (pastName == null) {
            throw new IllegalArgumentException("name == null");
        }
        ChangeNameDialog dlg = new ChangeNameDialog();
        dlg.setArguments(createArgs(title, login, pastName, validator));
        return dlg;
    }

    protected static Bundle createArgs(final int title, final String login, final String pastName, final UserDataValidator validator) {
        Bundle args = createDialogArguments(title, 0);
        // The login, previous name and validator are stored in the arguments, so they survive
        // recreation and are later copied into the result.
        args.putSerializable("arg_login", login);
        args.putString("arg_prev_name", pastName);
        args.putSerializable("arg_validator", validator);
        return args;
    }

    @Override
    protected View createContentView(LayoutInflater inf) {
        View v = super.createContentView(inf);

        final String pastName = getArguments().getString("arg_prev_name");

        input = (EditText) v.findViewById(R.id.text);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setText(pastName);
        input.setSelection(pastName.length());
        input.setOnFocusChangeListener(this);
        // The filters are set after setText, so the 30-character limit applies to typing but not
        // to the prefilled name.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removes the focus listener set in createContentView, so the destroyed view keeps no link
        // to this dialog.
        input.setOnFocusChangeListener(null);

    }

    @Override
    protected void onPositiveClick() {
        if (getTargetFragment() != null) {

            // Surrounding spaces are dropped before validation and in the result, so "  Ann " is
            // checked and returned as "Ann".
            final String name = input.getText().toString().trim();
            final UserDataValidator.Result result = ((UserDataValidator)getArguments().getSerializable("arg_validator")).getValidationResult(name);
            if (result.isError()) {
                Toast.makeText(getActivity(), result.getErrorMessage(getActivity()), Toast.LENGTH_SHORT).show();
            } else {
                final Intent i = new Intent();
                // The result carries every argument, including the login and previous name, plus
                // the new name under arg_name.
                i.putExtras(getArguments());
                i.putExtra("arg_name", name);

                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
            }
        }
    }


}
