/*
 * Get and set pair for an entity's id, whose type is chosen by each entity.
 */
package ru.pelraro.mailbox.content;

/**
 * Entity with a server-side id.
 */
public interface Identifier<ID> {

    ID getId();

    void setId(ID id);
}
