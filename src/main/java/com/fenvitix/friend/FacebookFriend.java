/*
 * Routes friend requests to Facebook dialogs and gaming uploaders. sendMessage and share choose a
 * path by request type and an optional "mode" in the request's extra JSON, and most paths end by
 * reporting an INTLResult through IT.onPluginRetCallback, tagged with the request's sequence ID.
 * The dialog paths share one CallbackManager: each dialog registers a FacebookCallback on it, then
 * queues a handler under key 2 in FacebookLifeCycleObserver's activity queue, and that handler
 * passes the next activity result into the manager, which fires the dialog's callback. Link, photo
 * and video content is built first and handed on through an INTLInnerCallback to the step that
 * opens the dialog.
 */
package com.fenvitix.friend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.gamingservices.FriendFinderDialog;
import com.facebook.gamingservices.GameRequestDialog;
import com.facebook.gamingservices.GamingImageUploader;
import com.facebook.gamingservices.GamingVideoUploader;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.fenvitix.FacebookLifeCycleObserver;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.api.friend.INTLFriendResult;
import com.fenvitix.api.tool.INTLTools;
import com.fenvitix.common.FacebookUtil;
import com.fenvitix.core.INTLInnerCallback;
import com.fenvitix.core.friend.FriendInterface;
import com.fenvitix.core.interfaces.IActivityEventHandler;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one CallbackManager and one application context for its whole lifetime. Every invite,
 * player-finder and share dialog it opens registers on that same manager.
 */
public class FacebookFriend implements FriendInterface {
    /**
     * Report type passed to IT.reportLog right after the invite dialog is shown.
     */
    private final String FACEBOOK_FRIEND_REPORT_TYPE = "FacebookFriend";
    /**
     * Package checked with INTLTools.isAppInstalled before photo and video shares under method ID
     * 201.
     */
    private final String FB_PACKAGE_NAME = "com.facebook.katana";
    /**
     * Package checked before link sends under method ID 202.
     */
    private final String MESSENGER_PACKAGE_NAME = "com.facebook.orca";

    /**
     * Shared by every dialog this instance opens. Activity results reach it only through the
     * handler queued by addFBFriendCallBackToMessageQueue.
     */
    private CallbackManager mCallbackManager = null;

    /**
     * Invite extra JSON uses these three keys, for example
     * {"inviteType":"batch","userList":["id1","id2"]} sends the request to exactly those two
     * recipients.
     */
    private final String FACEBOOK_INVITE_TYPE = "inviteType";
    private final String FACEBOOK_INVITE_BATCH = "batch";
    private final String FACEBOOK_INVITE_USER_LIST = "userList";

    /**
     * Key under which the invite dialog's recipient IDs are returned in the result's extra_json_,
     * for example {"RequestRecipients":["id1"]}.
     */
    private final String FACEBOOK_INVITE_RESULT_PEOPLE_JSON_NAME = "RequestRecipients";


    /**
     * Extra JSON keys read only for shares made under method ID 201: a string array of people IDs
     * and a single hashtag string.
     */
    private final String FACEBOOK_TAGGABLE_PEOPLE_LIST = "friends";
    private final String FACEBOOK_TAGGABLE_HASH_TAG = "hashtag";


    /**
     * Mode key for sendMessage type 10003. Only the value 1 is compared: 1 opens the player
     * finder, and any other value the helper returns opens the classic invite.
     */
    private final String FACEBOOK_INVITE_MODE_KEY = "mode";
    private final int FACEBOOK_INVITE_CLASSIC = 0;
    private final int FACEBOOK_INVITE_PLAYER_FINDER = 1;

    /**
     * Mode key for share types 10002 and 10004. The value 1 sends the request to the gaming
     * uploaders, and anything else goes to the share dialog.
     */
    private final String FACEBOOK_SHARE_MODE_KEY = "mode";
    private final int FACEBOOK_SHARE_CLASSIC = 0;
    private final int FACEBOOK_SHARE_FOR_GAMING = 1;

    /**
     * Application context taken once in the constructor. It is used only for the package-installed
     * checks, so it does not hold a reference to an activity.
     */
    private Context mCurCtx = null;

    /**
     * INTLSDK.getActivityCur() is dereferenced here, so a current activity must exist when the
     * instance is built. FacebookUtil is initialized with the seqID before the callback manager is
     * created.
     */
    public FacebookFriend(final String seqID) {
        INTLLog.i("[" + seqID + "] FacebookFriend init");
        mCurCtx = INTLSDK.getActivityCur().getApplicationContext();
        FacebookUtil.initialize(seqID);

        // The field is always null at this point for a new instance, so each construction creates
        // its own manager.
        if (null == mCallbackManager) {
            mCallbackManager = CallbackManager.Factory.create();
        }
    }

    /**
     * Validates title and description, builds a GameRequestContent, and then either opens the
     * dialog or reports 9999. Dialog results arrive later through mCallbackManager and are always
     * reported with method ID 202 on observer 201.
     */
    private void invite(final INTLBaseParams baseParams, final INTLFriendReqInfo reqInfo) {
        // Either field being empty stops the request with code 11 before any dialog is created.
        if (EmptyUtils.isEmpty(reqInfo.title_) || EmptyUtils.isEmpty(reqInfo.description_)) {
            INTLLog.w("[" + baseParams.seq_id_ + "] title or description in reqInfo is empty");
            IT.onPluginRetCallback(201, new INTLResult(202, 11, 11, " title or desc in reqInfo is empty"), baseParams.seq_id_);
            return;
        }

        // Built from INTLSDK.getActivity(), while the other dialogs here use getActivityCur().
        GameRequestDialog gameRequestDialog = new GameRequestDialog(INTLSDK.getActivity());

        GameRequestContent.Builder builder = new GameRequestContent.Builder();
        builder.setTitle(reqInfo.title_);
        builder.setMessage(reqInfo.description_);
        // The batch path applies only when extra_json_ is non-empty and its "inviteType" equals
        // "batch". Any other value, or no extra JSON at all, takes the filter branch below.
        if (EmptyUtils.isNonEmpty(reqInfo.extra_json_) && FACEBOOK_INVITE_BATCH.equals(IT.getJsonString(reqInfo.extra_json_, FACEBOOK_INVITE_TYPE))) {
            try {
                JSONObject jsonObject = new JSONObject(reqInfo.extra_json_);
                JSONArray userListArray = jsonObject.getJSONArray(FACEBOOK_INVITE_USER_LIST);

                List<String> userList = new ArrayList<>();
                for (int i = 0; i < userListArray.length(); i++){
                    userList.add(userListArray.getString(i));
                }

                // Explicit recipients are set and no filter is applied, so the dialog targets only
                // the listed IDs.
                builder.setRecipients(userList);
            } catch (JSONException e) {
                // A missing or malformed "userList" aborts the whole invite with code 11, and no
                // dialog is opened.
                INTLLog.w("[" + baseParams.seq_id_ + "] invite userList json parse error, message : " + e.getMessage());
                IT.onPluginRetCallback(201, new INTLResult(202, 11, 11, " invite userList json parse error, message : "  + e.getMessage()), baseParams.seq_id_);
                return;
            }
        } else {
            // Without a batch list, the dialog lists only friends who do not use the app.
            builder.setFilters(GameRequestContent.Filters.APP_NON_USERS);
        }

        final GameRequestContent gameRequestContent = builder.build();

        // When canShow is false, nothing is registered or queued and the caller receives 9999
        // straight away.
        if (gameRequestDialog.canShow(gameRequestContent)) {
            // Results map as follows: cancel gives code 2, error gives -1 with the exception
            // message, and success gives 0 with the recipients added to the extra JSON.
            gameRequestDialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
                @Override
                public void onCancel() {
                    INTLLog.i("[" + baseParams.seq_id_ + "] invite dialog cancelled.");
                    IT.onPluginRetCallback(201,  new INTLResult(202, 2), baseParams.seq_id_);
                }

                @Override
                public void onError(FacebookException e) {
                    INTLLog.w("[" + baseParams.seq_id_ + "] invite dialog error : " + e.getMessage());
                    IT.onPluginRetCallback(201,  new INTLResult(202, -1, -1, "invite dialog error : " + e.getMessage()), baseParams.seq_id_);
                }

                @Override
                public void onSuccess(GameRequestDialog.Result result) {
                    INTLLog.i("[" + baseParams.seq_id_ + "] invite dialog success called.");
                    INTLResult intlResult =  new INTLResult(202, 0, 0);
                    // For example, recipients ["a","b"] produce extra_json_
                    // {"RequestRecipients":["a","b"]}. A null or empty recipient list leaves
                    // extra_json_ unset while still reporting code 0.
                    if (null != result && null != result.getRequestRecipients() && result.getRequestRecipients().size() > 0) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            JSONArray jsonArray = new JSONArray();
                            for (String receiver : result.getRequestRecipients()) {
                                jsonArray.put(receiver);
                            }
                            jsonObject.put(FACEBOOK_INVITE_RESULT_PEOPLE_JSON_NAME, jsonArray);
                        } catch (JSONException e) {
                            INTLLog.w("[" + baseParams.seq_id_ + "] invite request recipients json parse error, message : " + e.getMessage());
                        }

                        // If a put failed, the object may still be empty, and its string "{}" is
                        // attached anyway.
                        String extraJson = jsonObject.toString();
                        intlResult.extra_json_ = extraJson;
                    } else {
                        INTLLog.i("[" + baseParams.seq_id_ + "] GameRequestDialog.Result is null");
                    }

                    IT.onPluginRetCallback(201, intlResult, baseParams.seq_id_);
                }
            });

            // The result handler is queued before the dialog is shown so that a result arriving
            // right after show() still reaches mCallbackManager.
            addFBFriendCallBackToMessageQueue(baseParams.seq_id_);
            gameRequestDialog.show(gameRequestContent);
            // The report is logged right after show(), before any dialog result is known.
            IT.reportLog(FACEBOOK_FRIEND_REPORT_TYPE, baseParams.seq_id_);

        } else {
            INTLLog.w("[" + baseParams.seq_id_ + "]facebook invite dialog can not show now");
            IT.onPluginRetCallback(201,  new INTLResult(202, 9999, 9999,  "invite dialog can not show now"), baseParams.seq_id_);
        }
    }

    /**
     * Opens the Facebook friend finder. Unlike invite, its results carry the caller's method ID
     * rather than a fixed 202.
     */
    private void playerFinder(final INTLBaseParams baseParams) {
        Activity curActivity = INTLSDK.getActivityCur();
        // With no current activity, the request ends with -1 before any dialog or handler is
        // created.
        if (null == curActivity) {
            INTLLog.w("FriendFinderDialog error : activity is null");
            IT.onPluginRetCallback(201, new INTLResult(baseParams.method_id_, -1, -1, "FriendFinderDialog error : activity is null"), baseParams.seq_id_);
            return;
        }

        FriendFinderDialog friendFinderDialog = new FriendFinderDialog(curActivity);
        friendFinderDialog.registerCallback(mCallbackManager, new FacebookCallback<FriendFinderDialog.Result>() {
            @Override
            public void onCancel() {
                INTLLog.i("[" + baseParams.seq_id_ + "] FriendFinderDialog cancelled.");
                IT.onPluginRetCallback(201, new INTLResult(baseParams.method_id_, 2), baseParams.seq_id_);
            }

            @Override
            public void onError(FacebookException e) {
                // A null exception is tolerated and reported with an empty message.
                String err_msg = "";
                if (null != e) {
                    err_msg = e.getMessage();
                }
                INTLLog.w("[" + baseParams.seq_id_ + "] FriendFinderDialog error : " + err_msg);
                IT.onPluginRetCallback(201, new INTLResult(baseParams.method_id_, -1, -1, "FriendFinderDialog error : " + err_msg), baseParams.seq_id_);
            }

            @Override
            public void onSuccess(FriendFinderDialog.Result result) {
                INTLLog.i("[" + baseParams.seq_id_ +"] FriendFinderDialog success called.");
                IT.onPluginRetCallback(201, new INTLResult(baseParams.method_id_, 0, 0), baseParams.seq_id_);
            }
        });

        addFBFriendCallBackToMessageQueue(baseParams.seq_id_);

        // The result handler is already queued at this point, so a throw from show() reports 9999
        // while the handler stays registered until the next activity result or destroy.
        try {
            friendFinderDialog.show();
        } catch (Exception e) {
            INTLLog.w("open player finder error : " + e);
            IT.onPluginRetCallback(201, new INTLResult(baseParams.method_id_, 9999, -1, e.getLocalizedMessage()), baseParams.seq_id_);
        }
    }

    /**
     * Puts a one-shot handler under the fixed key 2. Every dialog flow in this class uses the same
     * key, and the seqID is captured only for logging.
     */
    private void addFBFriendCallBackToMessageQueue(final String seqID) {
        FacebookLifeCycleObserver.mActivityMessageQueue.put(2, new IActivityEventHandler() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                INTLLog.i("[" + seqID + "] onActivityResult, requestCode : " + requestCode + ", resultCode : " + resultCode);
                // Every request code is passed on, and the CallbackManager decides which
                // registered callback, if any, matches it.
                mCallbackManager.onActivityResult(requestCode, resultCode, data);
                // The handler removes itself after one result, so each dialog show needs its own
                // call to this method.
                FacebookLifeCycleObserver.mActivityMessageQueue.delete(2);
            }

            @Override
            public void onDestroy() {
                INTLLog.i("[" + seqID + "] onDestroy");
                // On destroy, the handler is dropped without passing anything to the manager, so
                // the pending dialog callback does not fire from here.
                FacebookLifeCycleObserver.mActivityMessageQueue.delete(2);
            }
        });
    }

    /**
     * Runs in two stages. First createFacebookLinkOrImageContent builds the content, then the
     * onNotify below chooses a dialog by methodID and opens it. Every outcome is reported to
     * observerID.
     */
    private void sendOrShareLinkOrIMG(final int methodID, final INTLFriendReqInfo reqInfo, final String seqID, final int observerID ) {
        INTLLog.i("[" + seqID + "] with args methodID : " + methodID + ", reqInfo : " + reqInfo);
        // The content builder answers through onResult for errors and through onNotify for
        // finished content, never through both for the same path shown here.
        createFacebookLinkOrImageContent(methodID, reqInfo, seqID, new INTLInnerCallback<ShareContent>() {
                    @Override
                    public void onResult(INTLResult result) {
                        INTLLog.w("[" + seqID + "] INTLInnerCallback onResult : " + result);
                        // Errors from the content stage are forwarded unchanged, including their
                        // method ID.
                        IT.onPluginRetCallback(observerID, result, seqID);
                    }

                    @Override
                    public void onNotify(ShareContent shareContent) {
                        // A null content object is reported with code 3 and no dialog is created.
                        if (null == shareContent) {
                            INTLLog.w("[" + methodID + "] the shareContent is null, please check !");
                            IT.onPluginRetCallback(observerID, new INTLResult(methodID, 3, 3, "the shareContent is null, please check !"), seqID);
                            return;
                        }

                        FacebookDialogBase shareDialog;
                        // Method IDs 202 and 305 use MessageDialog, and 201, 304 and 307 use
                        // ShareDialog. Any other ID gets code 7, even though its content was
                        // already built.
                        if (methodID == 202 || methodID == 305) {
                            MessageDialog shareMessageDialog = new MessageDialog(INTLSDK.getActivityCur());
                            shareDialog = shareMessageDialog;
                        } else if (methodID == 201 || methodID == 304 || methodID == 307) {
                            ShareDialog classicShareDialog = new ShareDialog(INTLSDK.getActivityCur());
                            shareDialog = classicShareDialog;
                        } else {
                            INTLLog.w("[" + seqID + "] sendOrShareLinkOrIMG not support methodID : " + methodID );
                            IT.onPluginRetCallback(observerID, new INTLResult(methodID, 7, 7, "sendOrShareLinkOrIMG not support methodID: " + methodID), seqID);
                            return;
                        }

                        // Cancel reports code 2 with the text from IT.getRetMsg. Other errors
                        // report 9999 with -1 and the exception message, and success reports 0.
                        shareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
                            @Override
                            public void onCancel() {
                                INTLLog.i("[" + seqID + "] sendOrShareLinkOrIMG methodID : " + methodID + " , onCancel called");
                                INTLResult result = new INTLResult(methodID, 2);
                                result.ret_msg_ = IT.getRetMsg(result.ret_code_);
                                IT.onPluginRetCallback(observerID, result , seqID);
                            }

                            @Override
                            public void onError(@NonNull FacebookException e) {
                                // an "UnknownError" from SDK 12.3.0 is reported as success
                                if ("UnknownError".equals(e.getMessage()) && "12.3.0".equals(FacebookSdk.getSdkVersion())) {
                                    IT.onPluginRetCallback(observerID, new INTLResult(methodID, 0, 0), seqID);
                                    return;
                                }

                                INTLLog.i("[" + seqID + "] sendOrShareLinkOrIMG methodID : " + methodID + " , onError called, error : " + e.toString());
                                IT.onPluginRetCallback(observerID, new INTLResult(methodID, 9999, -1, e.getMessage()), seqID);
                            }

                            @Override
                            public void onSuccess(Sharer.Result result) {
                                INTLLog.i("[" + seqID + "] sendOrShareLinkOrIMG methodID : " + methodID + " , onSuccess called, result :  " + result.toString());
                                IT.onPluginRetCallback(observerID, new INTLResult(methodID, 0, 0), seqID);
                            }
                        });

                        // If canShow() returns false the dialog is not shown, no handler is queued and
                        // the caller gets 9999 at once; the callback registered above then never
                        // fires.
                        if (shareDialog.canShow(shareContent)) {
                            addFBFriendCallBackToMessageQueue(seqID);
                            shareDialog.show(shareContent);
                        } else {
                            INTLLog.w("[" + seqID + "] facebook share or send dialog can not show now");
                            IT.onPluginRetCallback(observerID, new INTLResult(methodID, 9999, -1, "share or send dialog can not show now"), seqID);
                        }

                    }
                });
    }

    /**
     * Chooses a content type by reqInfo.type_: 10001 is a link, 10002 a photo, and 10004 a local
     * video. Anything else gets code 7. A missing link or path gets code 11 through
     * callback.onResult.
     */
    private void createFacebookLinkOrImageContent(final int methodID, final INTLFriendReqInfo reqInfo, final String seqID, final INTLInnerCallback<ShareContent> callback) {
        INTLLog.i("[" + seqID + "] with args methodID : " + methodID + ", reqInfo : " + reqInfo);

        if (reqInfo.type_ == 10001) {
            if (EmptyUtils.isNonEmpty(reqInfo.link_)) {
                // Only link sends under method ID 202 need Messenger. A failed check reports code
                // 15 straight to observer 201 and skips the callback, so neither onResult nor
                // onNotify runs for this request.
                if (methodID == 202 && !INTLTools.isAppInstalled(mCurCtx, MESSENGER_PACKAGE_NAME)) {
                    INTLLog.w("[" + seqID + "] need Messenger installed or login!");
                    IT.onPluginRetCallback(201, new INTLResult(methodID, 15, -1, "need Messenger installed or login!"), seqID);
                    return;
                }
                ShareLinkContent.Builder linkBuilder = new ShareLinkContent.Builder();
                // The link is parsed without validation; Facebook's canShow check comes later in
                // sendOrShareLinkOrIMG.
                linkBuilder.setContentUrl(Uri.parse(reqInfo.link_));
                // Taggable people and the hashtag are added only for method ID 201, not for sends
                // or the other share IDs.
                if (methodID == 201) {
                    setShareTaggablePeople(linkBuilder, reqInfo, seqID);
                    setShareHashTag(linkBuilder, reqInfo, seqID);
                }

                ShareContent content = linkBuilder.build();
                callback.onNotify(content);
            } else {
                INTLLog.w("[" + seqID + "] the link is null when share/send link, please check!");
                callback.onResult(new INTLResult(methodID, 11, 11, "the link is null when share/send link, please check!"));
            }
        } else if (reqInfo.type_ == 10002) {
            if (EmptyUtils.isNonEmpty(reqInfo.image_path_)) {
                // Photo shares under method 201 check for the Facebook app package, with the same
                // reply text and code 15 as the Messenger check. This also bypasses the callback.
                if (methodID == 201 && !INTLTools.isAppInstalled(mCurCtx, FB_PACKAGE_NAME)) {
                    INTLLog.w("[" + seqID + "] need Messenger installed or login!");
                    IT.onPluginRetCallback(201, new INTLResult(methodID, 15, -1, "need Messenger installed or login!"), seqID);
                    return;
                }

                final SharePhotoContent.Builder builder = new SharePhotoContent.Builder();
                final SharePhoto.Builder photoBuilder = new SharePhoto.Builder();

                // The bitmap is fetched by path through IT.queryBitmap. The builders are final
                // because they are filled inside its onNotify.
                IT.queryBitmap(new INTLInnerCallback<HashMap<String, Bitmap>>() {
                    @Override
                    public void onResult(INTLResult result) {
                        INTLLog.w("[" + seqID + "] query bitmap onResult, imagePath : " + reqInfo.image_path_ + ", message : " + result.third_msg_);
                        // The method ID is overwritten so the error carries the caller's ID rather
                        // than the query's.
                        result.method_id_ = methodID;
                        callback.onResult(result);
                    }

                    @Override
                    public void onNotify(HashMap<String, Bitmap> res_map) {
                        // The map must hold a bitmap under the exact image_path_ string, and that
                        // bitmap must not be recycled. Otherwise the request ends with code 3.
                        if (!EmptyUtils.isEmpty(res_map) && null != res_map.get(reqInfo.image_path_) && !res_map.get(reqInfo.image_path_).isRecycled()) {
                            photoBuilder.setBitmap(res_map.get(reqInfo.image_path_));
                            photoBuilder.setUserGenerated(true);
                            SharePhoto sharePhoto = photoBuilder.build();
                            builder.addPhoto(sharePhoto);

                            if (methodID == 201) {
                                setShareTaggablePeople(builder, reqInfo, seqID);
                                setShareHashTag(builder, reqInfo, seqID);
                            }

                            ShareContent content = builder.build();
                            callback.onNotify(content);
                        } else {
                            INTLLog.w("[" + seqID + "] query bitmap onNotify: can't find imagePath: " + reqInfo.image_path_);
                            callback.onResult(new INTLResult(methodID, 3, -1, "query bitmap onNotify, can't find imagePath : " + reqInfo.image_path_));
                        }
                    }

                }, reqInfo.image_path_);

            } else {
                INTLLog.w("[" + seqID + "] the imagePath is null when share/send image, please check!");
                callback.onResult(new INTLResult(methodID, 11, 11, "the imagePath is null when share/send image, please check!"));
            }
        } else if (reqInfo.type_ == 10004) {
            if (EmptyUtils.isNonEmpty(reqInfo.media_path_)) {
                if (methodID == 201 && !INTLTools.isAppInstalled(mCurCtx, FB_PACKAGE_NAME)) {
                    INTLLog.w("[" + seqID + "] need Messenger installed or login!");
                    IT.onPluginRetCallback(201, new INTLResult(methodID, 15, -1, "need Messenger installed or login!"), seqID);
                    return;
                }

                // Only emptiness of the path was checked above. The file itself is not checked,
                // and the Uri is built straight from the path.
                File file = new File(reqInfo.media_path_);
                ShareVideo shareVideo = new ShareVideo.Builder().setLocalUrl(Uri.fromFile(file)).build();
                ShareVideoContent.Builder builder = new ShareVideoContent.Builder().setVideo(shareVideo);
                if (methodID == 201) {
                    setShareTaggablePeople(builder, reqInfo, seqID);
                    setShareHashTag(builder, reqInfo, seqID);
                }

                final ShareContent content = builder.build();
                callback.onNotify(content);
            } else {
                INTLLog.w("[" + seqID + "] the mediaPath is null when share/send video, please check!");
                callback.onResult(new INTLResult(methodID, 11, 11, "the mediaPath is null when share/send video, please check!"));
            }
        } else {
            INTLLog.w("[" + seqID + "] not support type : " + reqInfo.type_ );
            callback.onResult(new INTLResult(methodID, 7, 7, "not support type : " + reqInfo.type_ ));
        }
    }

    /**
     * Parses extra_json_ again on each call. For example, {"friends":["1","2"]} sets people IDs 1
     * and 2. A parse failure is only logged, and the share goes ahead without tags.
     */
    private void setShareTaggablePeople(ShareContent.Builder builder, final INTLFriendReqInfo reqInfo, String seqID) {
        try {
            JSONObject jsonObject = new JSONObject(reqInfo.extra_json_);
            if (jsonObject.has(FACEBOOK_TAGGABLE_PEOPLE_LIST)) {
                JSONArray friendArray = jsonObject.getJSONArray(FACEBOOK_TAGGABLE_PEOPLE_LIST);

                List<String> friends = new ArrayList<>();
                for (int i = 0; i < friendArray.length(); i++){
                    friends.add(friendArray.getString(i));
                }
                builder.setPeopleIds(friends);
            } else {
                INTLLog.i("[" + seqID + "] friends is null, not set taggable people");
            }
        } catch (JSONException e) {
            INTLLog.w("[" + seqID + "] set share taggable people error for json exception, message : " + e.getMessage());
        }
    }

    /**
     * For example, {"hashtag":"#win"} attaches #win. A missing key, an empty value or a JSON parse
     * failure leaves the content without a hashtag, and the share still proceeds.
     */
    private void setShareHashTag(ShareContent.Builder builder, final INTLFriendReqInfo reqInfo, String seqID) {
        try {
            JSONObject jsonObject = new JSONObject(reqInfo.extra_json_);
            if (jsonObject.has(FACEBOOK_TAGGABLE_HASH_TAG)) {
                String hashtag = jsonObject.optString(FACEBOOK_TAGGABLE_HASH_TAG);
                if (!TextUtils.isEmpty(hashtag)) {
                    ShareHashtag shareHashtag = new ShareHashtag.Builder().setHashtag(hashtag).build();
                    builder.setShareHashtag(shareHashtag);
                }
            } else {
                INTLLog.i("[" + seqID + "] hashtag is null");
            }
        } catch (JSONException e) {
            INTLLog.w("[" + seqID + "] set share hashtag error for json exception, message : " + e.getMessage());
        }
    }

    /**
     * Uploads the image or video to the gaming media library with reqInfo.title_ instead of
     * opening a share dialog. Results and errors go to observer 201 with the caller's method ID.
     */
    private void shareImgOrVideoForGaming(final INTLBaseParams baseParams, final INTLFriendReqInfo reqInfo) {
        final String seqId = baseParams.seq_id_;
        final int methodId = baseParams.method_id_;
        final String title = reqInfo.title_;

        INTLLog.i("[" + seqId + "] shareImgOrVideo baseParams = " + baseParams +  ", reqInfo = " + reqInfo);

        if (reqInfo.type_ == 10002) {
            final String imagePath = reqInfo.image_path_;
            IT.queryBitmap(new INTLInnerCallback<HashMap<String, Bitmap>>() {
                @Override
                public void onResult(INTLResult result) {
                    INTLLog.w("[" + seqId + "] query bitmap onResult, imagePath : " + imagePath + ", message : " + result.third_msg_);
                    result.method_id_ = methodId;
                    // Query errors are forwarded with the caller's method ID.
                    IT.onPluginRetCallback(201, result, seqId);
                }

                @Override
                public void onNotify(HashMap<String, Bitmap> res_map) {
                    if (!EmptyUtils.isEmpty(res_map) && null != res_map.get(imagePath) && !res_map.get(imagePath).isRecycled()) {
                        // The current activity is read only once the bitmap has arrived, and a
                        // null activity is reported with -1.
                        Activity curActivity = INTLSDK.getActivityCur();
                        if (null == curActivity) {
                            INTLLog.w("shareImgOrVideoForGaming error : activity is null");
                            IT.onPluginRetCallback(201, new INTLResult(methodId, -1, -1, "shareImgOrVideoForGaming error : activity is null"), seqId);
                            return;
                        }
                        GamingImageUploader gamingImageUploader = new GamingImageUploader(curActivity);
                        try {
                            // The upload result is reported by MediaUploadCallback, which is built
                            // with the method and sequence IDs.
                            gamingImageUploader.uploadToMediaLibrary(title, res_map.get(imagePath), true, new MediaUploadCallback(false, methodId, seqId));
                        } catch (Exception e) {
                            // Any exception thrown here is reported as code 8 with a
                            // file-not-found message, whatever the exception's actual type.
                            IT.onPluginRetCallback(201, new INTLResult(methodId, 8, 8, "GamingImageUploader upload image, file not found"), seqId);
                        }
                    } else {
                        INTLLog.w("[" + seqId + "] query bitmap onNotify: can't find imagePath: " + imagePath);
                        IT.onPluginRetCallback(201, new INTLResult(methodId, 3, -1, "query bitmap onNotify, can't find imagePath : " + imagePath), seqId);
                    }
                }

            }, reqInfo.image_path_);

        } else if (reqInfo.type_ == 10004) {
            Activity curActivity = INTLSDK.getActivityCur();
            if (null == curActivity) {
                INTLLog.w("shareImgOrVideoForGaming error : activity is null");
                IT.onPluginRetCallback(201, new INTLResult(methodId, -1, -1, "shareImgOrVideoForGaming error : activity is null"), seqId);
                return;
            }

            // Unlike the classic video path, media_path_ is not checked for emptiness before the
            // file Uri is built.
            File file = new File(reqInfo.media_path_);
            GamingVideoUploader gamingVideoUploader = new GamingVideoUploader(curActivity);
            try {
                gamingVideoUploader.uploadToMediaLibrary(title, Uri.fromFile(file), true, new VideoUploadCallback(methodId, seqId));
            } catch (Exception e) {
                IT.onPluginRetCallback(201, new INTLResult(methodId, 8, 8, "GamingVideoUploader upload video, file not found"), seqId);
            }
        } else {
            // share() routes only types 10002 and 10004 here, so this branch is not reached from
            // share(). It logs and reports no result.
            INTLLog.w("unexpected req type : " + reqInfo.media_path_);
        }
    }

    /**
     * Returns false for every method ID.
     */
    @Override
    public boolean isBackendSupported(INTLBaseParams baseParams, int method_id) {
        return false;
    }

    /**
     * Returns false for every request.
     */
    @Override
    public boolean needChannelUid(INTLBaseParams baseParams, INTLFriendReqInfo reqInfo) {
        return false;
    }

    // backend interface, only for return
    @Override
    public void queryFriends(INTLBaseParams baseParams, int from, int size, boolean isFriend) {
        // No query is made, and from, size and isFriend are ignored. The caller always gets code 7
        // with method ID 203 on observer 202.
        INTLLog.w("[" + baseParams.seq_id_ + "] queryFriends is backend interface, it should not execute here");
        INTLFriendResult res = new INTLFriendResult();
        res.ret_code_ = 7;
        res.ret_msg_ = IT.getRetMsg(7);
        res.method_id_ = 203;
        IT.onPluginRetCallback(202, res, baseParams.seq_id_);
    }

    /**
     * Type 10003 opens the invite or the player finder depending on mode. Type 10001 sends a link
     * through a dialog chosen by the caller's method ID, and any other type gets code 7.
     */
    @Override
    public void sendMessage(INTLBaseParams baseParams, INTLFriendReqInfo reqInfo) {
        INTLLog.i("[" + baseParams.seq_id_ + "] with args reqInfo : " + reqInfo.toString());


        switch (reqInfo.type_) {
            case 10003:
                // For example, extra JSON {"mode":1} opens the player finder, while {"mode":0} or
                // no mode opens the classic invite.
                if (IT.getJsonInt(reqInfo.extra_json_, FACEBOOK_INVITE_MODE_KEY) == FACEBOOK_INVITE_PLAYER_FINDER) {
                    playerFinder(baseParams);
                } else {
                    invite(baseParams, reqInfo);
                }
                break;

            case 10001:
                // The dialog is chosen from baseParams.method_id_, so a link send under ID 202 or
                // 305 opens MessageDialog.
                sendOrShareLinkOrIMG(baseParams.method_id_, reqInfo, baseParams.seq_id_, 201);
                break;

            default:
                INTLLog.w("[ " + baseParams.seq_id_ + " ] no support for facebook sendMessage type : " + reqInfo.type_);
                // Unsupported send types are always reported with method ID 202, not the caller's
                // ID.
                IT.onPluginRetCallback(201, new INTLResult(202, 7), baseParams.seq_id_);
        }
    }

    /**
     * Type 10001 shares a link, and types 10002 and 10004 go either to the gaming uploaders or to
     * the share dialog depending on mode. Any other type gets code 7 with method ID 201.
     */
    @Override
    public void share(INTLBaseParams baseParams, INTLFriendReqInfo reqInfo) {
        INTLLog.i("[" + baseParams.seq_id_ + "] with args reqInfo : " + reqInfo.toString());

        switch (reqInfo.type_) {
            case 10001:
                sendOrShareLinkOrIMG(baseParams.method_id_, reqInfo, baseParams.seq_id_, 201);
                break;

            case 10002:
            case 10004:
                // For example, {"mode":1} uploads to the gaming media library, and any other mode
                // opens ShareDialog or MessageDialog, according to the method ID.
                if (IT.getJsonInt(reqInfo.extra_json_,FACEBOOK_SHARE_MODE_KEY) == FACEBOOK_SHARE_FOR_GAMING){
                    shareImgOrVideoForGaming(baseParams, reqInfo);
                } else {
                    sendOrShareLinkOrIMG(baseParams.method_id_, reqInfo, baseParams.seq_id_, 201);
                }
                break;

            default:
                INTLLog.w("[" + baseParams.seq_id_ + "] ," + "no support for facebook share type : " + reqInfo.type_);
                IT.onPluginRetCallback(201, new INTLResult(201, 7), baseParams.seq_id_);
        }
    }
}
