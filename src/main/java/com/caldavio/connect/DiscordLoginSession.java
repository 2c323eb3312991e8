package com.caldavio.connect;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.caldavio.connect.auth.Authorization;
import com.caldavio.connect.errors.NativeError;
import com.caldavio.connect.gson.Serializers;
import com.caldavio.connect.jni.Core;
import com.caldavio.connect.jni.ErrorCallback;
import com.caldavio.connect.jni.LoginSession;

import java.io.Closeable;

import lombok.NonNull;

/**
 * An OAuth2 login in the browser: the authorization page, answered at the redirect URI.
 */
public class DiscordLoginSession implements Closeable {
    protected final LoginSession session;

    protected DiscordLoginSession(@NonNull String redirectUri, @NonNull String[] scopes) {
        this.session = new LoginSession(0, redirectUri, scopes);
    }

    @Override
    public void close() {
        session.close();
    }

    /**
     * The client-side login: this app exchanges the code that the redirect URI receives for a
     * token itself.
     */
    public static class ClientExchange extends DiscordLoginSession {
        public static final int ERROR_SESSION_CLOSED = 1;
        public static final int ERROR_AUTHORIZATION = 2;
        public static final int ERROR_STATE_MISMATCH = 3;
        public static final int ERROR_EXCHANGE = 4;

        private final Request request;

        public ClientExchange(@NonNull Request request) {
            super(request.redirectUri, request.scopes);
            this.request = request;
        }

        /** Opens the authorization page for this app. */
        public void login(@NonNull Activity activity) {
            Uri url = Uri.parse(session.getAuthorizationUrl()).buildUpon()
                    .appendQueryParameter("client_id", String.valueOf(request.clientId)).build();
            activity.startActivity(new Intent(Intent.ACTION_VIEW, url));
        }

        /**
         * Exchanges the code of the redirect for a token; the session is closed afterwards either
         * way. The redirect must carry the state of this session's page.
         */
        public void exchangeAndClose(@NonNull Uri redirect, @NonNull ExchangeCallback callback) {
            try {
                if (!session.isActive()) {
                    callback.onError(ERROR_SESSION_CLOSED, "login session closed");
                    return;
                }
                String error = redirect.getQueryParameter("error");
                if (!TextUtils.isEmpty(error)) {
                    callback.onError(ERROR_AUTHORIZATION, error);
                    return;
                }
                String state = Uri.parse(session.getAuthorizationUrl()).getQueryParameter("state");
                if (!TextUtils.equals(state, redirect.getQueryParameter("state"))) {
                    callback.onError(ERROR_STATE_MISMATCH, "state mismatch");
                    return;
                }
                String grant;
                try {
                    grant = Core.exchangeCode(request.redirectUri, request.scopes, redirect.getQueryParameter("code"));
                } catch (NativeError e) {
                    callback.onError(ERROR_EXCHANGE, e.getMessage());
                    return;
                }
                callback.onTokenGrant(Serializers.gson.fromJson(grant, Authorization.class));
            } finally {
                close();
            }
        }

        /** The app (client id), where the page answers, and the scopes asked for. */
        public static class Request {
            final long clientId;
            final String redirectUri;
            final String[] scopes;

            public Request(long clientId, @NonNull String redirectUri, @NonNull String[] scopes) {
                this.clientId = clientId;
                this.redirectUri = redirectUri;
                this.scopes = scopes;
            }
        }

        public interface ExchangeCallback extends ErrorCallback {
            void onTokenGrant(@NonNull Authorization authorization);
        }
    }
}
