/* Stand-in for the WeChat QR login (diffdev.IDiffDevOAuth): login on another device by a QR code. */
package com.tencent.mm.opensdk.diffdev;

public interface IDiffDevOAuth {
    boolean auth(String appId, String scope, String nonceStr, String timeStamp, String signature, OAuthListener listener);

    boolean stopAuth();
}
