/*
 * An AutoCompleteTextView that, on API level 14 and above, keeps a zero-width space (U+200B)
 * before the cursor so that a soft keyboard always has a character to delete. One-character
 * backward deletes from the keyboard become DEL key events, so key listeners on the view see
 * backspace. onCreateInputConnection wraps the platform connection only when the default input
 * method is not a system app. Otherwise it builds its own BaseInputConnection over the view's
 * editable. Below API 14 the platform behaviour is left unchanged.
 */
package ru.pelraro.view.letterview;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings.Secure;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

import java.util.List;

public class CompoundAutoCompleteTextView extends AutoCompleteTextView {

	public CompoundAutoCompleteTextView(Context context) {
		super(context);
		initText();
	}
	
	public CompoundAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Seeding is skipped when a hint is set from attributes, because any text, even the
		// invisible seed character, would stop the hint from showing.
		if (TextUtils.isEmpty(getHint())) {
			initText();
		}
	}
	
	public CompoundAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (TextUtils.isEmpty(getHint())) {
			initText();
		}
	}
	
	
	/**
	 * Puts the single zero-width character in the field and places the cursor at index 1, after
	 * it.
	 */
	private void initText() {
		if(isSdkSupported()) {
			setText(String.valueOf('\u200b'));
			setSelection(1);
		}
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if (!isSdkSupported()) {
        	return super.onCreateInputConnection(outAttrs);
        }
		// A non-system default keyboard gets the platform connection with outAttrs filled by
		// super. Any other keyboard gets the hand-built connection, and outAttrs is left as
		// passed.
		if (isDefaultKeyboardThirdParty(getContext())) {
        	return createInputConnection(outAttrs);
        } else {
        	return createInputConnection(null);
        }
	}
	
	private InputConnection createInputConnection(EditorInfo outAttrs) {
		if (outAttrs != null) {
			return new DeleteKeyInputConnection(super.onCreateInputConnection(outAttrs), true);
		} else {
			// Passing true as the second argument makes this a full-editor connection that edits
			// the view's own Editable through getEditable.
			InputConnection ic = new BaseInputConnection(this, true) {
				@Override
				public Editable getEditable() {
					return CompoundAutoCompleteTextView.this.getEditableText();
				}

				@Override
				public boolean commitText(CharSequence text, int newCursorPosition) {
					Editable editable = CompoundAutoCompleteTextView.this.getEditableText();
					// When only the seed character is present, moving the selection to the end
					// makes committed text land after the zero-width space, never in front of it.
					if (isSdkSupported() && editable.length() == 1) {
						Selection.setSelection(editable, editable.length());
					}

					return super.commitText(text, newCursorPosition);
				}
			};
			return new DeleteKeyInputConnection(ic, true);
		}
	}
	
	/**
	 * Wraps another connection and rewrites single backspaces as key events; every other call
	 * passes through unchanged.
	 */
	private static class DeleteKeyInputConnection extends InputConnectionWrapper {

		public DeleteKeyInputConnection(InputConnection target, boolean mutable) {
			super(target, mutable);
		}
		
		@Override
		public boolean deleteSurroundingText(int beforeLength, int afterLength) {
			// A request to delete exactly one character before the cursor and none after is what a
			// keyboard sends for backspace. It is replaced by a synthesized DEL press and reported
			// as handled. Other delete sizes go to the wrapped connection.
			if (beforeLength == 1 && afterLength == 0) {
				sendDeleteKey(KeyEvent.KEYCODE_DEL);
				return true;
			}
			return super.deleteSurroundingText(beforeLength, afterLength);
		}

		private void sendDeleteKey(final int keyCode) {
			final long eventTime = SystemClock.uptimeMillis();
			// Both events share eventTime as their down time, so the pair reads as one press. They
			// are flagged as coming from the soft keyboard and as keeping touch mode.
			super.sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
					KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
			super.sendKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), eventTime, KeyEvent.ACTION_UP, keyCode, 0, 0,
					KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
		}
	}
	
	/**
	 * Reads the DEFAULT_INPUT_METHOD secure setting and looks for the enabled input method with
	 * that id. Returns true only if that input method's application lacks FLAG_SYSTEM, and false
	 * when it is a system app or no enabled entry matches.
	 */
	private static boolean isDefaultKeyboardThirdParty(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		List<InputMethodInfo> ims = imm.getEnabledInputMethodList();
		final int count = ims.size();
		for (int i = 0; i < count; i++) {
			InputMethodInfo imi = ims.get(i);
			String settingId = Secure.getString(context.getContentResolver(), Secure.DEFAULT_INPUT_METHOD);
		    if (imi.getId().equals(settingId)) {
		    	ServiceInfo serviceInfo = imi.getServiceInfo();
		        int isSystemIme  = serviceInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM;
		        if (isSystemIme == 0) {
		        	return true;
		        }
		    }
		}
		return false;
	}
	
	/**
	 * API level 14 is Ice Cream Sandwich.
	 */
	private static boolean isSdkSupported() {
		return Build.VERSION.SDK_INT >= 14;
	}

}
