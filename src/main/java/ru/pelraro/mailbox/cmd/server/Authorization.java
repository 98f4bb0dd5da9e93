/*
 * Marks each server command class with the authorization scheme it uses, and maps that scheme to a
 * factory for everything auth-related. An Api constant carries an account type and an
 * AuthStrategy. The strategy builds the token-fetch command for a login, the delegate and signer
 * bound to a given ServerCommandBase, the response handler that wraps a response with that
 * delegate, and the endpoint builder. Because the annotation is kept at runtime and is inherited,
 * a subclass of an annotated command gets its parent's Api unless it declares its own.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.URLConnection;

import ru.pelraro.auth.AuthTokenUtils;
import ru.pelraro.mailbox.cmd.AbstractCommand;

/**
 * Annotation that declares which authorization mechanism command uses
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@interface Authorization {
    Api api();

    /**
     * Adds credentials to an outgoing request, either as URI query data or on the open connection.
     * Both methods may throw BadSessionException, so callers must handle a session failure at
     * signing time.
     */
    interface AuthSigner {
        void applyToUri(Uri.Builder builder) throws ServerCommandBase.BadSessionException;

        void applyToConnection(URLConnection connection) throws ServerCommandBase.BadSessionException;
    }

    /**
     * Each method in every strategy below returns a newly created object and the strategies hold
     * no fields, so the one instance held by its Api constant serves every command.
     */
    interface AuthStrategy {
        AbstractCommand<?, CommandResult<?>> createCommand(Context context, String login);

        ServerCommandBase.CommandDelegate createDelegate(ServerCommandBase base);

        ServerCommandHandler createHandler(ServerCommandBase.Response response, ServerCommandBase.CommandDelegate delegate);

        AuthUrlBuilder createEndpoint(Context context);

        AuthSigner createSigner(ServerCommandBase base);
    }

    class TornadoStrategy implements AuthStrategy {

        @Override
        public AbstractCommand<?, CommandResult<?>> createCommand(Context context, String login) {
            // This token type must match TORNADO's account type below, since both come from the
            // same getTokenType call.
            return new TokenAuthCommand(context, new TokenAuthCommand.TokenAuthParams(login, AuthTokenUtils.getTokenType("ru.pelraro.mailapp", "ru.pelraro.oauth2.access")));
        }

        @Override
        public ServerCommandBase.CommandDelegate createDelegate(ServerCommandBase base) {
            // Inner-class creation binds the delegate to the command instance that is passed in.
            return base.new TornadoCommandDelegate();
        }

        @Override
        public ServerCommandHandler createHandler(ServerCommandBase.Response response, ServerCommandBase.CommandDelegate delegate) {
            return new TornadoResponseProcessor(response, delegate);
        }

        @Override
        public AuthSigner createSigner(ServerCommandBase base) {
            return base.new TornadoSigner();
        }

        @Override
        public AuthUrlBuilder createEndpoint(Context context) {
            // Both Tornado variants target the new_mail_api endpoint, and the two resource ids
            // supply its default scheme and host.
            return new AuthUrlBuilder(context, "new_mail_api", R.string.new_mail_api_defualt_scheme, R.string.new_mail_api_default_host);
        }
    }

    /**
     * Uses the same delegate, handler and endpoint as TornadoStrategy and differs from it only in
     * the mpop token type and the signer.
     */
    class TornadoMpopStrategy implements AuthStrategy {

        @Override
        public AbstractCommand<?, CommandResult<?>> createCommand(Context context, String login) {
            return new TokenAuthCommand(context, new TokenAuthCommand.TokenAuthParams(login, "ru.pelraro.mpop.token"));
        }

        @Override
        public ServerCommandBase.CommandDelegate createDelegate(ServerCommandBase base) {
            return base.new TornadoCommandDelegate();
        }

        @Override
        public ServerCommandHandler createHandler(ServerCommandBase.Response response, ServerCommandBase.CommandDelegate delegate) {
            return new TornadoResponseProcessor(response, delegate);
        }

        @Override
        public AuthSigner createSigner(ServerCommandBase base) {
            return base.new TornadoMpopSigner();
        }

        @Override
        public AuthUrlBuilder createEndpoint(Context context) {
            return new AuthUrlBuilder(context, "new_mail_api", R.string.new_mail_api_defualt_scheme, R.string.new_mail_api_default_host);
        }
    }

    /**
     * Uses legacy response handling and the mail_api endpoint, but with the mpop token type and
     * its own signer.
     */
    class LegacyMpopStrategy implements AuthStrategy {

        @Override
        public AbstractCommand<?, CommandResult<?>> createCommand(Context context, String login) {
            return new TokenAuthCommand(context, new TokenAuthCommand.TokenAuthParams(login, "ru.pelraro.mpop.token"));
        }

        @Override
        public ServerCommandBase.CommandDelegate createDelegate(ServerCommandBase base) {
            return base.new LegacyCommandDelegate();
        }

        @Override
        public ServerCommandHandler createHandler(ServerCommandBase.Response response, ServerCommandBase.CommandDelegate delegate) {
            return new LegacyRequestHandler(response, delegate);
        }

        @Override
        public AuthSigner createSigner(ServerCommandBase base) {
            return base.new LegacyMpopSigner();
        }

        @Override
        public AuthUrlBuilder createEndpoint(Context context) {
            return new AuthUrlBuilder(context, "mail_api", R.string.mail_api_defualt_scheme, R.string.mail_api_default_host);
        }
    }

    /**
     * Plain legacy auth using the "ru.pelraro" token type.
     */
    class LegacyStrategy implements AuthStrategy {

        @Override
        public AbstractCommand<?, CommandResult<?>> createCommand(Context context, String login) {
            return new TokenAuthCommand(context, new TokenAuthCommand.TokenAuthParams(login, "ru.pelraro"));
        }

        @Override
        public ServerCommandBase.CommandDelegate createDelegate(ServerCommandBase base) {
            return base.new LegacyCommandDelegate();
        }

        @Override
        public ServerCommandHandler createHandler(ServerCommandBase.Response response, ServerCommandBase.CommandDelegate delegate) {
            return new LegacyRequestHandler(response, delegate);
        }

        @Override
        public AuthSigner createSigner(ServerCommandBase base) {
            return base.new LegacySigner();
        }

        @Override
        public AuthUrlBuilder createEndpoint(Context context) {
            // Unlike LegacyMpopStrategy, the default scheme and host come from the auth resources,
            // while the endpoint key stays mail_api.
            return new AuthUrlBuilder(context, "mail_api", R.string.auth_default_scheme, R.string.authstat_default_host);
        }
    }

    /**
     * Each constant's account type equals the token type its strategy's createCommand requests, so
     * change both together.
     */
    enum Api {

        LEGACY("ru.pelraro", new LegacyStrategy()),
        /**
         * This token type is computed once, when the enum class is initialized.
         */
        TORNADO(AuthTokenUtils.getTokenType("ru.pelraro.mailapp", "ru.pelraro.oauth2.access"), new TornadoStrategy()),
        TORNADO_MPOP("ru.pelraro.mpop.token", new TornadoMpopStrategy()),
        LEGACY_MPOP("ru.pelraro.mpop.token", new LegacyMpopStrategy());

        private final String accountType;
        private final transient AuthStrategy strategy;

        Api(String accountType, AuthStrategy strategy) {
            this.accountType = accountType;
            this.strategy = strategy;
        }

        String getAccountType() {
            return accountType;
        }

        AuthStrategy getStrategy() {
            return strategy;
        }
    }
}
