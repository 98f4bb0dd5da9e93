/*
 * Runs one request end to end inside onExecute: it builds the URL, opens and prepares the
 * connection, reads the whole Response, and hands it to the api strategy's handler with a
 * delegate. Subclasses hook in through onPrepareUrl, setUpSession, onPrepareConnection,
 * getCustomDelegate and onPostExecuteRequest. Signers and delegates are inner classes, so they can
 * read the command's params, api and session token directly. Failures come back as results rather
 * than exceptions.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.HostProvider;
import ru.pelraro.UrlSigner;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

/**
 * One HTTP round trip to a mail server. The host comes from @HostConfig or from the endpoint of
 * the command's @Authorization api (LEGACY when the command has none), the path from @UrlPath.
 * The URL gets the command's own parameters (onPrepareUrl), the session parameter of the api's
 * signer, the common parameters and the signature; the connection gets the User-Agent, the
 * session header (setUpSession) and whatever onPrepareConnection adds. The api's handler then
 * turns the answer into a CommandResult through a delegate; an OK answer holds the payload that
 * onPostExecuteRequest builds.
 */
@Log.LogConfig(level = Log.Level.D, tag = "ServerCommandBase")
public abstract class ServerCommandBase<P, T> extends AbstractCommand<P, CommandResult<?>> {

    private static final Log LOG = Log.forClass(ServerCommandBase.class);
    /**
     * Both timeouts are in milliseconds: 20 s to connect and 30 s to read.
     */
    private static final int CONNECT_TIMEOUT = 20 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;
    /**
     * The account type under which auth tokens are looked up in AccountManager.
     */
    private static final String ACCOUNT_TYPE = "com.my.mail";

    protected Context mContext;
    private HostProvider mHostProvider;
    /**
     * Set at the start of every onExecute; setUpSession depends on it, so setUpSession must not
     * run before onExecute.
     */
    private Authorization.AuthSigner mSigner;
    /**
     * Kept after the run for getConnection, but the finally block has already disconnected it by
     * then.
     */
    private HttpURLConnection mConnection;
    private Response mResponse;

    public ServerCommandBase(Context context, P params) {
        this(context, params, null);
    }

    public ServerCommandBase(Context context, P params, HostProvider hostProvider) {
        super(params);
        mContext = context;
        mHostProvider = hostProvider;
    }

    /**
     * Only an OptionalDataResult counts as OK, which is what DelegateBase.onSuccess returns; a
     * null result (a cancelled run) is not OK.
     */
    public static boolean statusOK(Object result) {
        return result instanceof CommandResult.OptionalDataResult;
    }

    public boolean statusOK() {
        return statusOK(getResult());
    }

    @SuppressWarnings("unchecked")
    public T getOkData(CommandResult<?> result) {
        return (T) result.getValue();
    }

    public T getOkData() {
        return getOkData(getResult());
    }

    public Context getContext() {
        return mContext;
    }

    public MailboxContext getMailboxContext() {
        Object params = getParams();
        // Gives null when the params are not MailboxParams; getSessionToken treats that as having
        // no session.
        return params instanceof MailboxParams ? ((MailboxParams) params).getMailboxContext() : null;
    }

    public Response getResponse() {
        return mResponse;
    }

    public HttpURLConnection getConnection() {
        return mConnection;
    }

    Authorization.Api getApi() {
        Authorization authorization = getClass().getAnnotation(Authorization.class);
        return authorization != null ? authorization.api() : Authorization.Api.LEGACY;
    }

    protected HostProvider initHostProvider() {
        if (mHostProvider != null) {
            return mHostProvider;
        }
        HostConfig hostConfig = getClass().getAnnotation(HostConfig.class);
        if (hostConfig != null) {
            return new AuthUrlBuilder(mContext, hostConfig.key(), hostConfig.defaultScheme(), hostConfig.defaultHost());
        }
        return getApi().getStrategy().createEndpoint(mContext);
    }

    @Override
    protected CommandResult<?> onExecute() {
        // The strategy is looked up once and used for the signer, the default delegate and the
        // handler.
        Authorization.AuthStrategy strategy = getApi().getStrategy();
        // Created before the try, so the signer exists when setUpSession runs; an exception from
        // createSigner is not caught below.
        mSigner = strategy.createSigner(this);
        try {
            HostProvider hostProvider = initHostProvider();
            Uri.Builder builder = hostProvider.createUriBuilder();
            for (String segment : getPathSegments()) {
                builder.appendPath(segment);
            }
            // Order of the query: command parameters, then the signer's session parameter, then
            // the common parameters, and the signature last. UrlSigner is built from everything
            // added before it, so a "token" parameter is covered by the signature.
            Uri.Builder urlBuilder = onPrepareUrl(builder).buildUpon();
            mSigner.applyToUri(urlBuilder);
            hostProvider.appendParameters(urlBuilder);
            hostProvider.appendSignature(urlBuilder, new UrlSigner(urlBuilder.build()));
            Uri uri = urlBuilder.build();
            // Only the path is logged, so query values such as the token are not written to the
            // log.
            LOG.info("request " + uri.getPath());

            // openConnection does not connect yet; timeouts and headers must be set before
            // Response asks for the response code.
            mConnection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            mConnection.setConnectTimeout(CONNECT_TIMEOUT);
            mConnection.setReadTimeout(READ_TIMEOUT);
            mConnection.setRequestProperty("User-Agent", hostProvider.getUserAgent());
            setUpSession(mConnection);
            onPrepareConnection(mConnection);
            // Checked after preparation but before Response sends or finishes the request; a POST
            // body written in onPrepareConnection has already gone out. Returning null makes
            // statusOK() false.
            if (isCancelled()) {
                return null;
            }
            mResponse = new Response(mConnection);
            LOG.info("status " + mResponse.getStatusCode() + " for " + uri.getPath());
            // A command's own delegate wins; otherwise the api's delegate is used.
            CommandDelegate delegate = getCustomDelegate();
            if (delegate == null) {
                delegate = strategy.createDelegate(this);
            }
            return getResponseProcessor(mResponse, strategy, delegate).createResult();
        } catch (BadSessionException e) {
            LOG.warn("no session for " + getClass().getSimpleName());
            return new CommandResult.PayloadResult(new Payload());
        } catch (IOException e) {
            LOG.errorWithThrowable("request failed", e);
            return new CommandResult.DataResult<Object>(e);
        } finally {
            // Runs after success too; Response has already read the whole body into memory, so its
            // getters still work.
            if (mConnection != null) {
                mConnection.disconnect();
            }
        }
    }

    private String[] getPathSegments() {
        UrlPath path = getClass().getAnnotation(UrlPath.class);
        if (path == null) {
            return new String[0];
        }
        if (path.value().length > 0) {
            return path.value();
        }
        return path.path().length > 0 ? path.path() : path.segments();
    }

    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        return builder.build();
    }

    protected void onPrepareConnection(HttpURLConnection connection) throws BadSessionException {
    }

    /**
     * By default the session is attached by the signer's header; subclasses that override this
     * with an empty body send no session.
     */
    protected void setUpSession(URLConnection connection) throws BadSessionException {
        mSigner.applyToConnection(connection);
    }

    /**
     * Builds the payload of an OK answer.
     */
    protected abstract Object onPostExecuteRequest(Response response) throws PostExecuteException;

    /**
     * A command that reads its answer in its own way returns a DelegateBase here; null means the
     * delegate of its api.
     */
    protected CommandDelegate getCustomDelegate() {
        return null;
    }

    ServerCommandHandler getResponseProcessor(Response response, Authorization.AuthStrategy strategy, CommandDelegate delegate) {
        return strategy.createHandler(response, delegate);
    }

    /**
     * The account's token of the type that the command's api uses; none means no session.
     */
    private String getSessionToken() throws BadSessionException {
        // No mailbox context or no profile means there is no account to take a token from.
        MailboxContext mailboxContext = getMailboxContext();
        if (mailboxContext == null || mailboxContext.getProfile() == null) {
            throw new BadSessionException();
        }
        Account account = new Account(mailboxContext.getProfile().getLogin(), ACCOUNT_TYPE);
        // peekAuthToken reads only the cached token and never prompts the user; a null or empty
        // token means no session.
        String token = AccountManager.get(mContext).peekAuthToken(account, getApi().getAccountType());
        if (TextUtils.isEmpty(token)) {
            throw new BadSessionException();
        }
        return token;
    }

    /**
     * Caught in onExecute and turned into the no-session PayloadResult.
     */
    public static class BadSessionException extends Exception {
        public BadSessionException() {
        }
    }

    /**
     * Caught in DelegateBase.onSuccess and turned into a DataResult.
     */
    public static class PostExecuteException extends Exception {
        public PostExecuteException() {
        }

        public PostExecuteException(Throwable cause) {
            super(cause);
        }

        public PostExecuteException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * The server's answer: HTTP status, headers and body (the error body for codes of 400 and
     * above), read when the request completes.
     */
    public static class Response {
        private final int statusCode;
        private final Map<String, List<String>> headers;
        private final byte[] data;
        private String body;

        Response(HttpURLConnection connection) throws IOException {
            // getResponseCode sends the request, or finishes it after a body was written.
            statusCode = connection.getResponseCode();
            Map<String, List<String>> fields = connection.getHeaderFields();
            // Headers are never null; a connection without them gives an empty map.
            headers = fields != null ? fields : Collections.<String, List<String>>emptyMap();
            // HttpURLConnection's getInputStream throws for codes of 400 and above, so those
            // answers are read from the error stream; for example, a 404 page body is still
            // captured.
            InputStream stream = statusCode >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
            if (stream != null) {
                try {
                    // Decompresses only when the Content-Encoding header says gzip.
                    if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                        stream = new GZIPInputStream(stream);
                    }
                    data = readAll(stream);
                } finally {
                    stream.close();
                }
                // Decoded as UTF-8 whatever charset the headers name. When there is no stream,
                // body stays null until validate() is called.
                body = new String(data, "UTF-8");
            } else {
                data = new byte[0];
            }
        }

        private static byte[] readAll(InputStream stream) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads 4 KB at a time until read returns -1, which marks the end of the stream.
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }

        /**
         * An answer without a body reads as empty text.
         */
        public void validate() {
            if (body == null) {
                body = "";
            }
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getBody() {
            return body;
        }

        /**
         * The body as bytes, for answers that are files.
         */
        public byte[] getData() {
            return data;
        }

        public Map<String, List<String>> getHeaders() {
            return headers;
        }
    }

    /**
     * What a handler calls to build the result: the status word or number found in the body, and
     * the result for success, error, a folder that needs its password, and a missing sign-in.
     */
    public abstract static class CommandDelegate {
        /**
         * Package-private methods, so delegates can only be written inside this package.
         */
        abstract String extractStatusCode(String body);

        abstract CommandResult<?> onSuccess(Response response);

        abstract CommandResult<?> onError(Response response);

        abstract CommandResult<?> onFolderError();

        abstract CommandResult<?> onAuthError();
    }

    /**
     * Base of every delegate of this command. Its status reading is the api's; a custom delegate
     * overrides only what its command reads differently.
     */
    public class DelegateBase extends CommandDelegate {
        /**
         * The api's delegate is created on the first status read and cached for later calls.
         */
        private CommandDelegate apiDelegate;

        @Override
        String extractStatusCode(String body) {
            if (apiDelegate == null) {
                apiDelegate = getApi().getStrategy().createDelegate(ServerCommandBase.this);
            }
            return apiDelegate.extractStatusCode(body);
        }

        @Override
        CommandResult<?> onSuccess(Response response) {
            try {
                // Wraps the payload in the one result type that statusOK accepts.
                return new CommandResult.OptionalDataResult<Object>(onPostExecuteRequest(response));
            } catch (PostExecuteException e) {
                LOG.errorWithThrowable("cannot read answer", e);
                // An answer that cannot be parsed becomes a DataResult holding the exception, so
                // the run is not OK.
                return new CommandResult.DataResult<Object>(e);
            }
        }

        @Override
        CommandResult<?> onError(Response response) {
            // The HTTP code becomes the result; for example, 503 gives IntegerResult(503).
            return new CommandResult.IntegerResult(response.getStatusCode());
        }

        @Override
        CommandResult<?> onFolderError() {
            return new CommandResult.FolderAccessDenied(getMailboxContext().getFolderId());
        }

        @Override
        CommandResult<?> onAuthError() {
            return new CommandResult.PayloadResultK(getNoAuthInfo());
        }

        /**
         * A package-private hook for a subclass to put more into the no-auth result; the base
         * returns an empty Payload.
         */
        Payload getNoAuthInfo() {
            return new Payload();
        }
    }

    /**
     * api/v1 answers: a JSON object whose "status" is the status number.
     */
    public class TornadoCommandDelegate extends DelegateBase {
        @Override
        String extractStatusCode(String body) {
            try {
                // getString also turns a number into text: {"status": 403} gives "403".
                return new JSONObject(body).getString("status");
            } catch (JSONException e) {
                // A body that is not JSON, or has no "status", reads as "500".
                return String.valueOf(HttpURLConnection.HTTP_INTERNAL_ERROR);
            }
        }

        @Override
        CommandResult<?> onError(Response response) {
            // An HTTP 200 answer carrying an error takes its number from the body: HTTP 200 with
            // {"status": 403} gives IntegerResult(403). Other HTTP codes fall back to
            // IntegerResult of that code.
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                return new CommandResult.IntegerResult(Integer.parseInt(extractStatusCode(response.getBody())));
            }
            return super.onError(response);
        }
    }

    /**
     * cgi-bin answers: a JSON array whose second element is the status word.
     */
    public class LegacyCommandDelegate extends DelegateBase {
        @Override
        String extractStatusCode(String body) {
            try {
                // Example: a body of [x, "OK", {...}] gives "OK"; a body that cannot be parsed
                // reads as "".
                return new JSONArray(body).getString(1);
            } catch (JSONException e) {
                return "";
            }
        }

        @Override
        CommandResult<?> onError(Response response) {
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                // For an HTTP 200 answer with an error, the status word itself becomes the
                // DataResult value.
                return new CommandResult.DataResult<Object>(extractStatusCode(response.getBody()));
            }
            return super.onError(response);
        }
    }

    /**
     * Sends the account's Mpop cookie ("ru.pelraro" token).
     */
    public class LegacySigner implements Authorization.AuthSigner {
        @Override
        public void applyToUri(Uri.Builder builder) throws BadSessionException {
        }

        @Override
        public void applyToConnection(URLConnection connection) throws BadSessionException {
            // getSessionToken may throw BadSessionException, which onExecute turns into the
            // no-session result.
            connection.addRequestProperty("Cookie", "Mpop=" + getSessionToken());
        }
    }

    /**
     * Sends the account's mpop token as the "token" parameter.
     */
    public class LegacyMpopSigner implements Authorization.AuthSigner {
        @Override
        public void applyToUri(Uri.Builder builder) throws BadSessionException {
            // Added to the query before the signature, so the token is covered by it.
            builder.appendQueryParameter("token", getSessionToken());
        }

        @Override
        public void applyToConnection(URLConnection connection) throws BadSessionException {
        }
    }

    /**
     * Identical to LegacyMpopSigner; the token still differs because getSessionToken looks it up
     * by the command's own api account type.
     */
    public class TornadoMpopSigner extends LegacyMpopSigner {
    }

    /**
     * Sends the OAuth2 access token as a bearer token.
     */
    public class TornadoSigner implements Authorization.AuthSigner {
        @Override
        public void applyToUri(Uri.Builder builder) throws BadSessionException {
        }

        @Override
        public void applyToConnection(URLConnection connection) throws BadSessionException {
            // The token type comes from getApi().getAccountType(), so each api reads its own token
            // from the account.
            connection.addRequestProperty("Authorization", "Bearer " + getSessionToken());
        }
    }
}
