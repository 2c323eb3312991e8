/* Stand-in for the WeChat open SDK's "launch the game" request from WeChat (modelmsg.LaunchFromWX). */
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public final class LaunchFromWX {
    public static final int TYPE = 6;

    public static class Req extends BaseReq {
        @Override
        public int getType() {
            return TYPE;
        }
    }

    private LaunchFromWX() {
    }
}
