/*
 * The activity side of a progress display: showProgress with a title, then dismissProgress to hide
 * it.
 */
package ru.pelraro.registration.ui;

public interface ProgressActivityInterface {
    void showProgress(String title);

    void dismissProgress();
}
