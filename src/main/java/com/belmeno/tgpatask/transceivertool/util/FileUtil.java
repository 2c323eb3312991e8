package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** File helpers of the SDK: its directory, small text files and zips. */
public final class FileUtil {
    private static final String TAG = "FileUtil";

    private FileUtil() {
    }

    /** The app's external files dir, else its internal one; "" without a context. */
    public static String getExFileDir(Context context) {
        if (context == null) {
            return "";
        }
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    public static boolean createDirs(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Makes the file (and its parents) if it is missing; true when it exists afterwards. */
    public static boolean createFile(String path) {
        File file = new File(path);
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                createDirs(parent.getPath());
            }
            return file.exists() || file.createNewFile();
        } catch (IOException e) {
            LogUtil.e(TAG, e.toString());
            return false;
        }
    }

    public static boolean checkFileExsits(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean checkDirExsits(String path) {
        return path != null && new File(path).isDirectory();
    }

    public static long getFileSize(String path) {
        return path == null ? 0 : new File(path).length();
    }

    /** True when the file is gone afterwards. */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        return !file.exists() || file.delete();
    }

    public static boolean saveFile(String path, String content) {
        if (!createFile(path)) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            LogUtil.e(TAG, e.toString());
            return false;
        }
    }

    /** The file's text, or "" when it can't be read. */
    public static String getStringFromFile(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtil.e(TAG, e.toString());
            return "";
        }
    }

    /** Zips a file, or a directory's tree under paths relative to it, into zipPath. */
    public static boolean compress(String srcPath, String zipPath) {
        File src = new File(srcPath);
        if (!src.exists()) {
            return false;
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            if (src.isDirectory()) {
                addTree(zip, src, "");
            } else {
                addFile(zip, src, src.getName());
            }
            return true;
        } catch (IOException e) {
            LogUtil.e(TAG, e.toString());
            return false;
        }
    }

    private static void addTree(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                addTree(zip, child, prefix + child.getName() + "/");
            } else {
                addFile(zip, child, prefix + child.getName());
            }
        }
    }

    /** Adds the file to the zip as one entry of the given name. */
    public static void addFile(ZipOutputStream zip, File file, String name) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            in.transferTo(zip);
        }
        zip.closeEntry();
    }
}
