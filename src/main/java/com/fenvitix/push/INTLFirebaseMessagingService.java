/*
 * Receives Firebase messages in the app's messaging service and forwards them to the SDK as push
 * results. Each incoming message is first screened against a static record of sent times, then
 * turned into an INTLPushResult with a title/body string in notification_ and the data map in
 * extra_json_, and sent on the receive-notification observer. New tokens go to PushTokenManager,
 * the same sink FirebasePush feeds. onPushHandled gives other code a static way to report a push
 * through the same observer.
 */
package com.fenvitix.push;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fenvitix.api.push.INTLPushResult;
import com.fenvitix.api.push.INTLPushType;
import com.fenvitix.core.INTLMethodID;
import com.fenvitix.core.INTLObserverID;
import com.fenvitix.core.push.PushTokenManager;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.foundation.NDKHelper;
import com.fenvitix.tools.IT;

import java.util.ArrayList;

public class INTLFirebaseMessagingService extends FirebaseMessagingService
{

    /**
     * Static, so it is shared by every service instance for the life of the process; an entry
     * stays until the same sent time arrives again.
     */
    private static ArrayList<Long> alreadyNotifiedTimestamps = new ArrayList<>();

    /**
     * Returns true if a message with this sent time was already seen; the repeated
     * sent time is then removed from the record.
     */
    private boolean isDuplicate(long sentTime)
    {
        // Example: three messages with sent time 100 give false, true, false, because the second
        // removes 100 and the third adds it back. Long.valueOf makes the removal go by value.
        if ( alreadyNotifiedTimestamps.contains( sentTime ) )
        {
            alreadyNotifiedTimestamps.remove( Long.valueOf( sentTime ) );
            return true;
        }
        alreadyNotifiedTimestamps.add( sentTime );
        return false;
    }

    /**
     * Uses a freshly created sequence id because there is no originating request; type is passed
     * through unchanged.
     */
    public static void onPushHandled(String notification, int type, String extra_json)
    {
        INTLLog.d( "FirebasePushReceiver onPushHandled,  content : " + notification );
        INTLPushResult result = new INTLPushResult( 0 );
        result.type_ = type;
        result.method_id_ = INTLMethodID.INTL_METHOD_ID_PUSH_NOTIFICATION_CALLBACK;
        result.notification_ = notification;
        result.extra_json_ = extra_json;
        IT.onPluginRetCallback( INTLObserverID.INTL_OBSERVER_ID_PUSH_RECEIVE_NOTIFICATION_RESULT, result, IT.createSequenceId() );
    }

    @Override
    public void handleIntent(@NonNull Intent intent)
    {
        // The extra marks each intent that passes through this service before the base class
        // handles it.
        intent.putExtra( "form_intl_push", true );
        super.handleIntent( intent );
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        long sentTime = remoteMessage.getSentTime();
        // The duplicate check runs before super, so a repeated sent time also skips the base class
        // handling.
        if ( isDuplicate( sentTime ) )
        {
            INTLLog.w( "INTLFirebaseMessagingService onMessageReceived duplicate sentTime = " + sentTime );
            return;
        }

        super.onMessageReceived( remoteMessage );

        try
        {
            // If the native library is not loaded the message is dropped without a callback, after
            // the base class has already seen it.
            if ( !NDKHelper.checkSOLoaded() )
            {
                return;
            }
            INTLPushResult result = new INTLPushResult( 0 );
            result.method_id_ = INTLMethodID.INTL_METHOD_ID_PUSH_NOTIFICATION_CALLBACK;

            RemoteMessage.Notification notification = remoteMessage.getNotification();
            // A data-only message has no notification; notification_ keeps its default then.
            if ( notification != null )
            {
                // Built by concatenation, so a missing title appears as the text null, e.g.
                // {"title":"null", "body":"hi"}.
                result.notification_ = "{\"title\":\"" + notification.getTitle() + "\", \"body\":\"" + notification.getBody() + "\"}";
            }
            result.type_ = INTLPushType.REMOTE_NOTIFICATION_FOREGROUND
                    .getValue(); // 在前台收到的消息为远程消息 默认INTLPushType.REMOTE_NOTIFICATION_FOREGROUND
            // 获取data中自定义的数据
            if ( remoteMessage.getData()
                              .size() > 0 )
            {
                // Map.toString gives key=value form, not JSON, e.g. data a→1 becomes {a=1}.
                result.extra_json_ = remoteMessage.getData()
                                                  .toString();
            }
            INTLLog.i( "INTLFirebaseMessagingService onMessageReceived success sentTime = " + sentTime + "; " + result );
            // Sent with an empty sequence id, unlike onPushHandled.
            IT.onPluginRetCallback( INTLObserverID.INTL_OBSERVER_ID_PUSH_RECEIVE_NOTIFICATION_RESULT, result, "" );
        }
        catch ( Exception e )
        {
            INTLLog.e( "INTLFirebaseMessagingService onMessageReceived Exception:" + e.getMessage() );
        }
    }

    @Override
    public void onNewToken(String token)
    {
        super.onNewToken( token );
        INTLLog.i( "INTLFirebaseMessagingService onNewToken " + token );
        // 控制台收到新的token更新时调用此方法
        PushTokenManager.getInstance()
                        .refreshToken( token );
    }
}
