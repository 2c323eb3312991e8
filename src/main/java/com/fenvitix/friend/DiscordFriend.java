/*
 * Building the plug-in sets up the shared Discord state through DiscordUtil with the seqId of the
 * creating call; share and queryFriends only forward the params, so their answers come from the
 * wrapper and not from this class.
 */
package com.fenvitix.friend;

import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.common.DiscordUtil;
import com.fenvitix.core.friend.FriendInterface;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

/**
 * Discord friend plug-in: share (the presence) and queryFriends (the relationships) go to the
 * shared DiscordWrapper; sendMessage is not supported.
 */
public class DiscordFriend implements FriendInterface {

    public DiscordFriend(String seqId) {
        INTLLog.i("[ " + seqId + "] Discord Friend initialize start ");
        DiscordUtil.initialize(seqId);
    }

    @Override
    public void share(INTLBaseParams baseParams, INTLFriendReqInfo reqInfo) {
        DiscordUtil.getWrapper().share(baseParams, reqInfo);
    }

    @Override
    public void sendMessage(INTLBaseParams baseParams, INTLFriendReqInfo reqInfo) {
        INTLLog.w("[ " + baseParams.seq_id_ + " ] Discord sendMessage is not support");
        // Answers at once on observer 201 with ret code 7, the caller's method id and its seq id,
        // so the caller's wait ends.
        IT.onPluginRetCallback(201, new INTLResult(baseParams.method_id_, 7), baseParams.seq_id_);
    }

    @Override
    public void queryFriends(INTLBaseParams baseParams, int page, int count, boolean isInGame) {
        // page, count and isInGame are not passed on; the wrapper gets only the params.
        DiscordUtil.getWrapper().getRelationships(baseParams);
    }

    @Override
    public boolean needChannelUid(INTLBaseParams baseParams, INTLFriendReqInfo reqInfo) {
        // Always false here, as is isBackendSupported below for every request type.
        return false;
    }

    @Override
    public boolean isBackendSupported(INTLBaseParams baseParams, int requestType) {
        return false;
    }
}
