/*
 * Declares the callbacks a phone-number change flow reports its steps to, passing registration
 * tokens, code length, wait time in seconds and phone numbers.
 */
package ru.pelraro.fragments.mailbox;

/**
 * Callbacks from the phone-change flow.
 */
public interface FilterListener {

    void onOldPhoneConfirmed(String regTokenCheck);

    void onCodeSent(String regToken, int codeLength, int waitSeconds);

    void onNewPhoneCodeSent(String regTokenCheck, String regToken, int codeLength, int waitSeconds, String phone);

    void onPhoneChanged(String phone);

    void onRestartRequested();

}
