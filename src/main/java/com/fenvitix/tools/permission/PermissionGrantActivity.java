/*
 * Gates the game's entry activity behind permission checks. Each onResume re-checks the denied
 * permissions the manifest requests, narrowed to the intl_permission_granted_list array when that
 * resource is defined. It asks for them, optionally behind a warning dialog built from resources
 * and meta-data looked up by name. A 0 result sets isPermissionProcessDone, and once the window
 * also has focus, jumpToMainActivity starts the class named by INTLSDK_GAME_ACTIVITY_CLASSNAME and
 * finishes. onRequestPermissionsResult compares stored and current rationale flags and reports 0,
 * 12 with the denied list, or 13.
 */
package com.fenvitix.tools.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.AppOpsManagerCompat;
import androidx.core.content.ContextCompat;

import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLResultCallback;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.MetaDataUtils;
import com.fenvitix.tools.PreferencesUtils;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/**
 * <pre>
 *     desc   : grant permissions and control dialog's style
 *     usage:
 *              1 if you want to change the buttons value, you must defined those strings in res/string.xml as follows
 *              <string name="intl_permission_title">Permission(s) missed</string>
 *              <string name="intl_permission_confirm">Set Authority</string>
 *              <string name="intl_permission_cancel">Quit</string>
 *              <string name="intl_permission_settings">Set</string>
 *              2 INTLSDK_GAME_ACTIVITY_CLASSNAME, classname for entry activity of game
 *                 once the permissions are granted, this activity jumps to that activity
 *                 <meta-data android:name="INTLSDK_GAME_ACTIVITY_CLASSNAME" android:value="UnityInitActivity"/>
 * </pre>
 */
public class PermissionGrantActivity extends Activity {

    
    /**
     * android metadata const string
     */
    private static final String META_GAME_ACTIVITY = "INTLSDK_GAME_ACTIVITY_CLASSNAME";

    private static final String META_SHOW_WARNING_AGAIN = "INTLSDK_SHOW_PERMISSION_WARNING_AGAIN";

    /**
     * Activity meta-data key that picks what the grant dialog's neutral button opens. "detail"
     * opens this app's details page, any other non-empty value opens the general settings screen,
     * and an empty value adds no button.
     */
    private static final String INTLSDK_GRANT_SETTINGS_TYPE = "INTLSDK_GRANT_SETTINGS_TYPE";

    /**
     * Same role as INTLSDK_GRANT_SETTINGS_TYPE, but for the always-denied dialog built by
     * showGoToGrantedDialog.
     */
    private static final String INTLSDK_DENY_SETTINGS_TYPE = "INTLSDK_DENY_SETTINGS_TYPE";

    /**
     * Application meta-data key. The quit button is added when the value equals "true" ignoring
     * case, and a missing key defaults to "true".
     */
    private static final String INTLSDK_EXIT_BUTTON_ENABLE = "INTLSDK_EXIT_BUTTON_ENABLE";

    /**
     * @def res define const string
     */
    private static final String DEF_TYPE_STRING = "string";

    private static final String DEF_TYPE_ARRAY = "array";

    private static final String DEF_TYPE_STYLE = "style";

    /**
     * These resource names are resolved at runtime with Resources.getIdentifier against the app
     * package, so the host app defines them in its own res files. An id of 0 means the resource is
     * absent.
     */
    private static final String PERMISSION_DIALOG_STYLE_LABEL = "INTLPermissionTheme";

    private static final String PERMISSIONS_NEED_GRANTED_LABEL = "intl_permission_granted_list";

    private static final String PERMISSION_CONFIRM_TITLE_LABEL = "intl_permission_title";

    private static final String PERMISSION_CONFIRM_BUTTON_LABEL = "intl_permission_confirm";

    private static final String PERMISSION_CANCEL_BUTTON_LABEL = "intl_permission_cancel";

    private static final String PERMISSION_SETTINGS_BUTTON_LABEL = "intl_permission_settings";

    private static final String PERMISSION_ALWAYS_DENIED_LABEL = "intl_always_denied_warning";

    private static final String PERMISSION_GRANT_LABEL = "intl_permission_grant_warning";

    /**
     * ex. com.unity3d.player.UnityPlayerActivity
     */
    private static final String DEFAULT_UNITY_CLASSNAME = "com.unity3d.player.UnityPlayerActivity";

    /**
     * mCtx, mRes and mPackageName stay null until onCreate assigns them, and every resource lookup
     * and permission check below uses them.
     */
    Context mCtx;

    Resources mRes;

    String mPackageName;
    /**
     * Permissions store and preference store
     */
    private static final PreferencesUtils mPreferencesUtil = new PreferencesUtils();

    /**
     * Last known rationale flag per permission. It is static, so all instances share it for the
     * life of the process, and it caches the preference values read in shouldShowRationale.
     */
    private static final HashMap<String, Boolean> mPermsStateMap = new HashMap<>();

    /**
     * Holds the value of every Manifest.permission field and is filled lazily by
     * initializePermissionsMap. getDeniedPermissions reports only permissions in this set, so a
     * permission outside it is never treated as denied, and the set must be filled before any
     * denial check.
     */
    private static final Set<String> mPermissions = new HashSet<>(1);

    /**
     * Cache of the manifest's requested permissions. If the package lookup fails, it stays empty
     * and is read again on the next call.
     */
    private List<String> mPermsFromManifest = new ArrayList<>(1);

    /**
     * isPermissionProcessDone and isWindowHasFocus must both be true before jumpToMainActivity
     * acts. Each is set from a different callback, so whichever arrives last performs the jump.
     */
    private boolean isPermissionProcessDone = false;

    private boolean isWindowHasFocus = false;

    /**
     * Dialogs currently shown. dismissPreShownDialogs drains this queue so each new dialog
     * replaces the previous one.
     */
    private Queue<AlertDialog> mShowedDialogs;

    /**
     * Callback for the pending system request. requestPerms sets it and nothing clears it, so
     * later results go to the last one set.
     */
    private INTLResultCallback<INTLResult> mListener;

    /**
     * Keeps only the permissions that are not granted and are contained in mPermissions. Example:
     * with CAMERA denied and READ_CONTACTS granted, input [CAMERA, READ_CONTACTS] yields [CAMERA].
     * If mPermissions is empty, the result is an empty array whatever is denied.
     */
    final String[] getDeniedPermissions(@NonNull String... permissions) {
        List<String> deniedPermissions = new ArrayList<>(1);

        for (String permission : permissions) {

            if (ContextCompat.checkSelfPermission(getApplicationContext(), permission)
                    != PackageManager.PERMISSION_GRANTED && mPermissions.contains(permission)) {
                deniedPermissions.add(permission);
            }
        }

        INTLLog.d("permission not granted : " + Arrays.deepToString(deniedPermissions.toArray()));
        return deniedPermissions.toArray(new String[deniedPermissions.size()]);
    }


    /**
     * request the denied permissions; on failure the warning dialog is shown again
     */
    final void autoRetryRequestPerm(final String[] deniedPermissions, final INTLResultCallback<INTLResult> listener, final AlertDialog.Builder builder) {
        // A 0 code, or a null builder (the no-dialog path), passes the result on to listener. Any
        // other code, including 13 from shouldShowRationale, shows the warning dialog again. That
        // dialog's confirm button calls this method again, so the loop repeats until a grant or
        // until the user leaves by another button.
        requestPerms(new INTLResultCallback<INTLResult>() {
            @Override
            public void onResult(INTLResult result) {
                if (result.ret_code_ == 0 || builder == null) {
                    listener.onResult(result);
                } else {
                    showOneDialog(builder);
                }
            }
        }, deniedPermissions);
    }

    // ---------------------------------------- android custom dialog----------------------------------------
    private AlertDialog.Builder createCustomDialog(final String settingsTypeKey) {
        final AlertDialog.Builder builder;

        // Each id is 0 when the host package lacks the resource. A 0 theme falls back to the
        // default dialog theme, and a 0 title leaves the dialog untitled.
        int theme = mRes.getIdentifier(PERMISSION_DIALOG_STYLE_LABEL, DEF_TYPE_STYLE, mPackageName);
        int title = mRes.getIdentifier(PERMISSION_CONFIRM_TITLE_LABEL, DEF_TYPE_STRING, mPackageName);
        int cancelBtn = mRes.getIdentifier(PERMISSION_CANCEL_BUTTON_LABEL, DEF_TYPE_STRING, mPackageName);
        int jumpToSettingsBtn = mRes.getIdentifier(PERMISSION_SETTINGS_BUTTON_LABEL, DEF_TYPE_STRING, mPackageName);

        if (theme == 0) {
            builder = new AlertDialog.Builder(this);
        } else {
            builder = new AlertDialog.Builder(this, theme);
        }

        if (title != 0) {
            builder.setTitle(title);
        }

        // Read from this activity's meta-data. An empty or missing value leaves out the settings
        // button.
        final String jumpSettingType = MetaDataUtils.readFromActivity(this, settingsTypeKey, "");
        if (!StringUtils.checkIsEmpty(jumpSettingType)) {
            builder.setNeutralButton(jumpToSettingsBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (jumpSettingType.toLowerCase().equals("detail")) {

                        // Open dialogs are dismissed before leaving. When the user returns,
                        // onResume runs processPermission again and shows a new dialog if
                        // permissions are still denied.
                        dismissPreShownDialogs();

                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        startActivityForResult(intent, 0);
                    }
                }
            });
        }

        // Read from application meta-data, unlike the settings type, which comes from this
        // activity's meta-data.
        String exitButtonEnableVal = MetaDataUtils.readFromApplication(this, INTLSDK_EXIT_BUTTON_ENABLE, "true");
        if (exitButtonEnableVal.toLowerCase().equals("true")) {
            builder.setNegativeButton(cancelBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Quitting sends the task to the back and then ends the process, so the user
                    // never returns to this dialog.
                    moveTaskToBack(true);
                    Process.killProcess(Process.myPid());
                    System.exit(1);
                }
            });
        }

        // The dialog is not cancelable, so back press or an outside touch cannot close it; only
        // its buttons can.
        builder.setCancelable(false);

        return builder;
    }

    private void dismissPreShownDialogs() {
        if (mShowedDialogs != null) {
            AlertDialog rmOneDialog = mShowedDialogs.poll();
            while (rmOneDialog != null) {
                try {
                    // Exceptions from dismiss are ignored so that the rest of the queue is still
                    // drained.
                    rmOneDialog.dismiss();
                } catch (Exception ignore) {
                }

                rmOneDialog = mShowedDialogs.poll();
            }
        }
    }

    // --------------------------------------- Request Permissions----------------------------------------

    @NonNull
    private String[] getManifestPermissions() {
        // Reads the package only while the cache is empty. Each call returns a new array copied
        // from the cached list.
        if (mPermsFromManifest.isEmpty()) {
            PackageInfo packageInfo = null;

            try {
                INTLLog.d(mPackageName);
                packageInfo = mCtx.getPackageManager().getPackageInfo(mPackageName, PackageManager.GET_PERMISSIONS);
            } catch (PackageManager.NameNotFoundException e) {
                INTLLog.e("A problem occurred when retrieving permissions" + e.getStackTrace().toString());
            }

            if (null != packageInfo) {
                String[] requestedPermissions = packageInfo.requestedPermissions;
                if (null != requestedPermissions) {
                    Collections.addAll(mPermsFromManifest, requestedPermissions);
                }
            }
        }

        INTLLog.d("Manifest contained permission: " + Arrays.deepToString(mPermsFromManifest.toArray()));

        return mPermsFromManifest.toArray(new String[mPermsFromManifest.size()]);
    }

    private void initializePermissionsMap() {
        // Reflects over Manifest.permission to collect the platform permission strings into
        // mPermissions.
        Field[] fields = Manifest.permission.class.getFields();

        for (Field field : fields) {
            String name = null;
            try {
                // The permission fields are static, so the object argument is ignored and "" only
                // fills the parameter. A field that is not static (a host may add one) is skipped.
                name = (String) field.get("");
            } catch (IllegalAccessException | IllegalArgumentException e) {
                INTLLog.e("could not access field " + e.getMessage());
            }
            mPermissions.add(name);
        }
    }

    final void showOneDialog(final AlertDialog.Builder builder) {

        // Dismissing first keeps at most one recorded dialog open. The new dialog is centered and
        // then recorded so the next call can dismiss it.
        dismissPreShownDialogs();

        final AlertDialog dialog = builder.show();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        p.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(p);

        recordShownDialog(dialog);
    }
    //--------------------------共有接口--------------------------
    public boolean hasPermission(@NonNull String... permissions) {
        // A permission passes only if it is granted and, when AppOpsManagerCompat.permissionToOp
        // gives a non-empty op, AppOpsManagerCompat.noteProxyOpNoThrow returns MODE_ALLOWED for
        // that op on this package. An empty array passes.
        for (String perm : Arrays.asList(permissions)) {
            if (ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_DENIED) {
                return false;
            }

            String op = AppOpsManagerCompat.permissionToOp(perm);
            if (!StringUtils.checkIsEmpty(op)
                    && AppOpsManagerCompat.noteProxyOpNoThrow(this, op, mPackageName)
                    != AppOpsManagerCompat.MODE_ALLOWED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Shows the always-denied message with a confirm button that runs the caller's listener. Its
     * settings button follows INTLSDK_DENY_SETTINGS_TYPE.
     */
    final void showGoToGrantedDialog(DialogInterface.OnClickListener listener) {

        int alwaysDeniedId = mRes.getIdentifier(PERMISSION_ALWAYS_DENIED_LABEL, DEF_TYPE_STRING, mPackageName);
        int confirmBtnId = mRes.getIdentifier(PERMISSION_CONFIRM_BUTTON_LABEL, DEF_TYPE_STRING, mPackageName);

        INTLLog.d("alwaysDeniedId = " + alwaysDeniedId + ", confirmBtnId = " + confirmBtnId);

        AlertDialog.Builder builder = createCustomDialog(INTLSDK_DENY_SETTINGS_TYPE);
        builder.setPositiveButton(confirmBtnId, listener)
                .setMessage(alwaysDeniedId);

        showOneDialog(builder);
    }

    // ---------------------------------------- override ----------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        INTLSDK.initialize(this);

        // These must be set before onResume, because processPermission and every dialog builder
        // read them.
        mCtx = getApplicationContext();
        mRes = getResources();
        mPackageName = getPackageName();

        mShowedDialogs = new ArrayDeque<>();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // requestCode is not checked, so every permission result this activity handles goes to
        // mListener.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (null == mListener) {
            return;
        }

        // Success needs every requested permission granted, and hasPermission also checks app ops.
        // An empty grantResults counts as failure.
        if (grantResults.length > 0 && hasPermission(permissions)) {
            mListener.onResult(new INTLResult(0, 0, ""));
        } else if (shouldShowRationale(permissions, mListener)) {
            INTLResult intlResult = new INTLResult(12,
                    12,
                    Arrays.deepToString(getDeniedPermissions(permissions)));

            mListener.onResult(intlResult);
        }

        INTLLog.e("，" + hasPermission(permissions));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the return from the settings screen, so the check
        // repeats until the jump finishes this activity.
        processPermission();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Focus is stored before the jump check. A jump that was held back in processPermission's
        // callback because the window lacked focus happens here instead.
        this.isWindowHasFocus = hasFocus;

        jumpToMainActivity();
    }
    // ---------------------------------------- main ----------------------------------------

    private boolean shouldShowRationale(@NonNull final String[] deniedPermissions, INTLResultCallback<INTLResult> listener) {
        // With no listener there is no one to report 13 to, so the request always goes ahead.
        if (null == listener) {
            return true;
        }

        boolean isRationaleAddFlag = false;
        boolean isRationaleKeepFlag = false;
        // For each permission, the earlier ActivityCompat.shouldShowRequestPermissionRationale
        // result (from memory, then preferences) is compared with the current one. A true current
        // result is saved to preferences.
        for (String permission : deniedPermissions) {
            boolean preRationale = false;
            boolean currentRationale = false;
            if (mPermsStateMap.containsKey(permission)) {
                preRationale = mPermsStateMap.get(permission);
            }

            // Preferences are read only while memory holds false, so a true value, once loaded,
            // stays in the map.
            if (!preRationale) {
                preRationale = PreferencesUtils.getBoolean(mCtx, permission, Boolean.FALSE);
                mPermsStateMap.put(permission, preRationale);
            }

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                currentRationale = true;
                // Only true is ever written, so a stored flag never returns to false in this code.
                PreferencesUtils.putBoolean(mCtx, permission, Boolean.TRUE);
            }

            if (preRationale && !currentRationale) {
                isRationaleAddFlag = true;
            }

            // Example with one permission: stored true and current false sets only the add flag,
            // so 13 is reported and false returned. Stored false and current false sets the keep
            // flag and returns true. With two permissions, one going from true to false and one
            // unchanged, the keep flag wins and the request proceeds.
            if (preRationale == currentRationale) {
                isRationaleKeepFlag = true;
            }

            INTLLog.d(" isPreRationaleState "
                    + preRationale + ", isCurRationaleState "
                    + currentRationale + " " + permission);
        }

        if (isRationaleAddFlag && !isRationaleKeepFlag) {
            listener.onResult(new INTLResult(13,
                    13, "check permissions by opening Settings"));

            return false;
        }

        return true;
    }

    private void recordShownDialog(AlertDialog dialog) {
        // Creates the queue if onCreate has not yet done so, and skips a null dialog.
        if (mShowedDialogs == null) {
            mShowedDialogs = new ArrayDeque<>();
        }

        if (null != dialog) {
            mShowedDialogs.add(dialog);
        }
    }

    /**
     * When nothing is denied it only reports 0, or logs if there is no listener. mListener is set
     * only when a request is actually made, and the full input array, not only the denied subset,
     * goes to ActivityCompat.requestPermissions.
     */
    public void requestPerms(@Nullable final INTLResultCallback<INTLResult> listener, @NonNull final String... permissions) {
        int osVersion = Build.VERSION.SDK_INT;

        // Fills mPermissions before getDeniedPermissions depends on it.
        if (mPermissions.isEmpty()) {
            initializePermissionsMap();
        }

        final String[] deniedPermissions = getDeniedPermissions(permissions);

        if (deniedPermissions.length > 0) {
            // When this returns false, the listener has already received 13 and no system request
            // is made.
            if (shouldShowRationale(deniedPermissions, listener)) {
                // 请求权限
                mListener = listener;

                ActivityCompat.requestPermissions(this, permissions, 100001);
            }
        } else {
            String message = ("current sdk version is " + osVersion + ", all permissions granted");

            if (listener != null) {
                listener.onResult(new INTLResult(0, 0, message));
            } else {
                INTLLog.i(message);
            }
        }
    }
    /**
     * request permissions
     */
    public void requestPerms(@Nullable final INTLResultCallback<INTLResult> listener) {
        // Uses the manifest's requested permissions, cached in mPermsFromManifest.
        requestPerms(listener, getManifestPermissions());
    }

    public void requestPermsWithDialog(@NonNull final INTLResultCallback<INTLResult> resultListener, String... permissions) {
        try {
            if (mPermissions.isEmpty()) {
                initializePermissionsMap();
            }

            // The manifest is checked first. If nothing it requests is denied, 0 is reported
            // without looking at the explicit list. Example: manifest denies [CAMERA] and explicit
            // [RECORD_AUDIO] is granted, so the second check reports 0 even though CAMERA is still
            // denied.
            String[] neededPermissions = getDeniedPermissions(getManifestPermissions());
            if (neededPermissions.length == 0) {
                INTLLog.d("all permissions have granted");
                resultListener.onResult(new INTLResult(0, 0, ""));

                return;
            }

            if (null != permissions && permissions.length > 0) {
                String[] neededPermissionsInCalling = getDeniedPermissions(permissions);
                if (neededPermissionsInCalling.length == 0) {
                    resultListener.onResult(new INTLResult(0, 0, ""));

                    return;
                }
                // Explicit permissions, when given, replace the manifest list for both the dialog
                // and the request.
                neededPermissions = neededPermissionsInCalling;
            }

            int permission_grant_warning_string_id = mRes.getIdentifier(PERMISSION_GRANT_LABEL, DEF_TYPE_STRING, mPackageName);
            int confirm_btn_id = mRes.getIdentifier(PERMISSION_CONFIRM_BUTTON_LABEL, DEF_TYPE_STRING, mPackageName);
            // 没有定义在string.xml中，则不显示提示框
            if (permission_grant_warning_string_id == 0) {
                INTLLog.i("set 'permission_grant_warning' in res/string.xml will popup a warning dialog");
                // A null builder makes autoRetryRequestPerm pass every result straight to
                // resultListener, without a retry dialog.
                autoRetryRequestPerm(neededPermissions, resultListener, null);
            } else {

                final String[] deniedPermissions = neededPermissions;
                final AlertDialog.Builder builder = createCustomDialog(INTLSDK_GRANT_SETTINGS_TYPE);
                builder.setPositiveButton(confirm_btn_id, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        autoRetryRequestPerm(deniedPermissions, resultListener, builder);
                    }
                }).setMessage(permission_grant_warning_string_id);

                // For a finishing or destroyed activity, no dialog is shown and this call delivers
                // no result.
                if (!isFinishing() && !isDestroyed()) {
                    showOneDialog(builder);
                }
            }
        } catch (Exception e) {
            INTLLog.e("Unknown error " + e.getMessage());
            // Any exception is logged and reported as 0, which processPermission handles exactly
            // like a grant.
            resultListener.onResult(new INTLResult(0, 0, ""));
        }
    }

    private void jumpToMainActivity() {
        if (!isWindowHasFocus) {
            return;
        }

        if (!isPermissionProcessDone) {
            return;
        }

        try {
            // Reusing this activity's own intent carries its extras and data to the game activity.
            // SINGLE_TOP and CLEAR_TOP reuse an existing instance of that activity in the task and
            // remove the activities above it.
            Intent activityIntent = getIntent();
            if (null == activityIntent) {
                activityIntent = new Intent();
            }

            activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Falls back to the Unity player activity class when the meta-data key is absent.
            String activityName = MetaDataUtils.readFromActivity(this, META_GAME_ACTIVITY, DEFAULT_UNITY_CLASSNAME);
            activityIntent.setClassName(mCtx, activityName);
            startActivity(activityIntent);
            // Finishing removes this gate from the task once the game activity has started.
            finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void processPermission() {
        // An intl_permission_granted_list array resource narrows the check to its entries. Without
        // it, null is passed and only the manifest list is used.
        int needPermissionsId = this.mRes.getIdentifier(PERMISSIONS_NEED_GRANTED_LABEL, DEF_TYPE_ARRAY, mPackageName);

        final String[] permission = needPermissionsId != 0 ? getResources().getStringArray(needPermissionsId) : null;

        this.requestPermsWithDialog(new INTLResultCallback<INTLResult>() {
            @Override
            public void onResult(INTLResult result) {
                try {
                    // Only a 0 code ends the gate. Any other code is only logged, so the activity
                    // stays until the next resume checks again.
                    if (result.ret_code_ == 0) {
                        isPermissionProcessDone = true;

                        jumpToMainActivity();
                    }
                    INTLLog.d("request permissions status : " + result.toString());
                } catch (Exception e) {
                    INTLLog.e(e.getMessage());
                }
            }
        }, permission);
    }
}
