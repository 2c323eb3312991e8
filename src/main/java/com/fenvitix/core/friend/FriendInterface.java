/*
 * Each call gets the core's params, whose seq_id_ and method_id_ a plug-in uses to answer; the two
 * boolean queries say what the channel needs and what the backend can do.
 */
package com.fenvitix.core.friend;

import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.friend.INTLFriendReqInfo;

/** A friend plug-in (com.fenvitix.friend.&lt;Channel&gt;Friend). */
public interface FriendInterface {
    void share(INTLBaseParams params, INTLFriendReqInfo reqInfo);

    void sendMessage(INTLBaseParams params, INTLFriendReqInfo reqInfo);

    void queryFriends(INTLBaseParams params, int page, int count, boolean isInGame);

    boolean needChannelUid(INTLBaseParams params, INTLFriendReqInfo reqInfo);

    boolean isBackendSupported(INTLBaseParams params, int requestType);
}
