/*
 * Copies, reads, checks and deletes files, mostly in the app's private files directory, where a
 * plain name is resolved through the Context. Every copy and the whole-file read go through the
 * private write loop. That loop closes the output stream it is given, while the caller's
 * try-with-resources closes the input. Failures are logged and turned into false or null instead
 * of being thrown; the two directory helpers only log.
 */
package com.valneria.gpm.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the app's private files directory. Names without a path are files there.
 */
public class FileUtil {

    /**
     * Makes sure the app's files directory exists before native code writes its reports there.
     */
    public static void prepare(Context context) {
        File dir = context.getFilesDir();
        // mkdirs runs only when the directory is missing; if it fails, the failure is only logged
        // and nothing is thrown.
        if (!dir.exists() && !dir.mkdirs()) {
            GPMLogger.logInfo("prepare files dir failed: " + dir);
        }
    }

    /**
     * Returns the File even when creation failed, so callers that need the directory must check
     * that it exists.
     */
    public static File prepareDir(File parent, String name) {
        File dir = new File(parent, name);
        if (!dir.exists() && !dir.mkdirs()) {
            GPMLogger.logInfo("prepare dir failed: " + dir);
        }
        return dir;
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static boolean isFileExist(Context context, String name) {
        return context.getFileStreamPath(name).exists();
    }

    public static boolean deleteFile(Context context, String name) {
        return context.deleteFile(name);
    }

    /**
     * Copies the asset to a private file; false when the asset is missing.
     */
    public static boolean copyAssetFile(Context context, String assetName, String name) {
        try (InputStream in = context.getAssets().open(assetName)) {
            // openFileOutput runs inside the try, so a failure to open the target is also caught
            // and answered with false; write closes the output and the try closes the asset.
            return write(in, context.openFileOutput(name, Context.MODE_PRIVATE));
        } catch (IOException e) {
            GPMLogger.logInfo("copy asset failed: " + assetName + " " + e.getMessage());
            return false;
        }
    }

    public static boolean copyFile(Context context, String from, String to) {
        // Both names are resolved in the private files directory; an existing target is
        // overwritten, because MODE_PRIVATE does not append.
        try (InputStream in = context.openFileInput(from)) {
            return write(in, context.openFileOutput(to, Context.MODE_PRIVATE));
        } catch (IOException e) {
            GPMLogger.logInfo("copy file failed: " + from + " " + e.getMessage());
            return false;
        }
    }

    /**
     * Null when the file can't be read.
     */
    public static byte[] readFileToBytes(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Closing a ByteArrayOutputStream has no effect, so its bytes can still be taken after
            // write has closed it.
            write(in, bos);
            return bos.toByteArray();
        } catch (IOException e) {
            GPMLogger.logInfo("read file failed: " + file + " " + e.getMessage());
            return null;
        }
    }

    /**
     * Copies in 4096-byte chunks until read returns -1, then closes only out; it never returns
     * false, so all failures arrive as IOException.
     */
    private static boolean write(InputStream in, OutputStream out) throws IOException {
        try (OutputStream os = out) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
        }
        return true;
    }
}
