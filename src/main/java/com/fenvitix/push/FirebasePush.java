/*
 * Bridges the SDK's push interface onto Firebase Cloud Messaging. Construction starts a token
 * fetch whose result goes to PushTokenManager, and the interface methods report their outcome
 * through IT.onPluginRetCallback on the push base result observer, tagged with the caller's
 * seq_id_ and method_id_ so replies can be matched to requests. Token and topic operations are
 * asynchronous Firebase tasks, so the reply is built inside their completion listeners after the
 * method has already returned. setTag and deleteTag run isGooglePlayServiceAvailable first and
 * stop when it fails. Local notification calls reply at once without touching Firebase.
 */
package com.fenvitix.push;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.push.INTLLocalNotification;
import com.fenvitix.core.INTLObserverID;
import com.fenvitix.core.push.PushInterface;
import com.fenvitix.core.push.PushTokenManager;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

public class FirebasePush implements PushInterface
{
    private static final String INTL_LABEL = "INTL";

    /**
     * Construction has side effects: it starts an asynchronous token request and reports plugin
     * info, so every new instance repeats both.
     */
    public FirebasePush()
    {
        INTLLog.i( "constructor" );
        initFirebase();
        IT.reportPlugin( "INTLFirebase", "1.24.06.336", "Firebase", "21.0.0", "" );
    }

    /**
     * Only a successful task reaches PushTokenManager; a failed task is ignored here, and no
     * callback is sent because there is no request seq_id_ at construction time.
     */
    private void initFirebase()
    {
        INTLLog.i( "init" );
        // 获取firebase的token
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener( new OnCompleteListener<String>()
                {
                    @Override
                    public void onComplete(@NonNull Task<String> task)
                    {
                        if ( task.isSuccessful() )
                        {
                            INTLLog.i( "FirebaseInstanceId token = " + task.getResult() );
                            PushTokenManager.getInstance()
                                            .refreshToken( task.getResult() );
                        }
                    }
                } );
    }

    @Override
    public void addLocalNotification(final INTLBaseParams params, INTLLocalNotification localNotification)
    {
        INTLLog.i( "[" + params.seq_id_ + "] entry, localNotification : " + localNotification );
        // Replies at once with the fixed codes 7 and -1; the shown code neither schedules nor
        // stores the notification, and method_id_ is copied so the reply matches the request.
        INTLResult result = new INTLResult( 7, -1, "" );
        result.method_id_ = params.method_id_;

        IT.onPluginRetCallback( INTLObserverID.INTL_OBSERVER_ID_PUSH_BASE_RESULT, result, params.seq_id_ );
    }

    @Override
    public void clearLocalNotifications(final INTLBaseParams params)
    {
        INTLLog.i( "[" + params.seq_id_ + "] entry" );
        // Same fixed immediate reply as addLocalNotification; nothing is cleared by the shown
        // code.
        INTLResult result = new INTLResult( 7, -1, "" );
        result.method_id_ = params.method_id_;
        IT.onPluginRetCallback( INTLObserverID.INTL_OBSERVER_ID_PUSH_BASE_RESULT, result, params.seq_id_ );
    }

    @Override
    public void deleteTag(final INTLBaseParams params, String tag)
    {
        INTLLog.i( " [ " + params.seq_id_ + " ] entry, tag : " + tag );

        // The check has already sent its own error reply, so returning without another callback
        // keeps the caller to one reply for this seq_id_.
        if ( !isGooglePlayServiceAvailable( params ) )
        {
            return;
        }
        // Unsubscription completes later, so deleteTag returns before the outcome is known and the
        // reply is sent from the listener.
        FirebaseMessaging.getInstance().unsubscribeFromTopic( tag )
                         .addOnCompleteListener( new OnCompleteListener<Void>()
                         {
                             @Override
                             public void onComplete(@NonNull Task<Void> task)
                             {

                                 if ( task.isSuccessful() )
                                 {
                                     INTLLog.i( " [ " + params.seq_id_ + " ] unsubscribeFromTopic success" );

                                     IT.onPluginRetCallback( INTLObserverID.INTL_OBSERVER_ID_PUSH_BASE_RESULT, new INTLResult( params.method_id_, 0 ), params.seq_id_ );
                                 }
                                 else
                                 {
                                     Throwable throwable = task.getException();
                                     INTLLog.i( " [ " + params.seq_id_ + " ] unsubscribeFromTopic failed " + ( throwable != null ? throwable.getMessage() : "" ) );
                                     // Failure reports 9999; third_msg_ gets the exception text
                                     // only when an exception object exists, otherwise it keeps
                                     // the constructor default.
                                     INTLResult result = new INTLResult( params.method_id_, 9999 );
                                     if ( throwable != null )
                                     {
                                         result.third_msg_ = throwable.getMessage();
                                     }
                                     IT.onPluginRetCallback( INTLObserverID.INTL_OBSERVER_ID_PUSH_BASE_RESULT, result, params.seq_id_ );
                                 }
                             }
                         } );
    }

    /**
     * Returns true only when an activity exists and Google Play services report SUCCESS. The
     * missing activity path and the unavailable path each send the 9999 error callback
     * themselves.
     */
    public boolean isGooglePlayServiceAvailable(INTLBaseParams params)
    {
        // 检测GMS服务是否可用，如果不可用，setTag,deleteTag等一些操作不能执行，需要给回调
        Context activity = INTLSDK.getActivity();
        // The activity is needed only to obtain an application context for the availability query.
        if ( activity == null )
        {
            INTLLog.e( "[" + params.seq_id_ + "] INTLSDK.getActivity() is null" );
            INTLResult result = new INTLResult( params.method_id_, 9999 );
            result.third_msg_ = "INTLSDK.getActivity() is null";
            IT.onPluginRetCallback( INTLObserverID.INTL_OBSERVER_ID_PUSH_BASE_RESULT, result, params.seq_id_ );
            return false;
        }
        int isGMSAvailable = GoogleApiAvailabilityLight.getInstance()
                                                       .isGooglePlayServicesAvailable( activity.getApplicationContext() );
        // Any status other than SUCCESS counts as unavailable, including states the user could
        // resolve by updating Play services; the raw status goes into third_code_ so the caller
        // can tell them apart.
        if ( isGMSAvailable != ConnectionResult.SUCCESS )
        {
            INTLLog.e( "[" + params.seq_id_ + "] GoogleApiAvailability error:" + isGMSAvailable );
            INTLResult result = new INTLResult( params.method_id_, 9999 );
            result.third_code_ = isGMSAvailable;
            result.third_msg_ = "google api not available";

            IT.onPluginRetCallback( INTLObserverID.INTL_OBSERVER_ID_PUSH_BASE_RESULT, result, params.seq_id_ );
            return false;
        }
        else
        {
            return true;
        }
    }

    @Override
    public void registerPush(final INTLBaseParams params, String account)
    {
        INTLLog.i( "[" + params.seq_id_ + "] entry, account : " + account );
        // The try covers only the synchronous setup of the token request; an exception thrown
        // later inside the listener is not caught by it.
        try
        {
            INTLLog.i( "[" + params.seq_id_ + "] getInstanceId start" );
            FirebaseMessaging.getInstance().getToken()
                             .addOnCompleteListener( new OnCompleteListener<String>()
                             {
                                 @Override
                                 public void onComplete(@NonNull Task<String> task)
                                 {
                                     INTLResult result;

                                     if ( task.isSuccessful() )
                                     {
                                         INTLLog.i( "[" + params.seq_id_ + "] getInstanceId success, token = " + task.getResult() );

                                         // On success both codes are 0 and the token is wrapped by
                                         // string concatenation, e.g. token abc gives extra_json_
                                         // {"pushToken":"abc"}.
                                         result = new INTLResult( 0, 0, "" );
                                         result.method_id_ = params.method_id_;
                                         result.extra_json_ = "{\"pushToken\":\"" + task.getResult() + "\"}";
                                         INTLLog.i( "[" + params.seq_id_ + "] push token = " + task.getResult() );
                                     }
                                     else
                                     {
                                         INTLLog.w( "[" + params.seq_id_ + "] getInstanceId failed, message = " + task.getException()
                                                                                                                        .getMessage() );
                                         // Failure sets both codes to 9999 and uses the exception
                                         // message as the result text.
                                         result = new INTLResult( 9999, 9999, task.getException().getMessage() );
                                         result.method_id_ = params.method_id_;
                                     }
                                     IT.onPluginRetCallback( INTLObserverID.INTL_OBSERVER_ID_PUSH_BASE_RESULT, result, params.seq_id_ );
                                 }
                             } );
        }
        catch ( Exception e )
        {
            INTLLog.w( "[" + params.seq_id_ + "] Exception " + e.getMessage() );

            // A synchronous exception is reported with -1 codes and its message, so the caller
            // still gets a reply when the request cannot even be started.
            INTLResult result = new INTLResult( -1, -1, e.getMessage() );
            result.method_id_ = params.method_id_;
            IT.onPluginRetCallback( INTLObserverID.INTL_OBSERVER_ID_PUSH_BASE_RESULT, result, params.seq_id_ );
        }
    }

    @Override
    public void setTag(final INTLBaseParams params, String tag)
    {
        INTLLog.i( " [ " + params.seq_id_ + " ] entry, tag : " + tag );

        // Mirrors deleteTag: the availability check replies on failure, and the subscription
        // outcome arrives later in the listener.
        if ( !isGooglePlayServiceAvailable( params ) )
        {
            return;
        }

        FirebaseMessaging.getInstance().subscribeToTopic( tag )
                         .addOnCompleteListener( new OnCompleteListener<Void>()
                         {
                             @Override
                             public void onComplete(@NonNull Task<Void> task)
                             {
                                 if ( task.isSuccessful() )
                                 {
                                     INTLLog.i( "[" + params.seq_id_ + "] subscribeToTopic success " );
                                     IT.onPluginRetCallback( INTLObserverID.INTL_OBSERVER_ID_PUSH_BASE_RESULT, new INTLResult( params.method_id_, 0 ), params.seq_id_ );
                                 }
                                 else
                                 {
                                     Throwable throwable = task.getException();
                                     INTLLog.w( "[" + params.seq_id_ + "] subscribeToTopic failed " + ( throwable != null ? throwable.getMessage() : "" ) );
                                     // As in deleteTag, third_msg_ is filled only when the task
                                     // carries an exception.
                                     INTLResult result = new INTLResult( params.method_id_, 9999 );
                                     if ( throwable != null )
                                     {
                                         result.third_msg_ = throwable.getMessage();
                                     }
                                     IT.onPluginRetCallback( INTLObserverID.INTL_OBSERVER_ID_PUSH_BASE_RESULT, result, params.seq_id_ );
                                 }
                             }
                         } );
    }

    @Override
    public void unregisterPush(final INTLBaseParams params)
    {
        INTLLog.i( "[" + params.seq_id_ + "] entry" );

        // Unlike setTag and deleteTag, no Play services availability check runs first; the reply
        // depends only on how the delete task completes.
        FirebaseMessaging.getInstance().deleteToken()
                         .addOnCompleteListener( new OnCompleteListener<Void>()
                         {
                             @Override
                             public void onComplete(@NonNull Task<Void> task)
                             {
                                 INTLResult result;
                                 if ( task.isSuccessful() )
                                 {
                                     INTLLog.i( "[" + params.seq_id_ + "] unregister push success" );
                                     // Success and failure use fixed messages rather than
                                     // exception text, with both codes 0 or both 9999.
                                     result = new INTLResult( 0, 0, "unregister push success" );
                                 }
                                 else
                                 {
                                     INTLLog.i( "[" + params.seq_id_ + "] unregister push failed" );
                                     result = new INTLResult( 9999, 9999, "unregister push failed" );
                                 }
                                 // Set after the branch so both outcomes carry the caller's
                                 // method_id_.
                                 result.method_id_ = params.method_id_;
                                 IT.onPluginRetCallback( INTLObserverID.INTL_OBSERVER_ID_PUSH_BASE_RESULT, result, params.seq_id_ );
                             }
                         } );
    }
}
