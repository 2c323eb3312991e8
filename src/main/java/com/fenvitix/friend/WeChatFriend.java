/*
 * Sends text, web page, image and video messages through the WeChat open SDK for the SDK's friend
 * channel, either to a chat or to the timeline. The public sendMessage and share calls check that
 * the WeChat API exists and WeChat is installed, clear the local share directory, then pass the
 * request to handleWXMessage. handleWXMessage registers a response handler with
 * WeChatAgentActivity and builds a WXMediaMessage by message type. For types that need a thumbnail
 * or image, it first loads bitmaps asynchronously through IT.queryBitmap. Each outcome, including
 * WeChat's later reply, is reported through IT.onPluginRetCallback with the request's seq_id_ and
 * method_id_.
 */
package com.fenvitix.friend;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.fenvitix.WeChatAgentActivity;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.core.INTLInnerCallback;
import com.fenvitix.core.friend.FriendInterface;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.FileUtils;
import com.fenvitix.tools.IT;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatFriend implements FriendInterface {

    private final String WECHAT_SHARE_DIRECTORY = "wechat_share";
    private final int IMAGE_COMPRESSION_QUALITY = 100;
    /**
     * Evaluated when the object is built, from the current activity's package name;
     * FileProvider.getUriForFile needs this authority to match a provider declared in the app
     * manifest, or it throws.
     */
    private final String WECHAT_PROVIDER_AUTH = INTLSDK.getActivityCur().getPackageName() + ".wechat.provider";
    private final String WECHAT_PACKAGE_NAME = "com.tencent.mm";

    /**
     * Taken from WeChatAgentActivity in the constructor; stays null if that initialisation did not
     * produce an API, which checkInited then reports.
     */
    private IWXAPI mWXApi = null;

    public WeChatFriend(String channel_name) {
        INTLLog.i("[" + channel_name + "] WeChatFriend init");
        if (null == mWXApi) {
            // Initialises the shared WeChat environment on the activity, then reuses the static
            // IWXAPI it created rather than registering a second one.
            WeChatAgentActivity.initialWXEnv(INTLSDK.getActivity());
            mWXApi = WeChatAgentActivity.mWXApi;
        }
    }

    /**
     * Left empty, so a friend query gets no callback from this channel.
     */
    @Override
    public void queryFriends(INTLBaseParams params, int startCount, int endCount, boolean refresh) {
    }

    @Override
    public void sendMessage(INTLBaseParams params, INTLFriendReqInfo info) {
        if (!checkInited(params)) return;

        // Clears files left by earlier shares before new ones are written into the same directory;
        // the delete must come before handleWXMessage, which saves new files there.
        FileUtils fileUtils = new FileUtils();
        fileUtils.deleteDir(IT.getStoragePath(INTLSDK.getActivityCur(), WECHAT_SHARE_DIRECTORY));

        // false selects WXSceneSession in sendMessage2WX, a chat message rather than a timeline
        // post.
        handleWXMessage(false, params, info);
    }

    @Override
    public void share(INTLBaseParams params, INTLFriendReqInfo info) {
        if (!checkInited(params)) return;

        FileUtils fileUtils = new FileUtils();
        fileUtils.deleteDir(IT.getStoragePath(INTLSDK.getActivityCur(), WECHAT_SHARE_DIRECTORY));

        // true selects WXSceneTimeline in sendMessage2WX.
        handleWXMessage(true, params, info);
    }

    @Override
    public boolean needChannelUid(INTLBaseParams params, INTLFriendReqInfo info) {
        return false;
    }

    @Override
    public boolean isBackendSupported(INTLBaseParams params, int on_purpose) {
        return false;
    }

    //-------------------------- private functions ------------------------------//

    /**
     * 检查微信分享初始化是否完成且已安装微信
     *
     * @param params 参数
     * @return 是否可以分享,true为可以
     */
    private boolean checkInited(INTLBaseParams params) {
        // No API object means the WeChat environment was not set up; the failure is reported with
        // an INTLResult built from fixed codes 17 and 13 and a hint about the app id setting.
        if (null == mWXApi) {
            IT.onPluginRetCallback(
                    201,
                    new INTLResult(params.method_id_, 17, 13, "make sure WECHAT_APP_ID in 'assets/INTLConfig.ini'"),
                    params.seq_id_);
            return false;
        } else if (!mWXApi.isWXAppInstalled()) {
            // WeChat is missing on the device; the caller gets an INTLAuthResult with code 15 and
            // no message is sent.
            IT.onPluginRetCallback(201,
                    new INTLAuthResult(params.method_id_, 15), params.seq_id_);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Copies source to dest in one channel transfer; a missing file or IO error is only printed,
     * so the caller still goes on with a dest that may be empty or absent.
     */
    private void copyFile(File source, File dest) {
        try (FileInputStream fis = new FileInputStream(source);
             FileOutputStream fos = new FileOutputStream(dest)) {

            FileChannel inChannel = fis.getChannel();
            FileChannel outChannel = fos.getChannel();

            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on info.type_: 10000 text, 10001 web page, 10002 image, 10004 video; any other
     * value is reported with code 7. Only the text case sends right away; the others send from a
     * queryBitmap callback, so this method returns before the message leaves.
     */
    private void handleWXMessage(boolean is_timeline, INTLBaseParams baseParams, INTLFriendReqInfo info) {
        final String seqId = baseParams.seq_id_;
        final int methodId = baseParams.method_id_;
        // The reply handler is registered before any send so WeChat's response for this request
        // can find it.
        setWXClientCallback(baseParams.seq_id_, baseParams.method_id_);
        switch (info.type_) {
            case 10000: {
                WXTextObject textObj = new WXTextObject();
                textObj.text = info.description_;
                WXMediaMessage wxMediaMessage = new WXMediaMessage();
                wxMediaMessage.mediaObject = textObj;
                wxMediaMessage.title = info.title_;
                wxMediaMessage.description = info.description_;
                // Extra fields from extra_json_ are applied last so they sit on top of the
                // message's other fields.
                wxMediaMessage = setWXMediaMessageExtra(wxMediaMessage, info.extra_json_);
                sendMessage2WX(is_timeline, "text", wxMediaMessage);
                break;
            }
            case 10001: {
                // The thumbnail is loaded first; onNotify builds and sends the page, while
                // onResult passes a load result straight back to the caller.
                IT.queryBitmap(new INTLInnerCallback<HashMap<String, Bitmap>>() {
                    @Override
                    public void onNotify(HashMap<String, Bitmap> result) {
                        WXWebpageObject webObj = new WXWebpageObject();
                        webObj.webpageUrl = info.link_;
                        WXMediaMessage wxMediaMessage = new WXMediaMessage(webObj);
                        wxMediaMessage.title = info.title_;
                        wxMediaMessage.description = info.description_;


                        // A null map still sends the page, just without a thumbnail; a missing key
                        // gives setThumbImage a null bitmap.
                        if (result != null) {
                            Bitmap b = result.get(info.thumb_path_);
                            wxMediaMessage.setThumbImage(b);
                        }

                        wxMediaMessage = setWXMediaMessageExtra(wxMediaMessage, info.extra_json_);
                        sendMessage2WX(is_timeline, "webPage", wxMediaMessage);
                    }

                    @Override
                    public void onResult(final INTLResult result) {
                        INTLLog.i("[ " + seqId + " ] queryBitmap onResult: " + result.toString());
                        IT.onPluginRetCallback(201, result, seqId);
                    }
                }, info.thumb_path_);
                break;
            }
            case 10002: {
                IT.queryBitmap(new INTLInnerCallback<HashMap<String, Bitmap>>() {
                    @Override
                    public void onResult(final INTLResult result) {
                        INTLLog.i("[ " + seqId + " ] queryBitmap onResult: " + result.toString());
                        IT.onPluginRetCallback(201, result, seqId);
                    }

                    @Override
                    public void onNotify(final HashMap<String, Bitmap> bitmaps) {
                        // Unlike the web page and video cases, an image share cannot go on without
                        // its bitmap, so an empty result ends the request with code 8.
                        if (EmptyUtils.isEmpty(bitmaps)) {
                            INTLLog.w("[" + seqId + "] query bitmap onNotify has empty result");
                            IT.onPluginRetCallback(201, new INTLResult(methodId, 8), seqId);
                            return;
                        }

                        //get bitmap
                        final Bitmap bitmap = bitmaps.get(info.image_path_);
                        // A recycled bitmap can no longer be drawn or scaled, so it is rejected
                        // the same way as a missing one.
                        if (bitmap == null || bitmap.isRecycled()) {
                            INTLLog.w("[" + seqId + "] saveBitmapToFile invalid bitmap");
                            IT.onPluginRetCallback(201, new INTLResult(methodId, 8), seqId);
                            return;
                        }

                        WXMediaMessage wxMediaMessage = new WXMediaMessage();
                        // The thumbnail is always 64 by 64 pixels, whatever the source's aspect
                        // ratio, since filtering scales both sides to fit.
                        Bitmap thumbBitmap = Bitmap.createScaledBitmap(bitmap, 64, 64, true);
                        wxMediaMessage.setThumbImage(thumbBitmap);

                        WXImageObject imageObj = null;
                        // Newer WeChat versions get a content URI to a saved copy of the image;
                        // older ones get the bitmap data in the message itself.
                        if (mWXApi.getWXAppSupportAPI() > 0x27000D00) {
                            // 微信支持的API高于0x27000D00时,保存图片后通过FileProvider传递路径
                            INTLLog.i("[ " + seqId + " ] providerAuth path : " + WECHAT_SHARE_DIRECTORY);
                            File imageFile = IT.saveBitmapToLocal(INTLSDK.getActivityCur(), bitmap, WECHAT_SHARE_DIRECTORY, "image", IMAGE_COMPRESSION_QUALITY);
                            Uri image_uri = FileProvider.getUriForFile(INTLSDK.getActivityCur(), WECHAT_PROVIDER_AUTH, imageFile);
                            imageObj = new WXImageObject();
                            // The read grant lets the WeChat package open the file behind the URI,
                            // which it could not reach in this app's private storage.
                            INTLSDK.getActivityCur().grantUriPermission(WECHAT_PACKAGE_NAME, image_uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            imageObj.setImagePath(image_uri.toString());
                        } else {
                            // 较低版本直接传递图片数据
                            imageObj = new WXImageObject(bitmap);
                        }
                        wxMediaMessage.mediaObject = imageObj;
                        wxMediaMessage = setWXMediaMessageExtra(wxMediaMessage, info.extra_json_);
                        sendMessage2WX(is_timeline, "img", wxMediaMessage);
                    }
                }, info.image_path_);
                break;
            }
            // Only the thumbnail goes through queryBitmap; the video path is resolved inside
            // onNotify.
            case 10004: {
                IT.queryBitmap(new INTLInnerCallback<HashMap<String, Bitmap>>() {
                    @Override
                    public void onNotify(HashMap<String, Bitmap> bitmaps) {
                        String media_path = info.media_path_;
                        File file = new File(media_path);
                        Uri videoUri;
                        // An existing local file is copied into the share directory under a new
                        // name, for example video12345.mp4 when the clock reads 12345 ms, and then
                        // shared by URI. A path that is not a local file is passed on as a URI
                        // string unchanged.
                        if (file.exists()) {
                            File media_file = new File(IT.getStoragePath(INTLSDK.getActivityCur(), WECHAT_SHARE_DIRECTORY), "video" + System.currentTimeMillis() + ".mp4");
                            copyFile(file, media_file);

                            // Same version split as for images: a FileProvider URI with a read
                            // grant for newer WeChat, a plain file URI otherwise.
                            if (mWXApi.getWXAppSupportAPI() > 0x27000D00) {
                                videoUri = FileProvider.getUriForFile(INTLSDK.getActivityCur(), WECHAT_PROVIDER_AUTH, media_file);
                                INTLSDK.getActivityCur().grantUriPermission(WECHAT_PACKAGE_NAME, videoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            } else {
                                videoUri = Uri.fromFile(media_file);
                            }

                        } else {
                            videoUri = Uri.parse(info.media_path_);
                        }

                        WXVideoObject video = new WXVideoObject();
                        video.videoUrl = videoUri.toString();
                        WXMediaMessage wxMediaMessage = new WXMediaMessage(video);
                        wxMediaMessage.title = info.title_;
                        wxMediaMessage.description = info.description_;

                        // A missing thumbnail does not block the video share; the message goes out
                        // without one.
                        if (bitmaps != null) {
                            Bitmap b = bitmaps.get(info.thumb_path_);
                            wxMediaMessage.setThumbImage(b);
                        }
                        wxMediaMessage = setWXMediaMessageExtra(wxMediaMessage, info.extra_json_);
                        sendMessage2WX(is_timeline, "video", wxMediaMessage);
                    }

                    @Override
                    public void onResult(final INTLResult result) {
                        INTLLog.i("[ " + seqId + " ] queryBitmap onResult: " + result.toString());
                        IT.onPluginRetCallback(201, result, seqId);
                    }
                }, info.thumb_path_);

                break;
            }
            default: {
                // Unknown types are reported with code 7 and no message is sent; the handler
                // registered above stays in place.
                INTLLog.w("[" + baseParams.seq_id_ + "], no support for message type : " + info.type_);
                IT.onPluginRetCallback(201, new INTLResult(baseParams.method_id_, 7), baseParams.seq_id_);
                break;
            }
        }
    }

    /**
     * Stores a WeChat event handler under key 2 of WeChatAgentActivity.mWeChatMessagesQueue,
     * capturing this request's seqId and methodId so the later reply is routed back to the right
     * caller.
     */
    private void setWXClientCallback(final String seqId, final int methodId) {
        INTLLog.i("[ " + seqId + " ] setWXClientCallback");
        WeChatAgentActivity.mWeChatMessagesQueue.put(2, new IWXAPIEventHandler() {
            @Override
            public void onReq(BaseReq baseReq) {
                INTLLog.i("[ " + seqId + " ] IWXAPIEventHandler onReq");

                // A request coming back instead of a response still clears the slot, but reports
                // nothing to the caller.
                WeChatAgentActivity.mWeChatMessagesQueue.delete(2);
            }

            @Override
            public void onResp(BaseResp baseResp) {
                INTLLog.i("[ " + seqId + " ] IWXAPIEventHandler onResp");
                // A null response is reported with code 9999 and return code -1; the handler is
                // left in the queue in this branch.
                if (null == baseResp) {
                    INTLLog.e("[ " + seqId + "] baseResp is null");

                    IT.onPluginRetCallback(201, new INTLAuthResult(methodId, 9999, -1, "baseResp is null"), seqId);
                    return;
                }

                WeChatAgentActivity.mWeChatMessagesQueue.delete(2);

                // WeChat's error code maps to the result: OK gives 0, user cancel gives 2, denied
                // gives 26, and any other code gives 9999 with WeChat's own code and errStr
                // attached.
                switch (baseResp.errCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        INTLLog.i("[ " + seqId + " ] WeChat share done!");
                        IT.onPluginRetCallback(201, new INTLResult(methodId, 0), seqId);
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        INTLLog.i("[ " + seqId + " ] WeChat share cancel!");
                        IT.onPluginRetCallback(201, new INTLResult(methodId, 2), seqId);
                        break;
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        INTLLog.i("[ " + seqId + " ] WeChat share denied!");
                        IT.onPluginRetCallback(201, new INTLResult(methodId, 26, 9999, "wechat response error : " + baseResp.errStr), seqId);
                        break;
                    default:
                        IT.onPluginRetCallback(201, new INTLResult(methodId, 9999, baseResp.errCode, "wechat response error : " + baseResp.errStr), seqId);
                        break;
                }

            }
        });
    }

    /**
     * Wraps the message in a SendMessageToWX request; the scene alone decides chat versus
     * timeline, and the reply arrives later through the handler set in setWXClientCallback.
     */
    private void sendMessage2WX(boolean is_timeline, String share_type, WXMediaMessage wxMediaMessage) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction(share_type);
        req.message = wxMediaMessage;
        req.scene = is_timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        mWXApi.sendReq(req);
    }

    /**
     * Builds a per-request id from the type and the current time in milliseconds, for example
     * "img" at 12345 ms gives "img12345"; a null type gives just the digits.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Copies mediaTagName, messageExt and messageAction from the JSON string into the message when
     * present; keys not in the JSON leave those fields as they are. Text that fails to parse is
     * printed and the message is returned unchanged.
     */
    private WXMediaMessage setWXMediaMessageExtra(WXMediaMessage mediaMessage, String extraStr) {
        try {
            JSONObject jsonObject = new JSONObject(extraStr);

            if (jsonObject.has("mediaTagName")) {
                mediaMessage.mediaTagName = jsonObject.getString("mediaTagName");
            }

            if (jsonObject.has("messageExt")) {
                mediaMessage.messageExt = jsonObject.getString("messageExt");
            }

            if (jsonObject.has("messageAction")) {
                mediaMessage.messageAction = jsonObject.getString("messageAction");
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mediaMessage;
    }

}
