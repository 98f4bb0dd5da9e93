/*
 * A visitor with one overload per attachment kind, reached through each kind's accept.
 */
package ru.pelraro.mailbox.attachments;

public interface AttachVisitor {
	
	void visit(Attach attach);
	
	void visit(AttachLink attachLink);
	
	void visit(AttachCloud attachCloud);
	
	void visit(MailAttacheEntry attacheEntry);
	
}
