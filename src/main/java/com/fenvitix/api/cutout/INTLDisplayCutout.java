/*
 * loadDisplayCutoutData builds a result for the screen in front and fills extra_json_ through
 * cutoutJson. If ret_msg_ is still empty it names the code, then logs the result and hands it to
 * the observer stored by setCutoutObserver. A failure becomes SYSTEM_ERROR in the same result
 * rather than an exception.
 */
package com.fenvitix.api.cutout;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.core.INTLErrorCode;
import com.fenvitix.core.INTLMethodID;
import com.fenvitix.foundation.INTLLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the display cutout (notch or hole) of the screen the game is shown on and hands it to the
 * cutout observer: extra_json_ is {"has_cutout", "safe_inset_left/top/right/bottom",
 * "bounding_rects": [[left, top, right, bottom], ...]} in pixels.
 */
public class INTLDisplayCutout {
    /**
     * Static and single: a later setCutoutObserver replaces it, and null clears it, so results are
     * then only logged.
     */
    private static INTLCutoutObserver sObserver;

    public static void setCutoutObserver(INTLCutoutObserver observer) {
        sObserver = observer;
    }

    public static void loadDisplayCutoutData() {
        INTLResult result = new INTLResult(INTLMethodID.INTL_METHOD_ID_DISPLAY_CUTOUT, INTLErrorCode.SUCCESS);
        Activity activity = INTLSDK.getActivityCur();
        // getActivityCur falls back to the game's activity, so this is null only when neither has
        // been set.
        if (activity == null) {
            result.ret_code_ = INTLErrorCode.SYSTEM_ERROR;
            result.ret_msg_ = "must execute INTLSDK.initialize() first";
        } else {
            try {
                result.extra_json_ = cutoutJson(activity).toString();
            } catch (JSONException e) {
                result.ret_code_ = INTLErrorCode.SYSTEM_ERROR;
                result.ret_msg_ = e.getMessage();
            }
        }
        // On success nothing has set the message yet, so it becomes "SUCCESS" from
        // INTLErrorCode.get(0).
        if (result.ret_msg_.isEmpty()) {
            result.ret_msg_ = INTLErrorCode.get(result.ret_code_);
        }
        INTLLog.i("display cutout : " + result);
        // Read once into a local so that the null check and the call see the same observer.
        INTLCutoutObserver observer = sObserver;
        if (observer != null) {
            observer.onCutoutNotify(result);
        } else {
            INTLLog.w("no cutout observer set");
        }
    }

    private static JSONObject cutoutJson(Activity activity) throws JSONException {
        DisplayCutout cutout = null;
        // DisplayCutout exists only from API 28 (P); older devices report has_cutout false with
        // zero insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            View decor = activity.getWindow().getDecorView();
            WindowInsets insets = decor.getRootWindowInsets();
            // getRootWindowInsets is null while the decor view is not attached, and that case is
            // also reported as no cutout.
            if (insets != null) {
                cutout = insets.getDisplayCutout();
            }
        }
        JSONObject json = new JSONObject();
        json.put("has_cutout", cutout != null);
        JSONArray rects = new JSONArray();
        if (cutout != null) {
            json.put("safe_inset_left", cutout.getSafeInsetLeft());
            json.put("safe_inset_top", cutout.getSafeInsetTop());
            json.put("safe_inset_right", cutout.getSafeInsetRight());
            json.put("safe_inset_bottom", cutout.getSafeInsetBottom());
            for (Rect r : cutout.getBoundingRects()) {
                // Each rect becomes a four-number array, e.g. a notch Rect(400, 0, 680, 80) gives
                // [400, 0, 680, 80].
                rects.put(new JSONArray().put(r.left).put(r.top).put(r.right).put(r.bottom));
            }
        } else {
            // Without a cutout the same keys are still written, as zeros and an empty
            // bounding_rects, so readers need no presence checks.
            json.put("safe_inset_left", 0);
            json.put("safe_inset_top", 0);
            json.put("safe_inset_right", 0);
            json.put("safe_inset_bottom", 0);
        }
        json.put("bounding_rects", rects);
        return json;
    }
}
