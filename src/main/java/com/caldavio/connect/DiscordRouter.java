/*
 * Turns an incoming deeplink Intent into an Action and hands it to the event handler. The boolean
 * tells the caller whether the intent was consumed. It is false for a foreign action, a missing
 * URI or a URL the native Router rejects, and true only after onAction has run.
 */
package com.caldavio.connect;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.caldavio.connect.errors.NativeError;
import com.caldavio.connect.jni.Router;
import com.caldavio.connect.schema.Action;

import java.util.Objects;

import lombok.NonNull;

public class DiscordRouter {
    public static boolean routeDeeplink(@NonNull Intent deeplinkIntent, @NonNull DiscordConnect.EventHandler eventHandler) {
        if (!Objects.equals(deeplinkIntent.getAction(), Constants.ACTION_SDK))
            return false;

        Uri data = deeplinkIntent.getData();
        if (data == null)
            return false;

        Action action;
        try {
            // Both native parse failures are only logged at debug level, so a bad link is dropped
            // without reaching the handler.
            action = Router.route(data.toString());
        } catch (NativeError.InvalidActionUrl err) {
            Log.d(Constants.LOG_TAG, "Bad url", err);
            return false;
        } catch (NativeError.UnsupportedAction err) {
            Log.d(Constants.LOG_TAG, "Error parsing route", err);
            return false;
        }

        eventHandler.onAction(action);

        return true;
    }
}
