/*
 * Implements FriendInterface for Line, where sendMessage is the only operation that does any work.
 * It checks the request and passes it to sendToLine. sendToLine uses getLineComponentName to pick
 * Line's chat-picker activity from the installed app version, then opens an ACTION_SEND chooser
 * with either text or a PNG saved to app storage and shared through a FileProvider URI.
 * queryFriends and share send back code 7 at once, and needChannelUid and isBackendSupported
 * return false. Every outcome is passed to IT.onPluginRetCallback with the caller's method id and
 * seqId, under observer 201 or, for friend queries, 202.
 */
package com.fenvitix.friend;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.api.friend.INTLFriendResult;
import com.fenvitix.common.LineUtil;
import com.fenvitix.core.INTLInnerCallback;
import com.fenvitix.core.friend.FriendInterface;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LineFriend implements FriendInterface {
    private static final String LINE_PACKAGE_NAME = "jp.naver.line.android";
    /**
     * getLineComponentName chooses among these three activities by Line version: major below 8,
     * major 8 through 11.0, and 11.1 or later.
     */
    private static final String LINE_SELECT_CHAT_ACTIVITY_0 = "jp.naver.line.android.activity.selectchat.SelectChatActivity";
    private static final String LINE_SELECT_CHAT_ACTIVITY_8_0_0 = "jp.naver.line.android.activity.selectchat.SelectChatActivityLaunchActivity";

    private static final String LINE_SELECT_CHAT_ACTIVITY_11_1_0 = "com.linecorp.line.share.common.view.FullPickerLaunchActivity";
    /**
     * The FileProvider authority is the host app's package name plus this suffix, so a provider
     * with that exact authority must be declared for getUriForFile to succeed.
     */
    private static final String LINE_FILE_PROVIDER = ".line.provider";

    public LineFriend(String seqId) {
        INTLLog.i("[ " + seqId + "]  Line Friend initialize start ");
        String lineVersion = LineUtil.getLineSDKVersion(seqId);
        // Passes fixed plugin strings and the Line SDK version from LineUtil to IT.reportPlugin.
        IT.reportPlugin("INTLLine", "1.24.06.336", "Line", lineVersion, seqId);
    }

    /**
     * Returns null when Line can't be resolved or its version can't be parsed. For example, 7.5.0
     * gives the oldest activity, 12.0.1 the newest, 11.1.0 the newest, and 8.6.2 or 11.0.3 the
     * middle one.
     */
    private ComponentName getLineComponentName(String seqID) {
        try {
            PackageInfo packageInfo = INTLSDK
                    .getActivity()
                    .getPackageManager()
                    .getPackageInfo(LINE_PACKAGE_NAME, 0);
            if (packageInfo != null) {
                String version = packageInfo.versionName; //如 8.6.2
                INTLLog.i("[ " + seqID + " ] Line APP Version is : " + version);
                // String.split takes a regex, so the dot must be escaped; an unescaped "." would
                // match every character and leave no parts.
                String[] versionParts = version.split("\\.");
                // An empty array comes only from a version made of dots alone. An empty
                // versionName yields one empty part instead, which makes parseInt throw and is
                // caught below.
                if (versionParts.length == 0) {
                    return null;
                }
                int mainVer = Integer.parseInt(versionParts[0]);

                if (mainVer < 8) {
                    return new ComponentName(LINE_PACKAGE_NAME, LINE_SELECT_CHAT_ACTIVITY_0);
                } else if (mainVer > 11) {
                    return new ComponentName(LINE_PACKAGE_NAME, LINE_SELECT_CHAT_ACTIVITY_11_1_0);
                } else if (mainVer == 11) {
                    // A bare "11" has no minor part, so it gives null rather than a default
                    // activity.
                    if (versionParts.length <= 1) {
                        return null;
                    }

                    if (Integer.parseInt(versionParts[1]) >= 1) {
                        return new ComponentName(LINE_PACKAGE_NAME, LINE_SELECT_CHAT_ACTIVITY_11_1_0);
                    }
                }
                // Majors 8 to 10, and 11 with minor 0, land here.
                return new ComponentName(LINE_PACKAGE_NAME, LINE_SELECT_CHAT_ACTIVITY_8_0_0);
            } else {
                INTLLog.e("[ " + seqID + " ] PackageInfo is null! ");
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            INTLLog.e("[" + seqID + "] getLineComponentName " + LINE_PACKAGE_NAME + " NameNotFoundException : " + e.getMessage());
            return null;
        } catch (Exception e) {
            // This broad catch also covers a null versionName and non-numeric parts such as
            // "beta", both of which end in null.
            INTLLog.e("[" + seqID + "] getLineComponentName catch exception : " + e.getMessage());
            return null;
        }
    }

    private void sendToLine(final INTLFriendReqInfo reqInfo, final String seqID, final int observerID, final int methodID) {
        INTLLog.i("[ " + seqID + " ] sendToLine is start with observerID : " + observerID + ", info : " + reqInfo.toString());
        // Without a component nothing is launched, and the caller gets ret code 15.
        ComponentName componentName = getLineComponentName(seqID);
        if (componentName == null) {
            IT.onPluginRetCallback(observerID,
                    new INTLResult(methodID, 15, -1, ""),
                    seqID
            );
            INTLLog.w("[ " + seqID + " ] Line sendMessage image failed, need Line app installed");
            return;
        }
        INTLLog.i("[" + seqID + "] line component name : " + componentName);

        // Final because the image branch fills in and starts this same intent from inside the
        // asynchronous-style callback below.
        final Intent intent = new Intent();
        // These grants let the receiving app open the content URI that the image branch attaches.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setAction(Intent.ACTION_SEND);
        intent.setComponent(componentName);

        switch (reqInfo.type_) {
            case 10000: {
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, reqInfo.title_);
                intent.putExtra(Intent.EXTRA_TEXT, reqInfo.description_);
                // Success is reported as soon as the chooser starts, not when Line actually sends
                // anything.
                INTLSDK.getActivity().startActivity(Intent.createChooser(intent, "SendToLine"));
                INTLLog.i("[ " + seqID + " ] Line send with text success");
                IT.onPluginRetCallback(observerID,
                        new INTLResult(methodID, 0, 0, ""),
                        seqID);
                break;
            }
            case 10002: {
                // The callback may end in two ways: onNotify with a map of bitmaps keyed by path,
                // or onResult with an INTLResult.
                IT.queryBitmap(new INTLInnerCallback<HashMap<String, Bitmap>>(seqID) {
                    public void onNotify(HashMap<String, Bitmap> res) {
                        // Both an empty map and a map without an entry for this exact path give
                        // ret code 11.
                        if (EmptyUtils.isEmpty(res) || res.get(reqInfo.image_path_) == null) {
                            INTLLog.e("[ " + seqID + " ] failed to deal image:" + reqInfo.image_path_);
                            IT.onPluginRetCallback(observerID,
                                    new INTLResult(methodID, 11, -1, "failed to deal image"),
                                    seqID);
                            return;
                        }

                        Bitmap bmp = res.get(reqInfo.image_path_);
                        FileOutputStream fos = null;
                        try {
                            File folder = IT.getStoragePath(INTLSDK.getActivity(), "line-share");
                            if (folder == null) {
                                INTLLog.e("[ " + seqID + " ] failed to save image : " + reqInfo.image_path_);
                                IT.onPluginRetCallback(observerID,
                                        new INTLResult(methodID, 3, -1, "failed to save image"),
                                        seqID);
                                return;
                            }

                            // The timestamp name gives each share a new file, and nothing here
                            // deletes earlier ones.
                            File file = new File(folder, System.currentTimeMillis() + ".png");
                            fos = new FileOutputStream(file);
                            // PNG is lossless, so Android ignores the quality value of 100; a
                            // false return means nothing usable was written.
                            if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                                INTLLog.e("[ " + seqID + " ] save bitmap fail");
                                IT.onPluginRetCallback(observerID,
                                        new INTLResult(methodID, 3, -1, "save bitmap fail"),
                                        seqID);
                                return;
                            }

                            String providerAuth = INTLSDK.getActivity().getApplication().getPackageName() + LINE_FILE_PROVIDER;
                            INTLLog.i("[ " + seqID + " ] providerAuth path : " + providerAuth);
                            // getUriForFile throws IllegalArgumentException if the file is outside
                            // the provider's configured paths. The catch below turns that into ret
                            // code 3.
                            Uri uri = FileProvider.getUriForFile(INTLSDK.getActivity(), providerAuth, file);

                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            intent.setType("image/*");
                            INTLLog.i("[ " + seqID + " ] Line send with image success");
                            INTLSDK.getActivity().startActivity(Intent.createChooser(intent, "SendToLine"));
                            IT.onPluginRetCallback(observerID,
                                    new INTLResult(methodID, 0, 0, ""),
                                    seqID);
                        } catch (Exception e) {
                            INTLLog.e("[ " + seqID + " ] compress bitmap fail : " + e.getMessage());
                            IT.onPluginRetCallback(observerID,
                                    new INTLResult(methodID, 3, -1, "compress bitmap fail"),
                                    seqID);
                        } finally {
                            // The stream is closed on every path once it has been opened,
                            // including the early return after a failed compress.
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (Exception e) {
                                    INTLLog.e("[ " + seqID + " ] close output stream error : " + e.getMessage());
                                }
                            }
                        }
                    }

                    public void onResult(INTLResult result) {
                        INTLLog.i("[ " + seqID + " ] queryBitmap onResult : " + result.toString());
                        // Replaces whatever method id the queryBitmap result carried, so the
                        // caller sees its own sendMessage method id.
                        result.method_id_ = methodID;
                        IT.onPluginRetCallback(observerID, result, seqID);
                    }
                }, reqInfo.image_path_);
                break;
            }
            default: {
                INTLLog.e("[ " + seqID + " ] ,no support for Line sendMessage type : " + reqInfo.type_);
                IT.onPluginRetCallback(observerID, new INTLResult(methodID, 7), seqID);
                break;
            }
        }
    }

    /**
     * Always answers on observer 202 with ret code 7, whatever the refresh flag is, and never
     * touches the queryFriendID argument.
     */
    public void queryFriends(INTLBaseParams baseParams, int queryFriendID, int observerID, boolean refresh) {
        INTLLog.e("[ " + baseParams.seq_id_ + " ] not support queryFriends");
        INTLResult friendResult = null;
        try {
            friendResult = new INTLFriendResult(new JSONObject());
            friendResult.ret_code_ = 7;
            friendResult.ret_msg_ = IT.getRetMsg(7);
            friendResult.method_id_ = baseParams.method_id_;
        } catch (JSONException e) {
            INTLLog.e("[ " + baseParams.seq_id_ + " ] queryFriends json exception");
        }
        IT.onPluginRetCallback(202, friendResult, baseParams.seq_id_);
    }

    /**
     * Checks the request before any Intent work, so sendToLine only ever receives type 10000 with
     * a non-empty description or type 10002 with a non-empty image path.
     */
    public void sendMessage(INTLBaseParams baseParams, INTLFriendReqInfo reqInfo) {
        INTLLog.i("[ " + baseParams.seq_id_ + " ] Line sendMessage with args reqInfo : " + reqInfo.toString());
        String seqID = baseParams.seq_id_;
        // Checked first because every later step, from package lookup to startActivity, goes
        // through INTLSDK.getActivity().
        if (INTLSDK.getActivity() == null) {
            IT.onPluginRetCallback(201, new INTLResult(baseParams.method_id_, 11, -1, "ActivityCached or reqInfo is null"), seqID);
            INTLLog.e("[ " + seqID + " ] Line sendMessage fail, ActivityCached or reqInfo is null");
            return;
        }

        switch (reqInfo.type_) {
            case 10000: {
                if (EmptyUtils.isEmpty(reqInfo.description_)) {
                    IT.onPluginRetCallback(201, new INTLResult(baseParams.method_id_, 11, -1, ""), seqID);
                    INTLLog.e("[ " + seqID + " ] Line sendMessage text failed, reqInfo.desc is null");
                    return;
                }
                break;
            }
            case 10002: {
                if (EmptyUtils.isEmpty(reqInfo.image_path_)) {
                    IT.onPluginRetCallback(201, new INTLResult(baseParams.method_id_, 11, -1, ""), seqID);
                    INTLLog.e("[ " + seqID + " ] Line sendMessage image failed, reqInfo.imagePath is null");
                    return;
                }

                break;
            }
            default: {
                // Any other type ends here with ret code 7, so sendToLine's own default branch
                // only matters for other callers.
                IT.onPluginRetCallback(201, new INTLResult(baseParams.method_id_, 7, -1, ""), seqID);
                INTLLog.w("[ " + seqID + " ] Line sendMessage type not support " + reqInfo.type_);
                return;
            }
        }

        // Observer 201 is the same one share uses, so send and share outcomes go to the same
        // observer id.
        sendToLine(reqInfo, seqID, 201, baseParams.method_id_);
    }

    public void share(INTLBaseParams baseParams, INTLFriendReqInfo reqInfo) {
        INTLLog.i("[ " + baseParams.seq_id_ + " ] Line share is not support, with args reqInfo : " + reqInfo.toString());
        // Always code 7 on observer 201, without reading reqInfo beyond logging it.
        INTLResult result = new INTLResult(baseParams.method_id_, 7);
        IT.onPluginRetCallback(201, result, baseParams.seq_id_);
    }

    public boolean needChannelUid(INTLBaseParams baseParams, INTLFriendReqInfo reqInfo) {
        // Always false, whatever the arguments.
        return false;
    }

    @Override
    public boolean isBackendSupported(INTLBaseParams baseParams, int requestType) {
        // Always false for every requestType.
        return false;
    }
}
