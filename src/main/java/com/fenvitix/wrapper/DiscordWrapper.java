/*
 * Routes friend-list queries and activity shares through one Handler on the main looper, and lets
 * only one operation run at a time. The public methods only post messages. The handler sets
 * isDoingProcess and drops new requests while it is set, makes the connection on a single-thread
 * executor when needed, and then runs FriendCallback.callback. Every ending message (success,
 * error, timeout, need-login, not-supported) removes all pending messages and clears the flag, so
 * each operation gives one report. A share updates the activity, then polls every 200 ms until the
 * live activity has the same party id before it opens the share action. login and logout drop the
 * connection and stored data.
 */
package com.fenvitix.wrapper;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.caldavio.connect.DiscordAndroidStorageManager;
import com.caldavio.connect.DiscordConnect;
import com.caldavio.connect.StorageManager;
import com.caldavio.connect.schema.Activity;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.auth.DiscordCallbackActivity;
import com.fenvitix.common.DiscordAccountManager;
import com.fenvitix.common.DiscordUtil;
import com.fenvitix.foundation.INTLLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class DiscordWrapper {
    private static final String DISCORD_DB_NAME = "intl_discord_sp";

    /**
     * Message codes for FriendHandler; QUERY_FRIENDS_ERROR and QUERY_FRIENDS_SUCCESS are also
     * posted from DiscordFriendWrapper when a relationship fetch ends.
     */
    private static final int FRIEND_SHARE = 2;

    private static final int GET_CURRENT_ACT = 4;

    private static final int INVITE_ERROR = 3;

    private static final int INVITE_SUCCESS = 5;

    public static final int NEED_LOGIN = 8;

    public static final int NOT_SUPPORT = 16;

    private static final int QUERY_FRIENDS = 1;

    public static final int QUERY_FRIENDS_ERROR = 7;

    public static final int QUERY_FRIENDS_SUCCESS = 6;

    private static final String TAG = "DiscordWrapper";

    public static final int TIME_OUT = 9;

    /**
     * Null until login is called; it is only kept here and handed out through getLoginParam.
     */
    private INTLBaseParams loginParams;

    /**
     * The activity last built for a share; GET_CURRENT_ACT compares its party id with the live
     * activity to tell when the update has taken effect.
     */
    private Activity mCurrentDiscordActivity;

    /**
     * Null until createConnect connects and again after logout; it is written on the executor
     * thread and read on the main looper.
     */
    private DiscordConnect mDiscordConnect;

    private final FriendHandler mFriendHandler;

    private ScheduledExecutorService mScheduledThreadPool;

    /**
     * One worker thread, so connection attempts never overlap and run in the order they were
     * submitted.
     */
    private ExecutorService mSingleThreadPool;

    private StorageManager mStorageManager;

    /**
     * The handler is bound to the given activity's main looper, so handleMessage always runs on
     * that thread; storage uses INTLSDK's application context, and no connection is made until the
     * first operation.
     */
    public DiscordWrapper(android.app.Activity activity) {
        DiscordConnect.initialize();
        this.mFriendHandler = new FriendHandler(activity.getMainLooper());
        this.mSingleThreadPool = Executors.newSingleThreadExecutor();
        this.mStorageManager = new DiscordAndroidStorageManager(INTLSDK.getActivity().getApplicationContext(), DISCORD_DB_NAME);
        Log.d(TAG, "DiscordWrapper: " + Thread.currentThread().getName());
    }

    public DiscordConnect getDiscordConnect() {
        return this.mDiscordConnect;
    }

    public INTLBaseParams getLoginParam() {
        return this.loginParams;
    }

    /**
     * Without an auth token the request ends at once as NEED_LOGIN with arg1 1, which takes the
     * query error path; otherwise the request is queued as a QUERY_FRIENDS callback.
     */
    public void getRelationships(INTLBaseParams params) {
        Message message = new Message();
        if (TextUtils.isEmpty(INTLAuth.getAuthResult().token_)) {
            message.what = NEED_LOGIN;
            message.obj = params.seq_id_;
            message.arg1 = 1;
            this.mFriendHandler.sendMessage(message);
        } else {
            message.what = QUERY_FRIENDS;
            message.obj = new FriendCallback(QUERY_FRIENDS, params);
            this.mFriendHandler.sendMessage(message);
        }
    }

    public StorageManager getStorageManager() {
        return this.mStorageManager;
    }

    /**
     * logout runs first so that an old connection and its stored data cannot outlive a new login;
     * the params are then kept and the login runs inside DiscordCallbackActivity, started from the
     * current activity.
     */
    public void login(INTLBaseParams loginParams, String permissions) {
        logout();
        this.loginParams = loginParams;
        Intent intent = new Intent(INTLSDK.getActivity(), DiscordCallbackActivity.class);
        intent.putExtra("action", "discord_login");
        intent.putExtra("permissions", permissions);
        INTLSDK.getActivityCur().startActivity(intent);
    }

    /**
     * With the connection null, the next query or share goes through createConnect and connects
     * again from the cleared storage.
     */
    public void logout() {
        DiscordAccountManager.discordConnectInvalidate();
        this.mStorageManager.clear();
        this.mDiscordConnect = null;
    }

    /**
     * Without a token this ends as NEED_LOGIN with arg1 2, which reports through friendError
     * rather than queryError.
     */
    public void share(INTLBaseParams params, INTLFriendReqInfo info) {
        Log.d(TAG, "share: " + params.seq_id_);
        Message message = new Message();
        if (TextUtils.isEmpty(INTLAuth.getAuthResult().token_)) {
            message.what = NEED_LOGIN;
            message.obj = params.seq_id_;
            message.arg1 = 2;
            this.mFriendHandler.sendMessage(message);
        } else {
            boolean refreshed = DiscordFriendWrapper.isRefreshedActivity(info);
            // A refresh clears the busy flag before it is queued, so it is accepted even while
            // another share is running.
            if (refreshed)
                this.mFriendHandler.isDoingProcess = false;
            message.obj = new FriendCallback(FRIEND_SHARE, params, info);
            message.what = FRIEND_SHARE;
            this.mFriendHandler.sendMessage(message);
            // A refresh reports its result inside callback() without delay, so only a full share
            // gets the timeout; the 8000 ms TIME_OUT is removed by whichever ending message
            // arrives first.
            if (!refreshed) {
                // Report a timeout if the share does not complete in time
                message = Message.obtain();
                message.what = TIME_OUT;
                message.obj = params.seq_id_;
                this.mFriendHandler.sendMessageDelayed(message, 8000L);
            }
        }
    }

    /**
     * Holds the params and request of the operation in progress; isDoingProcess is the gate that
     * QUERY_FRIENDS and FRIEND_SHARE check and that every ending message clears.
     */
    class FriendHandler extends Handler {
        INTLFriendReqInfo isDoingReqInfo;

        INTLBaseParams isDoingParams;

        boolean isDoingProcess = false;

        public FriendHandler(Looper looper) {
            super(looper);
        }

        /**
         * A query failure reports 9999 through queryError and then clears the gate; a share
         * failure, or a null callback, goes through INVITE_ERROR, which reports through
         * friendError.
         */
        private void sendConnectError(String seqId, FriendCallback callback) {
            if (callback != null && callback.mWhat == QUERY_FRIENDS) {
                DiscordUtil.queryError(seqId, 9999);
                sendEmptyMessage(QUERY_FRIENDS_ERROR);
            } else {
                sendEmptyMessage(INVITE_ERROR);
            }
        }

        /**
         * The connection is created only when none exists. callback.callback() then runs on the
         * executor thread, not the main looper. A query that gets no connection ends with
         * QUERY_FRIENDS_ERROR (7); any exception of a share becomes INVITE_ERROR (3).
         */
        private void createConnect(final String seqId, final FriendCallback callback) {
            DiscordWrapper.this.mSingleThreadPool.submit(new Runnable() {
                        public void run() {
                            try {
                                if (DiscordWrapper.this.mDiscordConnect == null) {
                                    // Every event override only calls the superclass, so
                                    // connection and activity events keep the base handler's
                                    // behaviour.
                                    DiscordWrapper.this.mDiscordConnect = DiscordConnect.connectSync(DiscordWrapper.this.mStorageManager, new DiscordConnect.EventHandler() {
                                                public void onActivityCleared() {
                                                    super.onActivityCleared();
                                                }

                                                public void onActivitySet() {
                                                    super.onActivitySet();
                                                }

                                                public void onActivitySetFailed(String error) {
                                                    super.onActivitySetFailed(error);
                                                }

                                                public void onConnectFailed(String error) {
                                                    super.onConnectFailed(error);
                                                }

                                                public void onConnected() {
                                                    super.onConnected();
                                                }
                                            });
                                    // Account tracking starts only for a connection that
                                    // connectSync actually returned.
                                    if (DiscordWrapper.this.mDiscordConnect != null)
                                        DiscordAccountManager.discordConnectStart(DiscordWrapper.this.mDiscordConnect);
                                }
                                // A share that still has no connection posts nothing here; a full
                                // share then ends through the TIME_OUT that share queued.
                                if (DiscordWrapper.this.mDiscordConnect != null && callback != null)
                                    callback.callback();
                                else if (callback != null && callback.mWhat == QUERY_FRIENDS)
                                    DiscordWrapper.FriendHandler.this.sendConnectError(seqId, callback);
                            } catch (Exception exception) {
                                DiscordWrapper.FriendHandler.this.sendConnectError(seqId, callback);
                            }
                        }
                    });
        }

        /**
         * The callback runs at once on the main looper only when no authorization update is needed
         * and a connection exists; otherwise it goes through createConnect, which keeps an
         * existing connection and only moves the call onto the executor.
         */
        private void friendCallback(FriendCallback callback, String seqId) {
            if (!DiscordUtil.checkUpdateAuthorization() && DiscordWrapper.this.mDiscordConnect != null) {
                callback.callback();
            } else {
                createConnect(seqId, callback);
            }
        }

        public void handleMessage(@NonNull Message message) {
            int what = message.what;
            switch (what) {
                default:
                    return;
                // Uses isDoingParams, which FRIEND_SHARE filled in before posting this message,
                // and reports code 7.
                case NOT_SUPPORT:
                    removeCallbacksAndMessages(null);
                    this.isDoingProcess = false;
                    DiscordUtil.friendError(this.isDoingParams.seq_id_, 7);
                    return;
                case QUERY_FRIENDS: {
                    // A query or share that arrives while another is running is dropped with no
                    // reply of its own.
                    if (this.isDoingProcess)
                        return;
                    this.isDoingProcess = true;
                    FriendCallback callback = (FriendCallback) message.obj;
                    this.isDoingParams = callback.mParams;
                    friendCallback(callback, this.isDoingParams.seq_id_);
                    return;
                }
                case FRIEND_SHARE: {
                    if (this.isDoingProcess)
                        return;
                    this.isDoingProcess = true;
                    FriendCallback callback = (FriendCallback) message.obj;
                    this.isDoingParams = callback.mParams;
                    this.isDoingReqInfo = callback.mReqInfo;
                    // Only request type 10003 goes on to the connection; any other type is logged
                    // and ended through a separate NOT_SUPPORT message.
                    if (this.isDoingReqInfo.type_ == 10003) {
                        friendCallback(callback, callback.mParams.seq_id_);
                    } else {
                        INTLLog.w("[" + callback.mParams.seq_id_ + "] ,no support for discord share type : " + callback.mReqInfo.type_);
                        sendEmptyMessage(NOT_SUPPORT);
                    }
                    return;
                }
                case INVITE_ERROR:
                    // Removing every message here also cancels the pending TIME_OUT and any
                    // GET_CURRENT_ACT poll, so no second report follows.
                    removeCallbacksAndMessages(null);
                    this.isDoingProcess = false;
                    DiscordUtil.friendError(this.isDoingParams.seq_id_, 9999);
                    return;
                case GET_CURRENT_ACT: {
                    // Poll until the updated activity is live, then open the share action
                    if (DiscordWrapper.this.mDiscordConnect == null) {
                        sendEmptyMessage(INVITE_ERROR);
                        return;
                    }
                    Activity activity = DiscordWrapper.this.mDiscordConnect.getActivitiesManager().get();
                    // The party id is a fresh UUID unless the extra JSON gives one, so a matching
                    // id shows that the service now holds the activity just set; polling has no
                    // limit of its own apart from TIME_OUT, which removes the next poll.
                    if (activity != null && DiscordWrapper.this.mCurrentDiscordActivity != null && activity.getParty().id.equals(DiscordWrapper.this.mCurrentDiscordActivity.party.id)) {
                        Log.d(TAG, "run: " + activity.getParty().id);
                        boolean shared = DiscordFriendWrapper.share(DiscordWrapper.this.mDiscordConnect);
                        Log.d(TAG, "scheduleAtFixedRate: " + shared);
                        if (shared) {
                            sendEmptyMessage(INVITE_SUCCESS);
                        } else {
                            sendEmptyMessage(INVITE_ERROR);
                        }
                    } else {
                        sendEmptyMessageDelayed(GET_CURRENT_ACT, 200L);
                    }
                    return;
                }
                // Success is reported with code 0 through the same friendError path as failures.
                case INVITE_SUCCESS:
                    removeCallbacksAndMessages(null);
                    this.isDoingProcess = false;
                    DiscordUtil.friendError(this.isDoingParams.seq_id_, 0);
                    return;
                // The query result was already reported by DiscordFriendWrapper.getRelationships,
                // so these only end the operation.
                case QUERY_FRIENDS_SUCCESS:
                case QUERY_FRIENDS_ERROR:
                    removeCallbacksAndMessages(null);
                    this.isDoingProcess = false;
                    return;
                case NEED_LOGIN:
                    removeCallbacksAndMessages(null);
                    this.isDoingProcess = false;
                    if (message.arg1 == 1) {
                        DiscordUtil.queryError((String) message.obj, 10);
                    } else {
                        DiscordUtil.friendError((String) message.obj, 10);
                    }
                    return;
                // Takes the seq id from the message that share queued, not from isDoingParams.
                case TIME_OUT:
                    removeCallbacksAndMessages(null);
                    this.isDoingProcess = false;
                    DiscordUtil.friendError((String) message.obj, 6);
                    break;
            } 
        }
    }

    /**
     * Bundles the message code, params and request so that the work can wait until a connection
     * exists; callback() may run on the main looper or on the executor thread.
     */
    class FriendCallback {
        private INTLBaseParams mParams;

        private INTLFriendReqInfo mReqInfo;

        private int mWhat;

        public FriendCallback(int what, INTLBaseParams params) {
            this(what, params, null);
        }

        public FriendCallback(int what, INTLBaseParams params, INTLFriendReqInfo reqInfo) {
            this.mParams = params;
            this.mWhat = what;
            this.mReqInfo = reqInfo;
        }

        /**
         * A share builds the activity and keeps it in mCurrentDiscordActivity; a query breaks out
         * of the switch into the relationship fetch below, and any other code does nothing.
         */
        public void callback() {
            int what = this.mWhat;
            switch (what) {
                default:
                    return;
                case FRIEND_SHARE:
                    DiscordWrapper.this.mCurrentDiscordActivity = DiscordFriendWrapper.createMockActivity(this.mReqInfo);
                    if (DiscordFriendWrapper.isRefreshedActivity(this.mReqInfo)) {
                        // A refresh only replaces the live activity, reports 0 at once and reopens
                        // the gate itself, because no ending message is posted in this branch.
                        DiscordWrapper.this.mDiscordConnect.getActivitiesManager().update(DiscordWrapper.this.mCurrentDiscordActivity);
                        DiscordUtil.friendError(this.mParams.seq_id_, 0);
                        DiscordWrapper.this.mFriendHandler.isDoingProcess = false;
                    } else {
                        // The activity is cleared before the update, then GET_CURRENT_ACT polling
                        // waits for the new party id before it shares.
                        DiscordWrapper.this.mDiscordConnect.getActivitiesManager().clear();
                        DiscordWrapper.this.mDiscordConnect.getActivitiesManager().update(DiscordWrapper.this.mCurrentDiscordActivity);
                        DiscordWrapper.this.mFriendHandler.sendEmptyMessage(GET_CURRENT_ACT);
                    } 
                    return;
                case QUERY_FRIENDS:
                    break;
            } 
            DiscordFriendWrapper.getRelationships(DiscordWrapper.this.mDiscordConnect, this.mParams, DiscordWrapper.this.mFriendHandler);
        }
    }

}
