/*
 * Base for handlers that build a CommandResult from a server response and a command delegate, both
 * fixed at construction. The constructor is package-private, so subclasses can only be created
 * within this package.
 */
package ru.pelraro.mailbox.cmd.server;

public abstract class ServerCommandHandler {

    private final ServerCommandBase.Response response;
    private final ServerCommandBase.CommandDelegate callback;

    ServerCommandHandler(ServerCommandBase.Response response, ServerCommandBase.CommandDelegate callback) {
        this.response = response;
        this.callback = callback;
    }

    protected ServerCommandBase.Response getResponse() {
        return response;
    }

    protected ServerCommandBase.CommandDelegate getCallback() {
        return callback;
    }

    abstract CommandResult<?> createResult();
}
