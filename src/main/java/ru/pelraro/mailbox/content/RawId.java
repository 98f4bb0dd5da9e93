/*
 * Get and set pair for the row id the database assigns. It is kept apart from Identifier's id, so
 * an entity can carry both.
 */
package ru.pelraro.mailbox.content;

/**
 * Entity with a database-generated row id.
 */
public interface RawId<ID> {

    ID getGeneratedId();

    void setGeneratedId(ID id);
}
