/*
 * Exposes the account, login and session operations as static native methods, so each call crosses
 * into native code and the class keeps no Java-side state. Most methods return void, so the caller
 * gets no result from the call itself. The few synchronous reads return a String, int, long,
 * boolean or INTLAuthResult directly, and the Se requests near the end take an INTLExtendCallback
 * object for their answer. The class loads no native library itself, so a call made before the
 * native implementations are registered throws UnsatisfiedLinkError.
 */
package com.fenvitix.api.auth;

import com.fenvitix.api.extend.INTLExtendCallback;

public class INTLAuth {
    /**
     * Login type, category and extra all travel as plain strings; loginWithMappedChannel below
     * takes the same extra string alongside a channel and an account type.
     */
    public static native void login(final String loginType, final String loginCategory, final String loginExtra);

    public static native void loginWithMappedChannel(final String channel, final String accountType, final String loginExtra);

    public static native void loginWithConfirmCode(int codeType, final String inputCode);

    public static native void autoLogin();

    public static native void bindUsingPluginCache();

    public static native void loginUsingPluginCache(int delayUntilBindCacheResponse);

    public static native void logout(final String text, boolean isAutoLogin);

    public static native void switchUser(boolean delaySwitch);

    /**
     * The only method here that accepts an INTLAuthObserver; the void query and account calls in
     * this class hand nothing back to the caller directly.
     */
    public static native void setAuthObserver(INTLAuthObserver obs);

    /**
     * bindType is a String here but an int in unbind below, so one value cannot be passed to both
     * without conversion.
     */
    public static native void bind(final String bindType, final String bindCategory, final String permission);

    public static native void unbind(final int bindType, final String bindCategory, final String permission);

    public static native void transferAccount(String code, String openid);

    public static native void generateTransferCode(String permission);

    /**
     * This and getAuthResult are synchronous reads that return their value to the caller instead
     * of void.
     */
    public static native String getIdTokenResult();

    public static native INTLAuthResult getAuthResult();

    public static native void queryBindInfo();

    public static native void queryRegisterStatus(final String usrName, final int verifyType, final String type, final String openid);

    public static native void queryCanBind(final int queryType, final int verifyType, final int accountRegion, final String targetAccount, final String openid, final String permissions);

    public static native void queryIdToken();

    public static native void queryUserInfo();

    public static native void queryTransferCode();

    public static native void changeIsReceiveEmail(int isReceiveEmail);

    public static native void queryIsReceiveEmail(final String loginType, final int accountRegion, final String nations, final String areaCode);

    public static native void queryAccountProfile();

    public static native void queryAccountRegistrationInfo();

    public static native void queryUserNameStatus(final String userName);

    public static native void queryVerifyCodeStatus(final String nation, final int areaCode, final String languageCode, final int verifyType, final String phoneNumber, final String email);

    public static native void modifyProfile(INTLAccountProfile profile);

    /**
     * Takes eleven positional parameters with several adjacent Strings (area code, nation, key,
     * username, birthday), so the argument order must match the native side exactly; a swapped
     * pair still compiles.
     */
    public static native void modifyAccount(final int mAccountRegion, final String mAreaCode, final String mNation, final int status, final String key, final String username, final String birthday, final int gender, final String withoutAreaCode, final String languageCode, final String old_password);

    public static native void requestVerifyCode(final String phoneUsername, final int verifyType, final int verifyMode, final String languageCode, final String email);

    public static native void register(final String phoneUsername, final String input_code, final int verifyType, final String languageCode, final String email, INTLAccountProfile profile, final String userName);

    /**
     * userName and username are separate positions in this signature and must not be merged or
     * swapped.
     */
    public static native void resetPassword(final int resetType, final String userName, final String verifyCode, final String username, final int verifyType, final String languageCode, final String email, final String newPassWord);

    public static native void launchAccountUI(final int tab, final String params);

    public static native void revokeChannelToken();

    public static native void cancelAccountDeletion();

    public static native void queryNeedUpgradeInfo();

    public static native void upgradeSaccToLI();

    public static native void RequestWXSignature(String nonce, String timeStamp);

    public static native void resetGuest();

    public static native void modifyLegalDocumentsAcceptedVersion(String versionId);

    public static native void queryLegalDocumentsAcceptedVersion();

    public static native void modifyDataProtectionAcceptance(String serviceStatus, String functionStatus);

    public static native void queryDataProtectionAcceptance();

    public static native void queryLoginRecord();

    public static native void buildMapWithLoggedInChannel();

    /**
     * These three return an int directly; the web and account variants also take a defaultTimeout
     * supplied by the caller.
     */
    public static native int getPluginAppAuthOverTime();

    public static native int getPluginWebAuthOverTime(int defaultTimeout);

    public static native int getPluginAuthOverTime(final String account, int defaultTimeout);

    public static native void setAccountInfo(String userName, int accountRegion, String areaCode, int orientation, String avatarUrl);

    public static native String getSeCachedNativeSessionId();
    public static native void resetSeUUIDLogin();
    public static native String getSeUUID();
    public static native String getSeUUIDorNull();
    public static native void resetSeUUID();
    public static native boolean isSeUUIDLoggedIn();
    public static native void clearSeCache();
    public static native long getSeNativeUserId();
    /**
     * The Se token, user info, world and session-id requests return void and report through the
     * INTLExtendCallback object passed last, not through a return value.
     */
    public static native void getSeNativeToken(String pluginProjectId, String accountID, INTLExtendCallback.SeTokenCallback callback);
    public static native void getSeBackupToken(String pluginProjectId, String accountID, String clientVersion, INTLExtendCallback.SeTokenCallback callback);
    public static native void getSeUserInfo(String pluginProjectId, String accountID, INTLExtendCallback.SeUserInfoCallback callback);
    public static native void createSeWorld(String pluginProjectId, String accountID, INTLExtendCallback.SeCreateWorldCallback callback);
    public static native void getSeNativeSessionId(String pluginProjectId, String accountID, INTLExtendCallback.SeSessionIdCallback callback);
    /**
     * Unlike the Se requests above, it takes a sessionId and neither an accountID nor a callback.
     */
    public static native void updateSeSession(String pluginProjectId, String sessionId);


}
