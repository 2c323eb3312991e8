/*
 * Builds rich-presence activities from friend-request info, pushes them through the connection's
 * activities manager, and fetches relationships, turning them into person-info lists that go back
 * through IT.onPluginRetCallback. createActivity stores the request's sequence id in a static
 * field, and share later reads it for its log line, so that line carries the id of the latest
 * createActivity call. isRefreshedActivity reads one flag from the request's extra JSON, and the
 * caller uses it to choose between updating an activity in place and sharing it.
 */
package com.fenvitix.wrapper;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.caldavio.connect.DiscordConnect;
import com.caldavio.connect.jni.RelationshipsManager;
import com.caldavio.connect.managers.ActivitiesManager;
import com.caldavio.connect.managers.ActivitiesManagerExt;
import com.caldavio.connect.schema.Activity;
import com.caldavio.connect.schema.Relationship;
import com.caldavio.connect.schema.User;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.api.friend.INTLFriendResult;
import com.fenvitix.api.friend.INTLPersonInfo;
import com.fenvitix.common.DiscordUtil;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscordFriendWrapper {
    /**
     * Written only by createActivity and read only by share, so it stays empty until
     * createActivity has run once.
     */
    private static String sShareSeqId = "";

    /**
     * Returns null, not an empty list, for a null or zero-length array, so the reported friend
     * list is null when there are no relationships; city and country are always empty and gender
     * always 0.
     */
    private static ArrayList<INTLPersonInfo> convertList(Relationship[] relationships) {
        if (relationships == null || relationships.length <= 0)
            return null;
        ArrayList<INTLPersonInfo> list = new ArrayList<>();
        for (int i = 0; i < relationships.length; i++) {
            // Each relationship is assumed to carry a user; its numeric id becomes the openid
            // string through String.valueOf.
            User user = relationships[i].user;
            INTLPersonInfo personInfo = new INTLPersonInfo();
            personInfo.openid_ = String.valueOf(user.id);
            personInfo.user_name_ = user.username;
            personInfo.city_ = "";
            personInfo.country_ = "";
            personInfo.picture_url_ = user.avatar;
            personInfo.gender_ = 0;
            list.add(personInfo);
        }
        return list;
    }

    public static void createActivity(DiscordConnect connect, INTLBaseParams params, INTLFriendReqInfo info) {
        // The assignment inside this log line is what records sShareSeqId; moving it out of the
        // log would still be needed if the log is removed.
        INTLLog.i("[" + (sShareSeqId = params.seq_id_) + "] with args methodID : " + params.method_id_ + ", reqInfo : " + info);
        // Unlike the share flow in DiscordWrapper, the current activity is not cleared before this
        // update.
        Activity activity = createMockActivity(info);
        Log.d("FriendCallback", "updateActivity: " + activity);
        connect.getActivitiesManager().update(activity);
    }

    /**
     * Defaults are start time now, no end time, a fresh random party id, empty texts, keys and
     * secret, and a party of 1 out of 2; each key present in the extra JSON replaces its default.
     */
    public static Activity createMockActivity(INTLFriendReqInfo info) {
        String title = info.title_;
        String description = info.description_;
        long startTimestamp = System.currentTimeMillis();
        String partyId = UUID.randomUUID().toString();
        Long endTimestamp = null;
        String state = "";
        String secret = "";
        String largeImageText = "";
        String largeImageKey = "";
        String smallImageText = "";
        String smallImageKey = "";
        int partyCurSize = 1;
        int partyMax = 2;
        // Optional overrides come from the request's extra JSON
        if (!TextUtils.isEmpty(info.extra_json_)) {
            try {
                // If the JSON cannot be parsed, the constructor throws before any opt call runs,
                // so every default stays as it was.
                JSONObject jsonObject = new JSONObject(info.extra_json_);
                state = jsonObject.optString("state", "");
                startTimestamp = jsonObject.optLong("startTimestamp", System.currentTimeMillis());
                // optLong yields 0 for a missing or non-numeric key, and 0 is treated as "no end
                // time", so an end time of exactly 0 cannot be requested.
                long end = jsonObject.optLong("endTimestamp");
                if (end != 0L)
                    endTimestamp = end;
                largeImageText = jsonObject.optString("largeImageText", "");
                largeImageKey = jsonObject.optString("largeImageKey", "");
                smallImageText = jsonObject.optString("smallImageText", "");
                smallImageKey = jsonObject.optString("smallImageKey", "");
                secret = jsonObject.optString("secret", "");
                partyId = jsonObject.optString("partyId", UUID.randomUUID().toString());
                partyCurSize = jsonObject.optInt("partyCurSize", 1);
                // Example: partyCurSize 3 with partyMax 2 gives a maximum of 3, while partyMax 5
                // stays 5.
                int maxSize = jsonObject.optInt("partyMax", 2);
                // The party can never be smaller than its current size
                partyMax = maxSize <= partyCurSize ? partyCurSize : maxSize;
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }
        Activity.Assets assets = new Activity.Assets(largeImageKey, largeImageText, smallImageKey, smallImageText);
        Activity.Party party = new Activity.Party(partyId, new Activity.Party.Size(partyCurSize, partyMax));
        Activity.Timestamp timestamp = new Activity.Timestamp(startTimestamp, endTimestamp);
        // Join and spectate secrets both derive from the one secret by appending fixed suffixes,
        // so an empty secret still gives two distinct non-empty values.
        Activity.Secrets secrets = new Activity.Secrets(secret + "![join]", secret + "![spec]");
        // The activity is of type Playing under the app id from DiscordUtil, with title and
        // description from the request, state from the extra JSON, Android, iOS and desktop as
        // supported platforms, and the join flag set.
        Activity activity = new Activity(Activity.Type.Playing, DiscordUtil.getDiscordAPPID(), title, Activity.Platform.ANDROID, Arrays.asList(new Activity.Platform[] { Activity.Platform.ANDROID, Activity.Platform.IOS, Activity.Platform.DESKTOP }), null, state, description, timestamp, assets, party, secrets, Activity.FLAG_JOIN);
        return activity;
    }

    /**
     * Both callbacks report through IT.onPluginRetCallback first and only then post
     * QUERY_FRIENDS_ERROR or QUERY_FRIENDS_SUCCESS; the handler uses that message to clear its
     * busy flag and any pending messages.
     */
    public static void getRelationships(final DiscordConnect discordConnect, final INTLBaseParams baseParams, final DiscordWrapper.FriendHandler mFriendHandler) {
        discordConnect.getRelationshipsManager().get(true, new RelationshipsManager.GetCallback() {
            public void onError(int ret_code_, @NonNull String ret_msg_) {
                INTLLog.i("[" + baseParams.seq_id_ + "] discord queryFriends error");
                INTLFriendResult result = new INTLFriendResult();
                result.ret_code_ = 9999;
                result.ret_msg_ = IT.getRetMsg(9999);
                result.method_id_ = 203;
                // The service's own code and message are passed through next to the generic 9999
                // code, so the caller can still see the underlying cause.
                result.third_code_ = ret_code_;
                result.third_msg_ = ret_msg_;
                IT.onPluginRetCallback(202, result, baseParams.seq_id_);
                mFriendHandler.sendEmptyMessage(DiscordWrapper.QUERY_FRIENDS_ERROR);
            }

            public void onRelationshipGet(@NonNull Relationship[] relationships) {
                INTLLog.i("[" + baseParams.seq_id_ + "] discord queryFriends finish");
                INTLFriendResult result = new INTLFriendResult();
                // An empty relationship array gives a null list here, even though ret_code_ is 0.
                result.friend_info_list_ = DiscordFriendWrapper.convertList(relationships);
                result.ret_code_ = 0;
                result.ret_msg_ = IT.getRetMsg(0);
                result.method_id_ = 203;
                IT.onPluginRetCallback(202, result, baseParams.seq_id_);
                mFriendHandler.sendEmptyMessage(DiscordWrapper.QUERY_FRIENDS_SUCCESS);
            }
            });
    }

    /**
     * Returns false for null info, empty extra JSON, unparseable JSON or a missing key; org.json's
     * optBoolean also accepts the string "true" in any case.
     */
    public static boolean isRefreshedActivity(INTLFriendReqInfo info) {
        boolean refreshState = false;
        if (info == null || TextUtils.isEmpty(info.extra_json_)) {
            return refreshState;
        }
        try {
            refreshState = new JSONObject(info.extra_json_).optBoolean("refreshState");
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return refreshState;
    }

    /**
     * Runs the JOIN share action on the current Android activity and returns its result;
     * DiscordWrapper turns that result into INVITE_SUCCESS or INVITE_ERROR, and the success log
     * uses the id stored by createActivity.
     */
    public static boolean share(DiscordConnect connect) {
        String seqId = sShareSeqId;
        boolean shared = ActivitiesManagerExt.shareAction(connect.getActivitiesManager(), INTLSDK.getActivityCur(), ActivitiesManager.ActionType.JOIN);
        if (shared)
            INTLLog.i("[" + seqId + "] discord share finish");
        return shared;
    }
}
