/*
 * Replaces the platform list preference dialog with one built by ErrorDialog.AlertDialogBuilder,
 * showing single-choice entries where tapping an entry picks it and closes the dialog. showDialog
 * builds and shows the dialog and registers with the host PreferenceDialogHost. onDismiss
 * unregisters and reports whether the result was positive, and onDialogClosed then applies the
 * value. While the dialog is showing, its state and the current value are saved, and the dialog
 * reopens on restore.
 */
package ru.pelraro.fragments.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import ru.pelraro.uikit.dialog.ErrorDialog;

public class ListPreference extends android.preference.ListPreference implements PreferenceManager.OnActivityDestroyListener{
	private ErrorDialog.AlertDialogBuilder dialogBuilder;
	/**
	 * Index of the checked entry; it is set from the current value when the dialog is configured
	 * and updated on each item tap.
	 */
	private int selectedIndex;
	private Dialog dialog;
	/**
	 * The last button reported to onClick; only BUTTON_POSITIVE leads to saving the value.
	 */
	private int clickedWhich;

	public ListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListPreference(Context context) {
		super(context);
	}

	@Override
	protected void showDialog(Bundle state) {
		Context context = getContext();
		// Starts as a value other than BUTTON_POSITIVE, so a dismissal without any click counts as
		// cancelled.
		clickedWhich = DialogInterface.BUTTON_POSITIVE - 1;

		dialogBuilder = new ErrorDialog.AlertDialogBuilder(context)
				.setTitle(getDialogTitle()).setIcon(getDialogIcon()).setPositiveButton(getPositiveButtonText(),
						this).setNegativeButton(getNegativeButtonText(), this);


		// With a custom view the message is not used; otherwise the dialog shows the message.
		View contentView = onCreateDialogView();
		if (contentView != null) {
			onBindDialogView(contentView);
			dialogBuilder.setView(contentView);
		} else {
			dialogBuilder.setMessage(getDialogMessage());
		}

		((PreferenceDialogHost) getContext()).registerPreference(this);

		configureDialog(dialogBuilder);

		// Created after configureDialog, so the single-choice items and the removed positive
		// button are part of this dialog.
		dialog = dialogBuilder.create().getDialog();

		if (state != null) {
			dialog.onRestoreInstanceState(state);
		}
		// Every dismissal goes through onDismiss here, whether it comes from an item tap, a button
		// or onActivityDestroy.
		dialog.setOnDismissListener(this);
		dialog.show();
	}

	@Override
	public void onActivityDestroy() {
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		clickedWhich = which;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		((PreferenceDialogHost) getContext()).unregisterPreference(this);
		this.dialog = null;
		onDialogClosed(clickedWhich == DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Throws IllegalStateException when either the entries or the entry values are missing.
	 */
	protected void configureDialog(ErrorDialog.AlertDialogBuilder builder) {
		if (getEntries() == null || getEntryValues() == null) {
			throw new IllegalStateException(
					"ListPreference requires an entries array and an entryValues array.");
		}

		selectedIndex = findSelectedIndex();
		builder.setSingleChoiceItems(getEntries(), selectedIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Recording the index and a positive click before dismiss makes the dismiss path
				// save this entry.
				selectedIndex = which;
				ListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				dialog.dismiss();
			}
		});

		/*
		 * The typical interaction for list-based dialogs is to have click-on-an-item dismiss the
		 * dialog instead of the user having to press 'Ok'.
		 */
		builder.setPositiveButton((CharSequence) null, (DialogInterface.OnClickListener) null);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// A negative selectedIndex, as when the current value matches no entry and nothing was
		// tapped, saves nothing; a change listener can also veto the new value.
		if (positiveResult && selectedIndex >= 0 && getEntryValues() != null) {
			String value = getEntryValues()[selectedIndex].toString();
			if (callChangeListener(value)) {
				setValue(value);
			}
		}
	}

	private int findSelectedIndex() {
		String value = getValue();

		return findIndexOfValue(value);
	}

	/**
	 * Wraps the state in SavedState only while the dialog is showing; otherwise the superclass
	 * state is returned unchanged.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		final SavedState myState = new SavedState(superState);
		if (dialog != null && dialog.isShowing()) {
			myState.wasDialogShowing = true;
			myState.dialogState = dialog.onSaveInstanceState();
			myState.value = getValue();
		} else {
			return superState;
		}
		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The exact class check sends every other Parcelable, including a plain superclass state,
		// to the superclass.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		setValue(myState.value);

		if (myState.wasDialogShowing) {
			// Reopens the dialog with its saved state, which registers this preference with the
			// host again.
			showDialog(myState.dialogState);
		}
	}

	private static class SavedState extends BaseSavedState {
		boolean wasDialogShowing;
		Bundle dialogState;
		String value;

		/**
		 * Reads the fields in the same order writeToParcel writes them: the flag as an int, then
		 * the bundle, then the value.
		 */
		public SavedState(Parcel source) {
			super(source);
			wasDialogShowing = source.readInt() == 1;
			dialogState = source.readBundle();
			value = source.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(wasDialogShowing ? 1 : 0);
			dest.writeBundle(dialogState);
			dest.writeString(value);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@SuppressWarnings({"UnusedDeclaration"})
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
