/*
 * Provides a FileProvider subclass with static helpers that save share images into, and delete, a
 * qq_share directory under the SDK storage path of the current activity.
 */
package com.fenvitix.qq;

import android.graphics.Bitmap;

import androidx.core.content.FileProvider;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.FileUtils;
import com.fenvitix.tools.IT;

import java.io.File;

public class QQFileProvider extends FileProvider {
    // 下载图片分享的文件夹
    public static final String SHARE_DIRECTORY = "qq_share";
    // 下载分享图片的前缀
    public static final String SHARE_IMG_PREFIX = "image";
    private static final int IMAGE_COMPRESSION_QUALITY = 100;

    public static void deletedQQShareFile()
    {
        FileUtils fileUtils = new FileUtils();
        // Deletes the whole share directory, including images from earlier shares.
        fileUtils.deleteDir( IT.getStoragePath( INTLSDK.getActivityCur(), SHARE_DIRECTORY ) );
    }

    public static File saveBitmapToLocal(Bitmap bitmap)
    {
        // Returns null for a null or recycled bitmap, so callers must handle a null File.
        if (bitmap == null || bitmap.isRecycled()) {
            INTLLog.w( " saveBitmapToFile invalid bitmap" );
            return null;
        }

        return IT.saveBitmapToLocal( INTLSDK.getActivityCur(), bitmap, SHARE_DIRECTORY, SHARE_IMG_PREFIX, IMAGE_COMPRESSION_QUALITY );
    }
}
