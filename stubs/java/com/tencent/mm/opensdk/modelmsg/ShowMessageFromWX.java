/* Stand-in for the WeChat open SDK's "open a message of the game" request from WeChat (modelmsg.ShowMessageFromWX). */
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public final class ShowMessageFromWX {
    public static final int TYPE = 4;

    public static class Req extends BaseReq {
        @Override
        public int getType() {
            return TYPE;
        }
    }

    private ShowMessageFromWX() {
    }
}
