/*
 * Unlocks a password-protected folder by sending the folder id and password to the folderlogin CGI
 * path. Params holds the FolderLogin that URL building, error handling and result storing all
 * read. On success, the folder id and password are recorded in the mailbox context and the same
 * FolderLogin is returned wrapped in a FolderLoginResult. On error, the FolderLogin's token is
 * overwritten with a localized message and an empty data result is returned.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import java.net.URLEncoder;

import ru.pelraro.mailbox.FolderLogin;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

@Authorization(api = Authorization.Api.LEGACY_MPOP)
@UrlPath(segments = {"cgi-bin", "folderlogin"})
@Log.LogConfig(tag = "FolderLoginCommand", level = Log.Level.D)
public class FolderLoginCommand extends PagedServerCommand
{
    private static final Log log = Log.forClass(FolderLoginCommand.class);

    public FolderLoginCommand(Context context, Params params)
    {
        super(context, params);
    }

    protected FolderLoginResult storeFolderLogin(Response response)
    {
        // Records the password against the folder id in the shared mailbox context. The values
        // come from Params, and the response body is not read.
        getMailboxContext().addFolderLogin(((Params) getParams()).getFolderLogin().getFolderId(), ((Params) getParams()).getFolderLogin().getPassword());
        return new FolderLoginResult(((Params) getParams()).getFolderLogin());
    }

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException
    {
        return storeFolderLogin(response);
    }

    @Override
    protected CommandDelegate getCustomDelegate()
    {
        return new DelegateBase()
        {
            @Override
            CommandResult<?> onError(Response response)
            {
                // a failed folder login is reported as a wrong password
                ((Params) getParams()).getFolderLogin().setToken(getContext().getString(R.string.mailbox_folder_password_error));
                // The data result is built without a FolderLoginResult, so the only detail of the
                // failure is the token set on the FolderLogin above.
                return new CommandResult.DataResult<FolderLoginResult>();
            }

        };
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder uriBuilder) throws BadSessionException
    {
        // encodedQuery replaces the whole query with text treated as already encoded, which is why
        // the password is encoded by hand and why this call must come before the
        // appendQueryParameter calls that add pairs after it. For example, folder 5 gives
        // password=...&ajax_call=1&noredir=1&ajax=1&folder=5.
        return uriBuilder
                .encodedQuery("password=" + URLEncoder.encode(((Params) getParams()).getFolderLogin().getPassword()))
                .appendQueryParameter("ajax_call", String.valueOf(1))
                .appendQueryParameter("noredir", String.valueOf(1))
                .appendQueryParameter("ajax", String.valueOf(1))
                .appendQueryParameter("folder", String.valueOf(((Params) getParams()).getFolderLogin().getFolderId()))
                .build();
    }

    public static class Params extends MailboxParams
    {
        private final FolderLogin folderLogin;

        public Params(MailboxContext mailboxContext, FolderLogin folderLogin)
        {
            super(mailboxContext);
            this.folderLogin = folderLogin;
        }

        public FolderLogin getFolderLogin()
        {
            return folderLogin;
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

            // Two Params whose FolderLogin is null and whose base parts match compare equal.
            // hashCode uses 0 for a null FolderLogin to stay consistent with this.
            if (folderLogin != null ? !folderLogin.equals(params.folderLogin) : params.folderLogin != null)
            {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode()
        {
            int result = super.hashCode();
            result = 31 * result + (folderLogin != null ? folderLogin.hashCode() : 0);
            return result;
        }
    }

    // Stores the same FolderLogin reference held by Params, so a token later set on it is visible
    // through this result too.
    public static class FolderLoginResult
    {
        private final FolderLogin folderLogin;

        public FolderLoginResult(FolderLogin folderLogin)
        {
            this.folderLogin = folderLogin;
        }
    }
}
