/*
 * Lets an attachment pass itself to the AttachVisitor overload for its own type.
 */
package ru.pelraro.mailbox.attachments;

public interface AttachElement {
    void accept(AttachVisitor visitor);
}
