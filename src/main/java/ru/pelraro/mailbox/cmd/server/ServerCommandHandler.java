package ru.pelraro.mailbox.cmd.server;

public abstract class ServerCommandHandler {

    /**
     * Holds the server response and the delegate that a subclass uses to build the command result.
     */
    private final ServerCommandBase.Response request;
    private final ServerCommandBase.CommandDelegate callback;

    ServerCommandHandler(ServerCommandBase.Response request, ServerCommandBase.CommandDelegate callback) {
        this.request = request;
        this.callback = callback;
    }

    protected ServerCommandBase.Response getRequest() {
        return request;
    }

    protected ServerCommandBase.CommandDelegate getCallback() {
        return callback;
    }

    abstract CommandResult<?> createResult();
}
