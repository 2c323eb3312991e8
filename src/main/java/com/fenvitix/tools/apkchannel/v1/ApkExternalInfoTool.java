package com.fenvitix.tools.apkchannel.v1;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;
import java.util.zip.ZipFile;

/**
 * v1 (JAR-signed) packages: the channel is written into the ZIP comment of the APK, which the v1
 * signature does not cover. The comment holds "key=value" lines; the channel is under channelId.
 */
public class ApkExternalInfoTool {
    public static final String KEY_CHANNEL_ID = "channelId";

    /** Null when the package holds no channel; IOException when it is no readable ZIP. */
    public static String readChannelId(File apk) throws IOException {
        String comment;
        try (ZipFile zip = new ZipFile(apk)) {
            comment = zip.getComment();
        }
        if (comment == null || comment.isEmpty()) {
            return null;
        }
        Properties info = new Properties();
        info.load(new StringReader(comment));
        return info.getProperty(KEY_CHANNEL_ID);
    }
}
