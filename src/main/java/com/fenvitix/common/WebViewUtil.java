package com.fenvitix.common;

import android.app.Activity;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.auth.GoogleKeepAliveService;

public class WebViewUtil {
    /**
     * The web page is done: the keep-alive foreground service, which holds the game's process while
     * another screen is in front, is no longer needed.
     */
    public static void stopKeepAliveService() {
        Activity activity = INTLSDK.getActivity();
        if (activity != null) {
            GoogleKeepAliveService.stop(activity);
        }
    }
}
