/*
 * Stand-in for the WeChat QR login (diffdev.DiffDevOAuthFactory and its IDiffDevOAuth). auth checks
 * the signature (SHA-1 hex of "appid=..&noncestr=..&timestamp=..", as the game's backend signs
 * it); a bad one ends in WechatAuth_Err_NormalErr. Otherwise it hands the listener, on the main
 * thread, a session URL and a PNG that draws the session (a plain pattern, not a readable QR
 * code); the session expires after QR_EXPIRY_MS (WechatAuth_Err_Timeout) unless stopAuth comes
 * first. The scan itself happens on the other device, which answers the listener.
 */
package com.tencent.mm.opensdk.diffdev;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public final class DiffDevOAuthFactory {
    public static final long QR_EXPIRY_MS = 5 * 60 * 1000L;
    private static final int MODULES = 32;
    private static final int MODULE_PX = 8;

    public static IDiffDevOAuth getDiffDevOAuth() {
        return new QrAuth();
    }

    /** Lower-case hex SHA-1 of the UTF-8 text. */
    public static String sha1Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class QrAuth implements IDiffDevOAuth {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public boolean auth(String appId, String scope, String nonceStr, String timeStamp, String signature,
                final OAuthListener listener) {
            stopAuth();
            String signed = "appid=" + appId + "&noncestr=" + nonceStr + "&timestamp=" + timeStamp;
            if (listener == null || signature == null || !signature.equals(sha1Hex(signed))) {
                if (listener != null) {
                    handler.post(() -> listener.onAuthFinish(OAuthErrCode.WechatAuth_Err_NormalErr, null));
                }
                return false;
            }
            final String session = UUID.randomUUID().toString();
            final byte[] png = draw(sha1Hex(session) + sha1Hex(scope + session) + sha1Hex(appId + session));
            handler.post(() -> listener.onAuthGotQrcode("qrconnect:" + appId + "/" + session, png));
            handler.postDelayed(() -> listener.onAuthFinish(OAuthErrCode.WechatAuth_Err_Timeout, null), QR_EXPIRY_MS);
            return true;
        }

        @Override
        public boolean stopAuth() {
            handler.removeCallbacksAndMessages(null);
            return true;
        }

        /** A black-and-white module per bit of the hex digits, as a PNG. */
        private static byte[] draw(String hex) {
            int size = MODULES * MODULE_PX;
            int[] pixels = new int[size * size];
            for (int i = 0; i < pixels.length; i++) {
                int module = (i / size / MODULE_PX) * MODULES + (i % size) / MODULE_PX;
                int digit = Character.digit(hex.charAt(module / 4 % hex.length()), 16);
                pixels[i] = ((digit >> (module % 4)) & 1) == 1 ? Color.BLACK : Color.WHITE;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            return out.toByteArray();
        }
    }

    private DiffDevOAuthFactory() {
    }
}
