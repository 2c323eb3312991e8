/*
 * Detects an activity opened from a push notification and reports the click. onStart checks the
 * current activity's own intent for a message id extra, and onNewIntent passes any new intent
 * straight on; both paths end in onPushHand. onPushHand acts only on intents whose extras carry
 * form_intl_push set to true. It copies every extra into a JSON object, works out the push type
 * and hands the content, the type and the JSON to the messaging service. It then sets the flag to
 * false on the intent so a later check of the same intent does not report again.
 */
package com.fenvitix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.push.INTLPushType;
import com.fenvitix.core.interfaces.ILifeCycle;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.push.INTLFirebaseMessagingService;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseLifeCycleObserver implements ILifeCycle {

    /**
     * Extra key tested in onStart: a non-empty value is what sends the launch intent on to
     * onPushHand.
     */
    public static final String FROM_PUSH_KEY = "google.message_id";

    /**
     * Tag used only in log lines, marking calls that came from onStart.
     */
    public static final String LOCAL_FROM_START = "from_start";

    /**
     * Tag used only in log lines, marking calls that came from onNewIntent.
     */
    public static final String LOCAL_FROM_ONNEWINTENT = "from_onnewintent";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onNewIntent(Intent data) {
        onPushHand(data, LOCAL_FROM_ONNEWINTENT);
    }

    private void onPushHand(Intent data, String tag){
        if (data != null) {
            INTLLog.d(tag + " FirebaseLifeCycleObserver onPushHand");
            Bundle localIntent = data.getExtras();
            // getExtras hands back a copy, so the false flag is written to the intent itself.
            // Later getExtras calls on this intent then fail this test and the click is not
            // reported twice.
            if (localIntent != null && localIntent.getBoolean("form_intl_push")) {
                data.putExtra("form_intl_push", false);
                JSONObject localExtParam = new JSONObject();
                try {
                    Set<String> keys = localIntent.keySet();
                    for (String key : keys) {
                        // Bundle.get can return any type. If put throws, for example on a
                        // non-finite double, the loop stops at that key but the partly filled
                        // object is still reported.
                        localExtParam.put(key, localIntent.get(key));
                    }
                } catch (JSONException e) {
                    INTLLog.e(tag + " onPushHand build extraJson exception : " + e.getMessage());
                }

                String alert = null;
                int background = -1;
                try {
                    // optString gives null when there is no content. getInt throws when the type
                    // is missing or not numeric, which leaves background at -1 while alert keeps
                    // its value.
                    alert = localExtParam.optString("notification_content", null);
                    background = localExtParam.getInt("notification_background_type");
                } catch (JSONException e) {
                    INTLLog.e("get type extraJson exception : " + e.getMessage());
                }
                // A type of 0, or a missing type (-1), maps to the remote click type. Any other
                // value passes through unchanged, e.g. 3 stays 3.
                int newType = (background == 0 || background == -1) ? INTLPushType.REMOTE_NOTIFICATION_ClICK.getValue() : background;
                INTLFirebaseMessagingService.onPushHandled(alert,  newType, localExtParam.toString());
            }else{
                // Reached both when there are no extras and when the extras lack a true
                // form_intl_push flag.
                INTLLog.e(tag + " intent with null bundle");
            }
        }
    }

    @Override
    public void onStart() {
        Activity activity = INTLSDK.getActivity();
        if (activity != null) {
            Intent data = activity.getIntent();
            if (data != null) {
                Bundle localIntent = data.getExtras();
                if(localIntent != null) {
                    // Only a non-empty message id lets the intent go on; onPushHand then also
                    // requires the form_intl_push flag.
                    if (!TextUtils.isEmpty(localIntent.getString(FROM_PUSH_KEY))) {
                        INTLLog.d(" FirebaseLifeCycleObserver onStart" + localIntent);
                        onPushHand(activity.getIntent(), LOCAL_FROM_START);
                    }
                }
            } else {
                INTLLog.d(" FirebaseLifeCycleObserver onStart intent is null obj");
            }
        }else {
            INTLLog.d(" FirebaseLifeCycleObserver onStart activity is null obj");
        }
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }
}
