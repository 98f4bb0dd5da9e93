/*
 * Has the confirmation code of an existing reg token sent again. The command reuses
 * RemoveMobileCommand. onPrepareUrl adds a reg_token query parameter holding the token id, the
 * path of the action to confirm and the phone. It then passes the builder to the parent, which
 * adds its own parameters and builds the URL. Target maps each confirmable action to the path
 * string that is sent.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

/**
 * Has the code of an earlier reg token sent again to the phone; the answer is a new reg token.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(segments = {"api", "v1", "tokens", "send"})
public class TokensSendCommand extends RemoveMobileCommand {

    private static final Log LOG = Log.forClass(TokensSendCommand.class);

    public TokensSendCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        // The parent stores the params under its own type, so this cast depends on the constructor
        // having received this class's Params.
        Params params = (Params) getParams();
        JSONObject regToken = new JSONObject();
        try {
            regToken.put("id", params.regTokenId);
            // A null target throws NullPointerException here, and the JSONException catch below
            // does not handle it.
            regToken.put("target", params.target.getValue());
            regToken.put("address", params.phone);
        } catch (JSONException e) {
            LOG.errorWithThrowable("cannot build reg token", e);
        }
        // Added before super runs, so this parameter comes ahead of the parent's parameters in the
        // query.
        builder.appendQueryParameter("reg_token", regToken.toString());
        return super.onPrepareUrl(builder);
    }

    /**
     * The action the code confirms.
     */
    public enum Target {
        /**
         * The string is what is sent as target. For example, CHECK_PHONE sends
         * "user/mobile/phone/change/confirm-current".
         */
        DELETE_ACCOUNT("user/mobile/remove"),
        CHECK_PHONE("user/mobile/phone/change/confirm-current"),
        CHANGE_PHONE("user/mobile/phone/change");

        private final String value;

        Target(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static class Params extends MailboxParams {
        private final String regTokenId;
        private final Target target;
        private final String phone;

        public Params(MailboxContext mailboxContext, String regTokenId, Target target, String phone) {
            super(mailboxContext);
            this.regTokenId = regTokenId;
            this.target = target;
            this.phone = phone;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            Params params = (Params) o;
            // Enum constants are singletons, so == compares targets. A null id or phone equals
            // only another null.
            return target == params.target
                    && (regTokenId != null ? regTokenId.equals(params.regTokenId) : params.regTokenId == null)
                    && (phone != null ? phone.equals(params.phone) : params.phone == null);
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (regTokenId != null ? regTokenId.hashCode() : 0);
            result = 31 * result + (target != null ? target.hashCode() : 0);
            result = 31 * result + (phone != null ? phone.hashCode() : 0);
            return result;
        }
    }
}
