package ru.pelraro.mailbox.cmd.server;

/**
 * Carried by the no-auth and bad-session results.
 */
public class Payload {
}
