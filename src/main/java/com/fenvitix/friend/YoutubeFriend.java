/*
 * Shares a video to YouTube for the SDK's friend interface, either by uploading it through the
 * YouTube Data API or by handing the file to the installed YouTube app with a send intent. share
 * picks the path from whether the app is installed and the share_app_first flag in the request's
 * extra JSON. Each path registers a handler under key 3 in
 * GoogleLifeCycleObserver.mActivityMessageQueue and then starts an activity for result, and that
 * handler carries the flow on. The upload runs in RequestTask off the main thread: it checks the
 * account has a channel, inserts the video, and on a recoverable auth error asks for consent and
 * starts a fresh task. Outcomes go back through IT.onPluginRetCallback keyed by the request's
 * seq_id_.
 */
package com.fenvitix.friend;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;
import com.fenvitix.GoogleLifeCycleObserver;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.api.tool.INTLTools;
import com.fenvitix.core.friend.FriendInterface;
import com.fenvitix.core.interfaces.IActivityEventHandler;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only share with type 10004 does real work; the other interface methods report unsupported or
 * return false.
 */
public class YoutubeFriend implements FriendInterface {
    /**
     * One credential is shared by the picker handler and every RequestTask, so the account picked
     * once stays selected for consent retries.
     */
    private final GoogleAccountCredential mCredential;
    /**
     * Request codes that let the result handlers tell the account picker result from the consent
     * screen result.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1000;
    private static final int REQUEST_CONSENT = 1001;

    /**
     * Request code for the YouTube app share; only the handler in shareVideoToApp checks it.
     */
    private static final int SHARE_TO_YOUTUBE_APP = 369;
    private static final String YOUTUBE_PACKAGE_NAME = "com.google.android.youtube";
    /**
     * Key read from extra_json_ by isShareAppFirst.
     */
    private static final String SHARE_APP_FIRST = "share_app_first";

    /**
     * The upload scope backs the video insert and the read-only scope backs the channel list
     * check.
     */
    private static final String[] SCOPES;

    static {
        SCOPES = new String[]{"https://www.googleapis.com/auth/youtube.upload",
                "https://www.googleapis.com/auth/youtube.readonly"};
    }

    public YoutubeFriend(String name) {
        INTLLog.i("[" + name + "] YoutubeFriend init");

        // The credential is bound to the activity current at construction; the exponential backoff
        // is used by the credential between token retries.
        mCredential = GoogleAccountCredential.usingOAuth2(
                        INTLSDK.getActivity(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());
    }

    /**
     * Returns the app's label, or "" when there is no activity or the lookup throws; RequestTask
     * uses it as the YouTube client's application name.
     */
    private String getAppName() {
        Activity activity = INTLSDK.getActivity();
        if (activity == null) {
            INTLLog.e("Activity is null");
            return "";
        }

        PackageManager pm = activity.getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(activity.getPackageName(), 0);
            return String.valueOf(pm.getApplicationLabel(ai));
        } catch (Exception e) {
            // Should not enter into this
            INTLLog.e("Not gonna enter here, but if occur: " + e.getMessage());
            return "";
        }
    }

    /**
     * Any status other than SUCCESS, such as a missing or outdated Play services install, counts
     * as unavailable.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode =
                apiAvailability.isGooglePlayServicesAvailable(INTLSDK.getActivity());

        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    /**
     * Returns false when extraJson is not valid JSON, lacks the key or holds a non-boolean value;
     * for example {"share_app_first":true} gives true and {} gives false.
     */
    private boolean isShareAppFirst(String extraJson) {
        boolean shareAppFirst = false;

        try {
            JSONObject json = new JSONObject(extraJson);
            if (json.has(SHARE_APP_FIRST)) {
                shareAppFirst = json.getBoolean(SHARE_APP_FIRST);
            }
        } catch (JSONException e) {
            INTLLog.w("Parse extraJson for " + SHARE_APP_FIRST + " failed, message: " + e.getMessage());
        }

        return shareAppFirst;
    }

    /**
     * The upload does not start here: it starts only from the handler, once the picker returns an
     * account.
     */
    private void shareVideoByDataApi(final INTLBaseParams params, INTLFriendReqInfo reqInfo) {
        if (isGooglePlayServicesAvailable()) {
            GoogleLifeCycleObserver.mActivityMessageQueue.put(3, new IActivityEventHandler() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    // The handler is removed before the request code is checked, so any result
                    // ends it. A cancelled picker sends the cancel callback.
                    GoogleLifeCycleObserver.mActivityMessageQueue.delete(3);

                    INTLLog.i("[" + params.seq_id_ + "] onActivityResult, requestCode : " + requestCode + ", resultCode : " + resultCode);

                    // Both checks are needed because data is read only on RESULT_OK; a RESULT_OK
                    // result with another request code also falls to the cancel branch.
                    if (requestCode == REQUEST_ACCOUNT_PICKER && resultCode == Activity.RESULT_OK) {
                        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        INTLLog.d("Selected account name: " + accountName);

                        mCredential.setSelectedAccountName(accountName);

                        // A new task is built for each pick because an AsyncTask instance can be
                        // executed only once.
                        RequestTask requestTask = new RequestTask(params, getAppName(), reqInfo, mCredential);
                        requestTask.execute();
                    } else {
                        INTLLog.w("Account picker cancelled, cancel to share.");
                        // Result 2 is reported when the picker is cancelled.
                        IT.onPluginRetCallback(201, new INTLResult(201, 2), params.seq_id_);
                    }
                }
            });

            // Request account name to google api.
            Activity activity = INTLSDK.getActivity();
            // The handler is registered before this launch so that it is in place when the result
            // arrives.
            activity.startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
        } else {
            INTLLog.e("Google play services is unavailable.");
            // Result 16 means Play services is unavailable, and no picker is shown.
            IT.onPluginRetCallback(201, new INTLResult(201, 16), params.seq_id_);
        }
    }

    /**
     * Share videos to youtube app.
     */
    private void shareVideoToApp(final INTLBaseParams params, INTLFriendReqInfo reqInfo) {
        Activity activity = INTLSDK.getActivity();
        // This authority must match a FileProvider declared by the app, or getUriForFile throws
        // IllegalArgumentException.
        String authority = activity.getPackageName() + ".youtube.provider";

        // An empty media path reports result 11 without launching anything.
        if (EmptyUtils.isNonEmpty(reqInfo.media_path_)) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setPackage(YOUTUBE_PACKAGE_NAME);
            // The title goes in EXTRA_TITLE and the description in EXTRA_SUBJECT.
            shareIntent.putExtra(Intent.EXTRA_TITLE, reqInfo.title_);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, reqInfo.description_);
            shareIntent.setType("video/*");

            //FileProvider URI
            Uri uri = FileProvider.getUriForFile(activity, authority, new File(reqInfo.media_path_));
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // Grant permission
            activity.grantUriPermission(YOUTUBE_PACKAGE_NAME, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Mark as read url from other apps.
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            PackageManager packageManager = activity.getPackageManager();
            // A null resolve means the YouTube package has no activity for this send intent, so
            // result 15 is reported instead.
            ResolveInfo info = packageManager.resolveActivity(shareIntent, 0);
            if (info != null) {
                GoogleLifeCycleObserver.mActivityMessageQueue.put(3, new IActivityEventHandler() {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        INTLLog.i("[" + params.seq_id_ + "] onActivityResult, requestCode : " + requestCode + ", resultCode : " + resultCode);

                        // Unlike the picker handler, this one removes itself only for its own
                        // request code, so a result with another code leaves it registered and
                        // sends nothing.
                        if (requestCode == SHARE_TO_YOUTUBE_APP) {
                            GoogleLifeCycleObserver.mActivityMessageQueue.delete(3);
                            // The YouTube app gives no share result, so success is reported.
                            IT.onPluginRetCallback(201, new INTLResult(201, 0), params.seq_id_);
                        }
                    }
                });

                activity.startActivityForResult(shareIntent, SHARE_TO_YOUTUBE_APP);
            } else {
                // Result 15: the YouTube app cannot take the intent.
                IT.onPluginRetCallback(201, new INTLResult(201, 15), params.seq_id_);
            }
        } else {
            // Result 11: no media path, the same code insertVideo returns for a missing file.
            IT.onPluginRetCallback(201, new INTLResult(201, 11), params.seq_id_);
        }
    }

    @Override
    public void queryFriends(INTLBaseParams intlBaseParams, int page, int count, boolean isInGame) {
        // Reported at once as unsupported (7), with 203 as the result's first value and 201 as the
        // callback type.
        INTLLog.e("[" + intlBaseParams.seq_id_ + "], no support for queryFriends");
        IT.onPluginRetCallback(201, new INTLResult(203, 7), intlBaseParams.seq_id_);
    }

    @Override
    public void sendMessage(INTLBaseParams intlBaseParams, INTLFriendReqInfo intlFriendReqInfo) {
        // Same unsupported report as queryFriends, with 202 as the result's first value.
        INTLLog.e("[" + intlBaseParams.seq_id_ + "], no support for sendMessage");
        IT.onPluginRetCallback(201, new INTLResult(202, 7), intlBaseParams.seq_id_);
    }

    @Override
    public void share(final INTLBaseParams params, INTLFriendReqInfo reqInfo) {
        // Only type 10004 is handled; every other type reports 7.
        if (reqInfo.type_ == 10004) {
            boolean youtubeInstalled = INTLTools.isAppInstalled(INTLSDK.getActivity(), YOUTUBE_PACKAGE_NAME);
            boolean shareAppFirst = isShareAppFirst(reqInfo.extra_json_);

            // App is not installed or share_app_first is false, means to share video to youtube.com by youtube data api.
            if (!shareAppFirst || !youtubeInstalled) {
                shareVideoByDataApi(params, reqInfo);
            } else if (shareAppFirst && youtubeInstalled) {
                shareVideoToApp(params, reqInfo);
            }
        } else {
            INTLLog.e("[" + params.seq_id_ + "], no support for share type: " + reqInfo.type_);
            IT.onPluginRetCallback(201, new INTLResult(201, 7), params.seq_id_);
        }
    }

    @Override
    public boolean isBackendSupported(INTLBaseParams intlBaseParams, int requestType) {
        // Always false: no request type is handled by a backend.
        return false;
    }

    @Override
    public boolean needChannelUid(INTLBaseParams intlBaseParams, INTLFriendReqInfo intlFriendReqInfo) {
        // Always false, whatever the request.
        return false;
    }

    /**
     * Runs the channel check and upload off the main thread, then turns the returned code into a
     * callback in onPostExecute on the main thread.
     */
    static class RequestTask extends AsyncTask<Void, Void, Integer> {
        private final INTLBaseParams mParams;
        private final String mAppName;
        private final YouTube mService;
        private final GoogleAccountCredential mCredential;
        private final INTLFriendReqInfo mReqInfo;

        /**
         * Negative sentinels keep these internal outcomes apart from the codes passed to the
         * callback (0, 11, 9999).
         */
        private static final int RECOVERABLE_ERROR = -2;
        private static final int NO_CHANNEL_ERROR = -3;

        RequestTask(INTLBaseParams params, String appName, INTLFriendReqInfo reqInfo, GoogleAccountCredential credential) {
            mParams = params;
            mReqInfo = reqInfo;
            mCredential = credential;
            mAppName = appName;

            // Each task builds its own transport and JSON factory, so a retry task does not depend
            // on state from the first one.
            HttpTransport transport = new ApacheHttpTransport();
            JsonFactory jsonFactory = new AndroidJsonFactory();

            mService = new YouTube.Builder(transport, jsonFactory, credential)
                    .setApplicationName(appName)
                    .build();
        }

        /**
         * Runs on the worker thread from doInBackground and casts e without checking, so it must
         * only receive a UserRecoverableAuthIOException; it shows the consent screen and hands the
         * flow to the handler.
         */
        private void fixUserRecoverableError(IOException e) {
            INTLLog.i("isUserRecoverableError: " + (e instanceof UserRecoverableAuthIOException));
            GoogleLifeCycleObserver.mActivityMessageQueue.put(3, new IActivityEventHandler() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    // The handler is removed before the code check, so a result with any other
                    // request code ends the flow without a callback.
                    GoogleLifeCycleObserver.mActivityMessageQueue.delete(3);

                    INTLLog.i("[" + mParams.seq_id_ + "] onActivityResult, requestCode : " + requestCode + ", resultCode : " + resultCode);

                    if (requestCode == REQUEST_CONSENT) {
                        if (resultCode == Activity.RESULT_OK) {
                            INTLLog.i("User consent, retry share video.");
                            // The retry reuses the credential whose account is already selected,
                            // so after consent it can get a token without a new picker.
                            RequestTask requestTask = new RequestTask(mParams, mAppName, mReqInfo, mCredential);
                            requestTask.execute();
                        } else {
                            INTLLog.w("User consent failed, cancel to share.");
                            IT.onPluginRetCallback(201, new INTLResult(201, 2), mParams.seq_id_);
                        }
                    }
                }

            });
            Intent intent = ((UserRecoverableAuthIOException) e).getIntent();
            // The consent screen is launched here, while the worker thread is still running.
            INTLSDK.getActivity().startActivityForResult(intent, REQUEST_CONSENT);
        }

        /**
         * Returns 11 when the file is missing, 0 when the response reports no failure and 9999
         * otherwise; I/O errors go up to doInBackground.
         */
        private int insertVideo() throws IOException, RuntimeException {
            File file = new File(mReqInfo.media_path_);
            if (!file.exists()) {
                INTLLog.w("reqInfo.media_path file is not exists");
                return 11;
            }

            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
            InputStreamContent mediaContent = new InputStreamContent("application/octet-stream",
                    inputStream);
            // The length is set from the file so the upload knows the full media size.
            mediaContent.setLength(file.length());

            Video video = new Video();
            VideoSnippet snippet = new VideoSnippet();
            snippet.setDescription(mReqInfo.description_);
            snippet.setTitle(mReqInfo.title_);
            video.setSnippet(snippet);

            // Default privacy status is public.
            String privacyStatus = "public";
            // A missing privacy_status key or invalid JSON leaves "public"; for example
            // {"share_app_first":true} makes getString throw, and the video is uploaded as public.
            try {
                JSONObject json = new JSONObject(mReqInfo.extra_json_);
                privacyStatus = json.getString("privacy_status");
                INTLLog.d("privacyStatus from extraJson: " + privacyStatus);
            } catch (JSONException e) {
                INTLLog.w("Convert extraJson error: " + e.getMessage());
            }
            VideoStatus status = new VideoStatus();
            status.setPrivacyStatus(privacyStatus);
            video.setStatus(status);

            Video resp;
            try {
                // The part list "snippet,status" matches the two fields set on video, so both the
                // title, description and privacy are sent.
                YouTube.Videos.Insert insert = mService.videos().insert("snippet,status", video, mediaContent);

                resp = insert.execute();
            } finally {
                inputStream.close();
            }
            INTLLog.i("response: " + resp);
            VideoStatus respStatus = resp.getStatus();
            if (respStatus != null) {
                INTLLog.i("respStatus: getUploadStatus=" + respStatus.getUploadStatus()
                        + ", getFailureReason=" + respStatus.getFailureReason());
                // Success needs a status with an empty or null failure reason; a null status or
                // any failure reason returns 9999.
                if (TextUtils.isEmpty(respStatus.getFailureReason())) {
                    return 0;
                }
            } else {
                INTLLog.w("respStatus: null");
            }

            return 9999;
        }

        /**
         * Lists the channels of the selected account; a null or empty item list means no channel,
         * and the upload is refused.
         */
        private boolean isChannelExist() throws IOException {
            ChannelListResponse response = mService.channels()
                    .list("snippet,status")
                    .setMine(true).execute();

            List<Channel> channels = response.getItems();
            INTLLog.i("Channels: " + channels);
            return channels != null && !channels.isEmpty();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            try {
                if (isChannelExist()) {
                    return insertVideo();
                }
                return NO_CHANNEL_ERROR;
            } catch (IOException e) {
                e.printStackTrace();

                if (e instanceof UserRecoverableAuthIOException) {
                    fixUserRecoverableError(e);
                    return RECOVERABLE_ERROR;
                }
            }
            return 9999;
        }

        @Override
        protected void onPostExecute(Integer errCode) {
            // errCode is unboxed in these comparisons.
            if (errCode == 0) {
                IT.onPluginRetCallback(201, new INTLResult(201, 0), mParams.seq_id_);
            } else if (errCode == RECOVERABLE_ERROR) {
                // Do nothing, waiting for retry.
            } else if (errCode == NO_CHANNEL_ERROR) {
                // Result 19 is reported with a message when the account has no channel.
                final INTLResult reason = new INTLResult(201, 19);
                reason.ret_msg_ = "User has no channel";
                IT.onPluginRetCallback(201, reason, mParams.seq_id_);
            } else {
                // Passes 11 or 9999 through as the result's second value.
                IT.onPluginRetCallback(201, new INTLResult(201, errCode), mParams.seq_id_);
            }
        }
    }
}
