/*
 * Sends QQ messages and QZone shares for the SDK's friend layer through a Tencent SDK instance
 * that the constructor creates. sendMessage and share first check the client, then fill a Bundle
 * for the request type. They either send it at once, or load a bitmap asynchronously, save it as a
 * local file and then send. sendMessageToQQ picks the SDK call, replaces the shared listener field
 * and registers a handler under key 2 in QQLifeCycleObserver's queue, so the activity result
 * reaches that listener. Results and errors go back through IT.onPluginRetCallback, keyed by the
 * request's sequence id.
 */
package com.fenvitix.friend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenvitix.QQAgent;
import com.fenvitix.QQLifeCycleObserver;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.core.INTLInnerCallback;
import com.fenvitix.core.friend.FriendInterface;
import com.fenvitix.core.interfaces.IActivityEventHandler;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.qq.QQFileProvider;
import com.fenvitix.tools.IT;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class QQFriend implements FriendInterface {
	/**
	 * Selectors for sendMessageToQQ; any other value sends nothing but still registers the result
	 * handler.
	 */
	private static final int TYPE_SHARE_TO_QQ 	 = 0X01;
	private static final int TYPE_SHARE_TO_QZONE = 0X02;
	private static final int TYPE_PUBLISH_TO_QZONE = 0X03;

	/**
	 * Created in the constructor; it stays null if no activity existed then, and sendMessage and
	 * share check it before doing anything.
	 */
	private Tencent mTencent = null;
	/**
	 * Only the latest listener is kept: each sendMessageToQQ call overwrites it, and the result
	 * handler reads this field when the result arrives, not the listener created alongside that
	 * handler.
	 */
	private QQShareListener mQQShareListener = null;

	public QQFriend(String tag) {
		INTLLog.d("[ " + tag + " ]  QQ Login initialize start ");
		if (null != INTLSDK.getActivity()) {
			Context applicationContext = INTLSDK.getActivity().getApplicationContext();
			if (mTencent == null) {
				// The app name plus ".QQFileProvider" is passed to createInstance as the file
				// provider authority the Tencent SDK uses for local files.
				String qqSdkProviderAuthorities = IT.getAppName(applicationContext) + ".QQFileProvider";
				INTLLog.d("qqSdkProviderAuthorities = " + qqSdkProviderAuthorities);
				mTencent = Tencent.createInstance(QQAgent.getQQAppId(), applicationContext, qqSdkProviderAuthorities);
				Tencent.setIsPermissionGranted(true);
			}
		} else {
			INTLLog.e("[ " + tag + "] must execute INTLSDK.initialize() first !!!");
		}
		// Runs whether or not the Tencent instance was created, reporting this plugin under the
		// given tag.
		IT.reportPlugin("INTLQQ", "1.30.00.354", "QQ", "3.5.11.lite", tag);
	}


	/**
	 * Wraps domain, error and message into one result on observer 201, the channel used by the
	 * message and share paths.
	 */
	private void onPluginErrorCallback(final String seqId, final int domain, final int error, final String message) {
		IT.onPluginRetCallback(201, new INTLResult(domain, error, message), seqId);
	}

	private void sendMessageToQQ(INTLBaseParams reqParams, int sendType, final Bundle params) {
		INTLLog.d("sendType = " + sendType + ", paras = " + params.toString());
		// The share UI opens from getActivityCur, while the constructor and the install checks use
		// getActivity.
		final Activity activity = INTLSDK.getActivityCur();
		// A fresh listener carries this request's seq id and method id, so its result reaches the
		// right caller on observer 201.
		mQQShareListener = new QQShareListener(2, reqParams.seq_id_, reqParams.method_id_, 201);
		switch (sendType) {
			case TYPE_SHARE_TO_QQ: {
				mTencent.shareToQQ(activity, params, mQQShareListener);
			} break;
			case TYPE_SHARE_TO_QZONE: {
				mTencent.shareToQzone(activity, params, mQQShareListener);
			} break;
			case TYPE_PUBLISH_TO_QZONE: {
				mTencent.publishToQzone(activity, params, mQQShareListener);
			} break;
		}
		// The share result comes back through onActivityResult
		QQLifeCycleObserver.mQQMessageQueue.put(2, new IActivityEventHandler() {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				INTLLog.d("onActivityResult, requestCode=" + requestCode + " resultCode=" + resultCode);
				// The Tencent SDK parses the raw result and calls the listener; the handler then
				// unregisters itself so later activity results are not routed here.
				Tencent.onActivityResultData(requestCode, resultCode, data, mQQShareListener);
				QQLifeCycleObserver.mQQMessageQueue.remove(2);
			}

			@Override
			public void onDestroy() {
				super.onDestroy();

				//删除QQ SDK分享最终保存的BITMAP图片
				QQFileProvider.deletedQQShareFile();
			}
		});
	}

	// QQ 分享实现
	private static class QQShareListener extends QQAgent.QQListener {

		//自定义的私有构造函数
		private QQShareListener(int labelType, String seqID, int methodID, int observerID) {
			super(labelType, seqID, methodID, observerID);
		}

		@Override
		protected void doReceiveData(JSONObject jsonData) {
			INTLLog.d("[ " + seqID + " ] doReceiveData, jsonData : " + jsonData.toString());
			try {
				// Any data received counts as success: the JSON is only logged, and a zero-code
				// result is reported for the method id.
				IT.onPluginRetCallback(observerID, new INTLResult(methodID, 0), seqID);
			} catch (Exception e) {
				INTLLog.e("[ " + seqID + " ] get key from json error, message : " + e.getMessage());
				IT.onPluginRetCallback(observerID, new INTLAuthResult(methodID, 9999, "QQ login error when get key from doReceiveData jsonData",
						11, e.getMessage()), seqID);
			}
		}

		@Override
		public void onWarning(int retCode) {

			// Warnings are only logged; no result reaches the caller from here.
			INTLLog.w("QQShareListener onWarning result:" + retCode);
		}

	}

	@Override
	public void queryFriends(final INTLBaseParams baseParams, final int type, final int page, final boolean isInvite) {
		// Friend queries are unsupported: code 7 is reported on observer 202 with method id 203,
		// and QQ is never called.
		INTLLog.e("[" + baseParams.seq_id_ + "], no support for sendMessage");
		IT.onPluginRetCallback(202,
				new INTLResult(203, 7), baseParams.seq_id_);
	}

	// 发送社区消息
	@Override
	public void sendMessage(final INTLBaseParams baseParams, final INTLFriendReqInfo info) {
		INTLLog.d("handleQQMessage info = " + info.toString());
		if (mTencent != null) {
			// The install check comes before any bundle is built; if it fails, code 15 is reported
			// and nothing is sent.
			if (!QQAgent.isQQInstalled(INTLSDK.getActivity(), mTencent)) {
				IT.onPluginRetCallback(201, new INTLResult(201, 15), baseParams.seq_id_);
				return;
			}
		} else {
			INTLLog.e("[ " + baseParams.seq_id_ + "] must execute INTLSDK.initialize() first !!!");
			// Code -1 is reported when the constructor could not create the Tencent instance.
			IT.onPluginRetCallback(201, new INTLResult(201, -1), baseParams.seq_id_);
			return;
		}
		try {
			final Bundle params = new Bundle();
			params.putString("title", info.title_);
			params.putString("summary", info.description_);
			// Only types 10002 and 10001 are handled here; any other type reports code 7.
			switch (info.type_) {
				case 10002:
					if (TextUtils.isEmpty(info.image_path_)) {
						onPluginErrorCallback(baseParams.seq_id_, 11, 11, "share image_path_ is null obj");
						return;
					}
					// The bitmap loads asynchronously: sendMessage returns right after starting
					// it, and the share is sent later from onNotify using the params bundle
					// captured here.
					IT.queryBitmap(new INTLInnerCallback<HashMap<String, Bitmap>>() {
						@Override
						public void onNotify(HashMap<String, Bitmap> objMap) {
							// The map is keyed by the requested path; whether saveBitmapToLocal
							// yields an existing file decides between sending and the -1 error.
							Bitmap imageBitmap = objMap.get(info.image_path_);
							File file = QQFileProvider.saveBitmapToLocal(imageBitmap);
							if (null != file && file.exists()) {
								// QQ receives the saved local file's path, not the original
								// image_path_.
								params.putString("imageLocalUrl", file.getAbsolutePath());
								params.putInt("req_type", 5);
								sendMessageToQQ(baseParams, TYPE_SHARE_TO_QQ, params);
							} else {
								onPluginErrorCallback(baseParams.seq_id_, -1, -1, "share loadImage error");
							}
						}

						@Override
						public void onResult(INTLResult result) {
							INTLLog.w("[" + baseParams.seq_id_ + "] INTLInnerCallback onResult : " + result);
							// A failed bitmap fetch forwards its own result unchanged to observer
							// 201.
							IT.onPluginRetCallback(201, result, baseParams.seq_id_); 
						}
					}, info.image_path_);
					return;
				case 10001:
					params.putString("targetUrl", info.link_);
					// The thumbnail is optional; without thumb_path_ the bundle has no imageUrl
					// key.
					if (!TextUtils.isEmpty(info.thumb_path_)) {
						params.putString("imageUrl", info.thumb_path_);
					}
					params.putInt("req_type", 1);
					// Each link message carries an extMap with two empty string entries.
					Bundle mBundle = new Bundle();
					mBundle.putString("hulian_extra_scene", "");
					mBundle.putString("hulian_call_back", "");
					params.putBundle("extMap", mBundle);
					sendMessageToQQ(baseParams, TYPE_SHARE_TO_QQ, params);
					return;
				default:
					INTLLog.w("[" + baseParams.seq_id_+ "] ,no support for facebook share type : " + info.type_);
					IT.onPluginRetCallback(201,
							new INTLResult(201, 7), baseParams.seq_id_);
					return;
			}
		} catch (Exception e) {
			// Exceptions thrown while building or sending synchronously become code -1; exceptions
			// inside the bitmap callback happen after this method returns and are not caught here.
			INTLLog.d("unknown exception : " + e.getMessage());
			IT.onPluginRetCallback(201,
					new INTLResult(201, -1), baseParams.seq_id_);
		}
	}
	
	@Override
	public void share(INTLBaseParams baseParams, INTLFriendReqInfo reqInfo) {
		INTLLog.i("[" + baseParams.seq_id_ + "] share with args reqInfo : " + reqInfo.toString());
		if (mTencent != null) {
			if (!QQAgent.isQQInstalled(INTLSDK.getActivity(), mTencent)) {
				IT.onPluginRetCallback(201, new INTLResult(201, 15), baseParams.seq_id_);
				return;
			}
		} else {
			INTLLog.e("[ " + baseParams.seq_id_ + "] must execute INTLSDK.initialize() first !!!");
			IT.onPluginRetCallback(201, new INTLResult(201, -1), baseParams.seq_id_);
			return;
		}
		try {
			final Bundle params = new Bundle();
			params.putString("title", reqInfo.title_);
			params.putString("summary", reqInfo.description_);
			// Shared by the link and image cases; each call builds a new list, so it starts empty.
			final ArrayList<String> imageUrls = new ArrayList<String>();
			switch (reqInfo.type_) {
				case 10001: {
					params.putString("targetUrl", reqInfo.link_);
					// With a thumbnail the list holds one URL; without one an empty list is still
					// put, so both branches send to QZone with req_type 1.
					if (!TextUtils.isEmpty(reqInfo.thumb_path_)) {
						imageUrls.add(reqInfo.thumb_path_);
						params.putStringArrayList("imageUrl", imageUrls);
						params.putInt("req_type", 1);
						sendMessageToQQ(baseParams, TYPE_SHARE_TO_QZONE, params);
						return;
					}
					params.putStringArrayList("imageUrl", imageUrls);
					params.putInt("req_type", 1);
					sendMessageToQQ(baseParams, TYPE_SHARE_TO_QZONE, params);
					return;
				}
				case 10002: { // QQ图片
					if (TextUtils.isEmpty(reqInfo.image_path_)) {
						onPluginErrorCallback(baseParams.seq_id_, 11, 11, "share image_path_ is null obj");
						return;
					}

					// As in sendMessage, publishing waits for the asynchronous bitmap load; here
					// the saved path is added to the image list and published to QZone with
					// req_type 3.
					IT.queryBitmap(new INTLInnerCallback<HashMap<String, Bitmap>>() {
						@Override
						public void onNotify(HashMap<String, Bitmap> objMap) {
							Bitmap imageBitmap = objMap.get(reqInfo.image_path_);
							File file = QQFileProvider.saveBitmapToLocal(imageBitmap);
							if (null != file && file.exists()) {
								imageUrls.add(file.getAbsolutePath());
								params.putStringArrayList("imageUrl", imageUrls);
								params.putInt("req_type", 3);
								sendMessageToQQ(baseParams, TYPE_PUBLISH_TO_QZONE, params);
							} else {
								onPluginErrorCallback(baseParams.seq_id_, -1, -1, "share loadImage error");
							}
						}

						@Override
						public void onResult(INTLResult result) {
							INTLLog.w("[" + baseParams.seq_id_ + "] INTLInnerCallback onResult : " + result);
							IT.onPluginRetCallback(201, result, baseParams.seq_id_);
						}
					}, reqInfo.image_path_);
					return;
				}
				case 10004: {
					// The video path goes into the bundle as given, without the loading or
					// emptiness check the image case applies.
					params.putString("videoPath", reqInfo.media_path_);
					params.putInt("req_type", 4);
					sendMessageToQQ(baseParams, TYPE_PUBLISH_TO_QZONE, params);
					return;
				}
				case 10000: {
					// Type 10000 publishes with only the title and summary already in the bundle.
					params.putInt("req_type", 3);
					sendMessageToQQ(baseParams, TYPE_PUBLISH_TO_QZONE, params);
					return;
				}
				default: {
					INTLLog.w("[" + baseParams.seq_id_+ "] ,no support for facebook share type : " + reqInfo.type_);
					IT.onPluginRetCallback(201,
							new INTLResult(201, 7), baseParams.seq_id_);
					return;
				}
			}
		} catch (Exception e) {
			INTLLog.d("unknown exception : " + e.getMessage());
			IT.onPluginRetCallback(201,
					new INTLResult(201, -1), baseParams.seq_id_);
		}
	}

	@Override
	public boolean needChannelUid(INTLBaseParams baseParams, INTLFriendReqInfo info) {
		// No request on this channel needs a channel uid.
		return false;
	}

	@Override
	public boolean isBackendSupported(INTLBaseParams baseParams, int methodID) {
		// No method is marked as backend supported for this channel.
		return false;
	}
}
