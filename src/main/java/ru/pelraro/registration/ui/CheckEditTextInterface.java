/*
 * The check is supplied from outside through setOnCheck rather than being fixed in the field.
 */
package ru.pelraro.registration.ui;

/**
 * A field that checks its text with the given check.
 */
public interface CheckEditTextInterface {
    void setOnCheck(ICheckable checkable);

    boolean isCheck();
}
