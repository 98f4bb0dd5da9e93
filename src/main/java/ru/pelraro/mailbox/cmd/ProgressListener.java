/*
 * Callback that receives progress values of type T from whatever reports them.
 */
package ru.pelraro.mailbox.cmd;

public interface ProgressListener<T> {
    void updateProgress(T progress);
}
