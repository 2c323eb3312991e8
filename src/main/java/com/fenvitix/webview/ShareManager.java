package com.fenvitix.webview;

import android.content.Context;
import android.widget.Toast;

import com.fenvitix.tools.IT;

/** Tells the player in a toast why a share from a web page did not start. */
public class ShareManager {
    public static void showToast(Context context, int retCode) {
        Toast.makeText(context, "Share failed: " + IT.getRetMsg(retCode), Toast.LENGTH_SHORT).show();
    }
}
