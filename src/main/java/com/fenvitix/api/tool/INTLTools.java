/*
 * Bundles app-level helpers: native passthroughs for channel versions, bind rewards, network
 * detection and DNS, plus Java routines that read the APK's channel id, check for an installed
 * package, open a URI, forward cutout calls and start an in-app review. The channel-id, deep-link
 * and review routines depend on INTLSDK for their activity. The review routine chains ReviewProxy
 * calls and attaches listeners rather than waiting for the outcome.
 */
package com.fenvitix.api.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.api.cutout.INTLCutoutObserver;
import com.fenvitix.api.cutout.INTLDisplayCutout;
import com.fenvitix.api.detect_network.INTLDetectNetworkObserver;
import com.fenvitix.api.dns.INTLDNSObserver;
import com.fenvitix.api.reward.INTLBindRewardObserver;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.apkchannel.v1.ApkExternalInfoTool;
import com.fenvitix.tools.apkchannel.v2.ApkChannelTool;

import java.io.File;
import java.io.IOException;

public class INTLTools {

    public static native String getChannelVersion(final String channel);


    public static native void sendBindReward(String platformId, String roleName);

    public static native void queryBindRewardStatus(String platformId);

    public static native void QueryBindRewardListStatus(String platformId, String list);


    /**
     * Get detect network
     */
    public static native void detectNetwork(final String detectRequest);

    /**
     * Set detect network observer
     */
    public static native void setDetectNetworkObserver(INTLDetectNetworkObserver observer);

    /**
     * Get ip by host
     */
    public static native String getIpByHost(String host);

    /**
     * Query ip by host
     */
    public static native void queryIpByHost(String host);

    /**
     * Clean cached host
     */
    public static native void removeHostCache(String host);

    /**
     * Set dns region
     */
    public static native void setDNSRegion(String region);

    /**
     * Set DNS observer
     */
    public static native void setDNSObserver(INTLDNSObserver observer);

    public static native void SetBindRewardObserver(INTLBindRewardObserver observer);


    /**
     * 获取包体渠道号
     * @param label 标签，可选
     * @return 渠道号
     */
    public static String getConfigChannelID(String label){
        // label only prefixes log lines. INTLSDK.getActivity() is dereferenced before the try, so
        // a null activity throws NullPointerException instead of reaching the fallback id.
        String ChannelID = null;
        String apkPath = INTLSDK.getActivity().getPackageCodePath();
        try {
            // INTL_V2_SIGN_ENABLE, defaulting to true, chooses ApkChannelTool on the path or
            // ApkExternalInfoTool on the file; only IOException is caught, so any other exception
            // from either reader propagates.
            if (INTLConfig.getConfig("INTL_V2_SIGN_ENABLE", true)){
                INTLLog.d("[ " + label + " V2SigningEnabled:true");
                ChannelID = ApkChannelTool.readChannel(apkPath);
            }else {
                INTLLog.d("[ " + label + " V2SigningEnabled:false");
                ChannelID = ApkExternalInfoTool.readChannelId(new File(apkPath));
            }
            INTLLog.d("[ " + label + " Comment: " + ChannelID);
        } catch (IOException e) {
            e.printStackTrace();
            INTLLog.d("[ " + label + " Read apk file for channelId Error");
            ChannelID = null;
        }
        // When reading failed or EmptyUtils.isNonEmpty rejects the value, the fixed id "00000000"
        // is returned, so the IOException branch never reaches the caller as null.
        if (!EmptyUtils.isNonEmpty(ChannelID)) {
            INTLLog.d("[ " + label + " nothing read from apk, so return 00000000");
            ChannelID = "00000000";
        }
        return ChannelID;
    }

    /**
     * 获取 SDK VERSION
     * @return SDK VERSION
     */
    public static String getSDKVersion() {
        // A literal compiled into the class, not read from config or native code, so it changes
        // only with a rebuild.
        return "1.24.06.352";
    }

    /**
     * Returns false for a null context or package name, and for a package the PackageManager
     * reports as not found; flags 0 asks only for basic package info.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        boolean installed = false;
        if (context != null && packageName != null) {
            PackageInfo packageInfo;
            try {
                packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                INTLLog.d("catch NameNotFoundException : " + e.getMessage());
                packageInfo = null;
            }
            if (packageInfo != null) {
                installed = true;
            }
        }
        return installed;
    }

    /**
     * Builds an ACTION_VIEW intent for the parsed URI; a null activity only logs. If no installed
     * app handles the URI, startActivity throws ActivityNotFoundException to the caller.
     */
    public static void openDeepLink(String url) {
        Activity activity = INTLSDK.getActivity();
        if (activity != null) {
            INTLLog.d("openDeepLink : " + url);
            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.setData(Uri.parse(url));
            activity.startActivity(webIntent);
        } else {
            INTLLog.e("INTLSDK.getActivity() is null");
        }
    }

    /**
     * 加载是否需要留海或者开孔的设配数据
     */
    public static void loadDisplayCutoutData() {
        INTLDisplayCutout.loadDisplayCutoutData();
    }

    /**
     * 设置cutout监听
     */
    public static void setCutoutObserver(INTLCutoutObserver cutoutObserver) {
        INTLDisplayCutout.setCutoutObserver(cutoutObserver);
    }


    /**
     * Always returns true at once, before any review UI appears, so the result does not mean a
     * review was shown. requestReviewFlow runs as the argument of addOnCompleteListener, so it
     * finishes first and sets the Play Core or Play services mode that the listener lookup depends
     * on. If getReviewManager yields null, the reflective calls log errors, requestReviewFlow
     * returns null and no listener gets attached.
     */
    public static boolean showRatingAlert() {

        // 创建一个 ReviewManager
        Object reviewManager = ReviewProxy.getReviewManager(INTLSDK.getActivity());

        // 请求审核流程
        ReviewProxy.addOnCompleteListener(ReviewProxy.requestReviewFlow(reviewManager), new ReviewProxy.OnCompleteListener() {
            @Override
            public void onComplete(Object task) {
                INTLLog.d("Review request complete ");
                // Only a successful request yields a ReviewInfo to launch; otherwise the else
                // branch logs the task's exception.
                if (ReviewProxy.isSuccessful(task)) {

                    Object reviewInfo = ReviewProxy.getResult(task);

                    // 启动审核流程
                    Object flow = ReviewProxy.launchReviewFlow(reviewManager, INTLSDK.getActivityCur(),  reviewInfo);

                    ReviewProxy.addOnFailureListener(flow, new ReviewProxy.OnFailureListener() {
                        @Override
                        public void onFailure(Exception ex) {
                            INTLLog.d("Review OnFailure: "+ ex.getMessage() );
                        }
                    });

                    ReviewProxy.addOnSuccessListener(
                            flow, new ReviewProxy.OnSuccessListener() {
                                @Override
                                public void onSuccess(Object flow) {

                                    INTLLog.d("Review OnSuccess: " + flow);
                                }
                            });


                    // The logged flag reports whether the launch task succeeded and nothing more.
                    ReviewProxy.addOnCompleteListener(flow,  new ReviewProxy.OnCompleteListener() {
                                @Override
                                public void onComplete(Object flow) {

                                    // 用户已经弹出来创建完成。
                                    // 不过对于 At InApp Review, 你的 APP 不知道用户到底
                                    // 评论没有 you cannot know if the user have made a review
                                    // or not. 
                                    INTLLog.d("Review onComplete: " + ReviewProxy.isSuccessful(flow)
                                    );
                                }
                            }
                    );

                } else {
                    // getException returns null both when the task holds no exception and when the
                    // reflective call fails, hence the two logging branches.
                    Throwable ex = ReviewProxy.getException(task);
                    if (ex != null) {
                        INTLLog.d("Review ex:"+ ex.getMessage() );
                    } else{
                        INTLLog.d("Review ex but exception is null obj");

                    }

                }

            }
        });

        return true;
    }
}
