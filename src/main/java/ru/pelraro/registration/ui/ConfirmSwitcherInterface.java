/*
 * The hosting activity implements this; both confirmation fragments cast getActivity() to it from
 * their switch buttons.
 */
package ru.pelraro.registration.ui;

/**
 * Switches the confirmation screen between confirming by a phone code and by a secret question.
 */
public interface ConfirmSwitcherInterface {
    void switchToCodeFragment();

    void switchToQuestionFragment();
}
