/*
 * Handles activity events and wakeup intents for the QQ plugin. Activity results and destroy
 * events go to every handler in a process-wide static SparseArray; the other lifecycle callbacks
 * do nothing. notifyReceiveIntent turns an intent whose extras mark platform qq_m into an auth
 * wakeup result. The result carries the openid and tokens as plugin data and the full extras as
 * extra JSON. It is sent to the wakeup observer under a new sequence id.
 */
package com.fenvitix;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.core.INTLMethodID;
import com.fenvitix.core.INTLObserverID;
import com.fenvitix.core.interfaces.IActivityEventHandler;
import com.fenvitix.core.interfaces.ILifeCycle;
import com.fenvitix.core.interfaces.IWakeup;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import org.json.JSONException;
import org.json.JSONObject;

public class QQLifeCycleObserver implements ILifeCycle, IWakeup {

    /**
     * Static and public, so every instance and any other class share it. Null values are skipped
     * by both loops.
     */
    public static SparseArray<IActivityEventHandler> mQQMessageQueue = new SparseArray<IActivityEventHandler>();
    public static final int QQ_LOGIN_CALLBACK = 1;
    public static final int QQ_FRIEND_CALLBACK = 2;

    public static final String PARAMS = "params";

    public void onCreate(Bundle savedInstanceState) {

    }

    public void onStart() {

    }

    public void onResume() {

    }

    public void onPause() {

    }

    public void onStop() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        INTLLog.d("onActivityResult requestCode : " + requestCode + ", resultCode : " + resultCode + ", mQQMessageQueue.size() : " + mQQMessageQueue.size());
        // Goes in ascending key order, so the handler under the lower key receives the result
        // first.
        for (int i = 0; i < mQQMessageQueue.size(); ++i) {
            IActivityEventHandler worker = mQQMessageQueue.valueAt(i);
            if (worker != null) {
                worker.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void onSaveInstanceState(@NonNull Bundle outState) {

    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

    }

    public void onDestroy() {
        INTLLog.d("onDestroy, mQQMessageQueue.size() : " + mQQMessageQueue.size());
        for (int i = 0; i < mQQMessageQueue.size(); ++i) {
            IActivityEventHandler worker = mQQMessageQueue.valueAt(i);
            if (worker != null) {
                worker.onDestroy();
            }
        }
    }

    public void onNewIntent(Intent newItent) {

    }

    public void notifyReceiveIntent(Intent data) {
        INTLLog.d("QQlifeCycle notifyReceiveIntent start");
        try {
            // The extras are turned into JSON text first. That same string is stored later under
            // PARAMS, so the observer gets every original extra.
            String jsonStr = IT.bundleToJson(data.getExtras());
            JSONObject jsonObj = new JSONObject(jsonStr);
            // get throws JSONException when platform is absent, so such intents end in the catch
            // log. Any other platform value returns without a log.
            if (!jsonObj.get("platform").equals("qq_m")) {
                return;
            }
            INTLAuthPluginResult result = new INTLAuthPluginResult(INTLMethodID.INTL_METHOD_ID_AUTH_WAKEUP);
            result.seq_id_ = IT.createSequenceId();
            result.channel_ = QQAgent.INTL_QQ_CHANNEL;
            result.channelid_ = QQAgent.INTL_QQ_CHANNEL_ID;
            // openid, atoken and ptoken are all required. If any one is missing, the call throws
            // and nothing is delivered.
            result.channel_openid_ = jsonObj.getString("openid");
            JSONObject pluginData = new JSONObject();
            pluginData.put("openid", jsonObj.get("openid"));
            pluginData.put("access_token", jsonObj.get("atoken"));
            pluginData.put("pay_token", jsonObj.get("ptoken"));
            result.plugin_data_ = pluginData.toString();

            JSONObject extrData = new JSONObject();
            // The extras JSON goes in as a string value, so it is encoded a second time inside
            // extra_json_.
            extrData.put(PARAMS, jsonStr);
            result.extra_json_ = extrData.toString();

            IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_AUTH_WAKE_UP, result, result.seq_id_);
        } catch (JSONException e) {
            INTLLog.e("QQ makeLoginWakeupRet json op error : " + e.getMessage());
        }
    }

}
