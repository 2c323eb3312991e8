/* Stand-in for the WeChat open SDK's video content (modelmsg.WXVideoObject). */
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public class WXVideoObject implements WXMediaMessage.IMediaObject {
    public String videoUrl;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("_wxvideoobject_videoUrl", videoUrl);
    }
}
