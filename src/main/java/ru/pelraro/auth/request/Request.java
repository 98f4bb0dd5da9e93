/*
 * Base for requests that track an outcome status. The status starts at NEW in the constructor and
 * is set by subclasses or callers as execution proceeds.
 */
package ru.pelraro.auth.request;

import ru.pelraro.util.log.Log;

public abstract class Request {
    private static final Log LOG = Log.forClass(Request.class);
    private Request.ResponseStatus mStatus;

    public Request() {
        this.setStatus(Request.ResponseStatus.NEW);
    }

    public void setStatus(Request.ResponseStatus mStatus) {
        this.mStatus = mStatus;
    }

    public Request.ResponseStatus getStatus() {
        return this.mStatus;
    }

    public abstract void executeRequest();

    protected abstract String getLogTag();

    /**
     * Outcome codes read through getStatus; SequentialRequest treats only OK as success, and every
     * other value stops its chain.
     */
    public enum ResponseStatus {
        NEW,
        OK,
        INVALID_LOGIN,
        ERROR,
        OAUTH_REQUIRED,
        OAUTH_OUTLOOK_REQUIRED,
        EXTERNAL_ACCOUNT_REGISTRATION_REQUIRED,
        CAPTCHA_ERROR,
        IO_ERROR,
        MAIL_SERVER_SETTINGS_REQUIRED,
        CAPCHA,
        MRIM_DISABLED,
        MAIL_SECOND_STEP_REQUIRED
    }
}
