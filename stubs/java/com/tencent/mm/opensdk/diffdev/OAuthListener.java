/* Stand-in for the WeChat QR login's listener (diffdev.OAuthListener). */
package com.tencent.mm.opensdk.diffdev;

public interface OAuthListener {
    void onAuthGotQrcode(String qrcodeUrl, byte[] imageData);

    void onQrcodeScanned();

    void onAuthFinish(OAuthErrCode errCode, String authCode);
}
