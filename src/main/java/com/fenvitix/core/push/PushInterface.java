/*
 * The core calls these with its params; registerPush takes the account to register, and
 * PushTokenManager reports a changed token as a register answer so that registration can run
 * again.
 */
package com.fenvitix.core.push;

import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.push.INTLLocalNotification;

/** A push plug-in (com.fenvitix.push.&lt;Channel&gt;Push). */
public interface PushInterface {
    void registerPush(INTLBaseParams params, String account);

    void unregisterPush(INTLBaseParams params);

    void setTag(INTLBaseParams params, String tag);

    void deleteTag(INTLBaseParams params, String tag);

    void addLocalNotification(INTLBaseParams params, INTLLocalNotification localNotification);

    void clearLocalNotifications(INTLBaseParams params);
}
