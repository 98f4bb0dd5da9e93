/*
 * Extends Tornado response handling with a second status check. When the HTTP status is 200, a
 * status code is pulled from the body and mapped by processStatusCode. A result that statusOK
 * rejects is returned at once; otherwise the parent's createResult decides. Subclasses override
 * processStatusCode to add cases, and fall back to this mapping for the rest.
 */
package ru.pelraro.mailbox.cmd.server;

import com.my.mail.R;

import java.net.HttpURLConnection;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "ExpandedTornadoResponseProcessor")
public class TornadoResponseProcessor2 extends TornadoResponseProcessor {


    protected static final Log LOG = Log.forClass(TornadoResponseProcessor2.class);

    TornadoResponseProcessor2(ServerCommandBase.Response response, ServerCommandBase.CommandDelegate delegate) {
        super(response, delegate);
    }

    @Override
    CommandResult<?> createResult() {
        CommandResult<?> result;
        // the response body carries its own status code, which is checked as well
        if(getResponse().getStatusCode() == HttpURLConnection.HTTP_OK) {
            getResponse().getHeaders();
            // Integer.parseInt throws NumberFormatException, uncaught here, if the extracted code
            // is not a number.
            final int statusCode = Integer.parseInt(getCallback().extractStatusCode(getResponse().getBody()));
            result = processStatusCode(statusCode);
            // A mapped result that statusOK accepts is discarded, and the parent's result is used
            // instead.
            if(!ServerCommandBase.statusOK(result)) {
                return result;
            }
        }
        // Responses whose HTTP status is not 200 reach this line directly, without any body status
        // check.
        result = super.createResult();
        return result;
    }

    CommandResult<?> processStatusCode(int statusCode) {
        // Codes 500 and 503 share one error, and 429 gives an error result. Code 449 reuses the
        // too-many-requests text but as a bare ResourceIdResult. Code 200 gives an empty result,
        // and any other code, such as 404, gives the generic request error.
        switch (statusCode) {
            case HttpURLConnection.HTTP_INTERNAL_ERROR: return errorResult("server_is_unavailable", R.string.server_is_unavailable);
            case HttpURLConnection.HTTP_UNAVAILABLE: return errorResult("server_is_unavailable", R.string.server_is_unavailable);
            case 429: return errorResult("too_many_requests", R.string.too_many_requests);
            case 449: return new ResourceIdResult(R.string.too_many_requests);
            case HttpURLConnection.HTTP_OK: return new CommandResult.OptionalDataResult<>();
            default: return errorResult("request_error", R.string.unable_to_complete_request);
        }
    }

    /**
     * ErrorInfo.message receives the short code string, such as "too_many_requests", and
     * ErrorInfo.code receives the string resource id.
     */
    CommandResult<?> errorResult(final String code, final int id) {
        return new CommandResult.DataResult<ErrorInfo>(new ErrorInfo(code, id));
    }
    public static class ErrorInfo {
        public final String message;
        public final int code;

        public ErrorInfo(String message, int code) {
            this.message = message;
            this.code = code;
        }
    }
    /**
     * Carries only a string resource id, with no error code string.
     */
    public static class ResourceIdResult extends CommandResult.DataResult<Integer> {
        public ResourceIdResult(Integer integer) {
            super(integer);
        }
    }
}
