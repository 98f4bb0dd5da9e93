/*
 * Contract for work that may throw AccessibilityException, and that receives an
 * AccessCallBackHolder for the access flow that follows.
 */
package ru.pelraro.mailbox.content;

/**
 * Work that needs access checks; run through {@link SimpleAccessor}.
 */
public interface AccessibilityAction {

    void access(AccessCallBackHolder holder) throws AccessibilityException;
}
