/*
 * Asks the user to confirm terminating sessions for one account. newInstance stores the title,
 * message and login in the arguments. On confirmation, onAction returns the login to the target
 * fragment's onActivityResult with RESULT_OK, under the same EXTRA_PROFILE key.
 */
package ru.pelraro.fragments.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.ctrl.dialogs.RepeatableDialogFragment;

public class TerminateSessionDialog extends RepeatableDialogFragment {

	public static TerminateSessionDialog newInstance(String login) {
		TerminateSessionDialog dialog = new TerminateSessionDialog();
		Bundle args = new Bundle();
		args.putInt("title", R.string.terminate_sessions);
		args.putInt("message", R.string.terminate_sessions_message);
		args.putString("EXTRA_PROFILE", login);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public boolean shouldShowCheckbox() {
		return false;
	}

	@Override
	protected void onAction() {
		// Without a target fragment, confirming does nothing.
		if (getTargetFragment() != null) {
			Intent intent = new Intent();
			intent.putExtra("EXTRA_PROFILE", getArguments().getString("EXTRA_PROFILE"));
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
		}
	}

}
