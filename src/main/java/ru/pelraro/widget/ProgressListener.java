/*
 * Callbacks to update, reset and close a progress display.
 */
package ru.pelraro.widget;

public interface ProgressListener {

    void setMessage(String message);

    void reset();

    void dismiss();
}
