/*
 * Combines completion, callback, action, error-delegate and detach roles into one type, adding no
 * members.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.arbitor.RequestArbitor;

public interface AccessEvent<T> extends RequestArbitor.CompletionListener, AccessCallBack, AccessibilityAction, AccessibilityErrorDelegate, Detachable<T> {
}
