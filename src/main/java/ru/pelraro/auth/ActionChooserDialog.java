/*
 * Shows a titled list of action strings in a dialog and reports the position of the tapped entry
 * to the hosting activity. The title resource and the action array travel in the fragment's
 * arguments bundle, so the dialog can be rebuilt from them. onAttach takes the activity as the
 * listener and onDetach drops it, so results reach only the activity that is currently attached.
 */
package ru.pelraro.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import ru.pelraro.resources.AppResources;
import ru.pelraro.uikit.dialog.ErrorDialog;

public class ActionChooserDialog extends DialogFragment
{
	private OnActionSelectedListener listener;

	public static ActionChooserDialog newInstance(int titleRes, String[] actions)
	{
		ActionChooserDialog dialog = new ActionChooserDialog();
		// Arguments are used instead of constructor fields because the fragment framework
		// recreates fragments through the no-argument constructor and restores only the arguments
		// bundle.
		dialog.setArguments(createArguments(titleRes, actions));

		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		ErrorDialog.AlertDialogBuilder builder = new ErrorDialog.AlertDialogBuilder(getActivity());
		builder
				.setTitle(getArguments().getInt("title"))
				.setAdapter(createAdapter(builder.getContext()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the zero-based position in the actions array, so tapping the
                        // first entry reports 0.
                        listener.onActionSelected(which);
                    }
                });

		return builder.create().getDialog();
	}

	protected static Bundle createArguments(int title, String[] actions)
	{
		Bundle args = new Bundle();
		args.putStringArray("actions", actions);
		args.putInt("title", title);

		return args;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The host activity must implement OnActionSelectedListener; any other activity makes this
		// cast throw ClassCastException on attach.
		listener = (OnActionSelectedListener) activity;
	}

	@Override
	public void onDetach()
	{
		listener = null;
		super.onDetach();
	}

	protected ListAdapter createAdapter(Context context)
	{
		// The "actions" array from the arguments is rendered one string per row with the shared
		// action list item layout.
		return new ArrayAdapter<String>(context, getItemLayout(), getArguments().getStringArray("actions"));
	}

	static protected int getItemLayout()
	{
		return AppResources.layout.action_list_item;
	}

	static public interface OnActionSelectedListener
	{
		public void onActionSelected(int index);
	}
}
