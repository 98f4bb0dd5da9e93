/*
 * Implementations read the given field and return false to reject its text.
 */
package ru.pelraro.registration.ui;

import android.widget.EditText;

/**
 * Checks the text of a field; true when it is acceptable.
 */
public interface ICheckable {
    boolean onCheck(EditText editText);
}
