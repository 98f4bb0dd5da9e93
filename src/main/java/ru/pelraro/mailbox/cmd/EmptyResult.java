package ru.pelraro.mailbox.cmd;

/**
 * Success payload of server commands whose answer carries nothing the app reads.
 */
public class EmptyResult {
}
