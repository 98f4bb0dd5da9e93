package ru.pelraro.mailbox.cmd;

/**
 * Result type of commands that only start work elsewhere; no instance is ever returned.
 */
public class ExecutionResult {
}
