/*
 * Stand-in for the WeChat open SDK's shared message (modelmsg.WXMediaMessage): texts, a JPEG
 * thumbnail and one media object, carried as intent extras of the share request.
 */
package com.tencent.mm.opensdk.modelmsg;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

public final class WXMediaMessage {
    /** The content of a message: text, web page, image or video. */
    public interface IMediaObject {
        void serialize(Bundle bundle);
    }

    public IMediaObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;
    public String mediaTagName;
    public String messageExt;
    public String messageAction;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    /** The bitmap as JPEG; null leaves the message without a thumbnail. */
    public void setThumbImage(Bitmap bitmap) {
        thumbData = jpeg(bitmap);
    }

    static byte[] jpeg(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return out.toByteArray();
    }

    void toBundle(Bundle bundle) {
        bundle.putString("_wxobject_title", title);
        bundle.putString("_wxobject_description", description);
        bundle.putByteArray("_wxobject_thumbdata", thumbData);
        bundle.putString("_wxobject_mediatagname", mediaTagName);
        bundle.putString("_wxobject_message_ext", messageExt);
        bundle.putString("_wxobject_message_action", messageAction);
        if (mediaObject != null) {
            bundle.putString("_wxobject_identifier_", mediaObject.getClass().getSimpleName());
            mediaObject.serialize(bundle);
        }
    }
}
