/*
 * Sends a request to clear one folder, identified by its id, to the clearfolder CGI path under
 * legacy MPOP authorization. Params carries the folder id and two constant form fields, and its
 * equals and hashCode cover the id plus the base parameters. The URL gains an ajax_call query
 * flag, and the connection gets a Referer header from a string resource before the base setup
 * runs. The custom delegate reads the response body's status object and returns either a plain
 * result or an error result.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

@Authorization(api = Authorization.Api.LEGACY_MPOP)
@UrlPath(segments = {"cgi-bin", "clearfolder"})
@Log.LogConfig(tag = "CleanFolder", level = Log.Level.I)
public class CleanFolder extends BaseServerCommand
{
    private static final Log log = Log.forClass(CleanFolder.class);

    public static class Params extends MailboxParams
    {
        @Param(name = "folder", method = HttpMethod.POST)
        private final long mFolderId;
        /**
         * Both constants are tagged as POST parameters, and their values are the same for every
         * Params instance, unlike the per-request folder id.
         */
        @Param(name = "func_name", method = HttpMethod.POST)
        private static final String FUNC_NAME = "clear_folder";
        @Param(name = "ajax_call", method = HttpMethod.POST)
        private static final String AJAX_CALL = String.valueOf(1);

        public Params(MailboxContext mailboxContext, long folderId)
        {
            super(mailboxContext);
            mFolderId = folderId;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }
            if (!super.equals(o))
            {
                return false;
            }

            Params params = (Params)o;

            if (mFolderId != params.mFolderId)
            {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode()
        {
            int result = super.hashCode();
            // Folds the 64-bit id into an int by XORing its high and low halves, so ids that
            // differ only in the upper 32 bits still change the hash. This matches equals, which
            // adds only the id to the base comparison.
            result = 31 * result + (int)(mFolderId ^ (mFolderId >>> 32));
            return result;
        }
    }

    public CleanFolder(Context context, Params params)
    {
        super(context, params);
    }

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException
    {
        return createResult(response);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder uriBuilder) throws BadSessionException
    {
        return uriBuilder
                .appendQueryParameter("ajax_call", String.valueOf(1))
                .build();
    }

    @Override
    protected void onPrepareConnection(HttpURLConnection connection) throws BadSessionException
    {
        // The Referer value comes from a string resource, and it is set before the base
        // preparation runs.
        connection.addRequestProperty("Referer", getContext().getString(R.string.request_header_referer_url));
        super.onPrepareConnection(connection);
    }

    @Override
    protected CommandDelegate getCustomDelegate()
    {
        return new DelegateBase()
        {
            @Override
            CommandResult<?> onSuccess(Response response)
            {
                CommandResult<?> commandResult;
                try
                {
                    JSONArray jsonArray = new JSONArray(response.getBody());
                    // the third element of the response array carries the status object
                    JSONObject jsonObject = jsonArray.getJSONObject(2);
                    String errorMsg = null;
                    // isNull is true both for a missing key and for an explicit JSON null. So
                    // {"Error":null} and {} both count as success, while {"Error":"x"} yields an
                    // error result carrying "x".
                    if(!jsonObject.isNull("Error"))
                    {
                        errorMsg = jsonObject.getString("Error");
                    }
                    if(errorMsg == null)
                    {
                        commandResult = new CommandResult.OptionalDataResult<Object>(createResult(response));
                    }
                    else
                    {
                        commandResult = new CommandResult.DataResult<Object>(errorMsg);
                    }
                }
                catch (JSONException e)
                {
                    // This catches a body that is not a JSON array, an array with fewer than three
                    // elements, or a third element that is not an object. The exception itself
                    // becomes the result.
                    commandResult = new CommandResult.DataResult<Object>(e);
                }
                catch (PostExecuteException e)
                {
                    commandResult = new CommandResult.DataResult<Object>(e);
                }
                return commandResult;
            }
        };
    }

    // The default is an empty CommandResult. Both onSuccess and onPostExecuteRequest go through
    // this method, so overriding it changes both paths.
    protected CommandResult createResult(Response response) throws PostExecuteException
    {
        return new CommandResult();
    }
}
