/*
 * Sends a request to cgi-bin/appstart on the LEGACY endpoint, because there is no @Authorization.
 * It attaches no session, and the custom delegate makes the body's content irrelevant to the
 * status.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.net.URLConnection;

import ru.pelraro.mailbox.cmd.EmptyResult;

/**
 * Tells the statistics host that the app started; the common parameters carry the device data.
 * Any HTTP 200 answer is OK.
 */
@UrlPath(segments = {"cgi-bin", "appstart"})
public class SendAppStartStatCommand extends GzipServerCommand<MailboxParams, EmptyResult> {

    public SendAppStartStatCommand(Context context, MailboxParams params) {
        super(context, params);
    }

    // No session header is sent, so the command works without a signed-in account and never fails
    // with BadSessionException here.
    @Override
    protected void setUpSession(URLConnection connection) throws BadSessionException {
    }

    @Override
    protected CommandDelegate getCustomDelegate() {
        return new DelegateBase() {
            // Returns the fixed word "OK" whatever the body holds, so the body never decides the
            // status.
            @Override
            public String extractStatusCode(String body) {
                return "OK";
            }
        };
    }

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        return new EmptyResult();
    }
}
