/*
 * Helpers shared across the SDK. getString and putString go through ComInfoManager's prefs; until
 * those exist, they return the default or do nothing. marshall and unmarshall turn a Parcelable
 * into bytes and back, each with a pooled Parcel recycled in finally. The map writers put a size
 * first, -1 for null, so each reader must be paired with its writer at the same place in the
 * Parcel. zipAttachFile packs attachment files into one zip and records the size and times in a
 * CrashAttachBean.
 */
package com.dravovik.crashsight.crashreport.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.dravovik.crashsight.crashreport.common.info.ComInfoManager;
import com.dravovik.crashsight.crashreport.common.info.CrashAttachBean;
import com.dravovik.crashsight.crashreport.common.info.PlugInBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Helpers shared by the SDK: contexts and preferences, Parcel storage, strings and files.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Prefers the application context, so a stored reference doesn't hold on to an Activity; falls
     * back to the given context when that is null.
     */
    public static Context getApplicationContext(Context context) {
        if (context == null) {
            return null;
        }
        Context appContext = context.getApplicationContext();
        return appContext == null ? context : appContext;
    }

    public static SharedPreferences getSharedPreferences(String name, Context context) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Reads the SDK's common values (ComInfoManager.prefs); def while there are none.
     */
    public static String getString(String key, String def) {
        ComInfoManager comInfo = ComInfoManager.getInstance();
        if (comInfo == null || comInfo.prefs == null) {
            return def;
        }
        return comInfo.prefs.getString(key, def);
    }

    public static void putString(String key, String value) {
        ComInfoManager comInfo = ComInfoManager.getInstance();
        if (comInfo == null || comInfo.prefs == null) {
            return;
        }
        // apply writes to disk in the background, so the new value is readable at once but may not
        // yet be on disk.
        comInfo.prefs.edit().putString(key, value).apply();
    }

    /**
     * System property: native side, then build.prop, then the hidden API (see SystemPropertyUtils).
     */
    public static String getSystemProperty(String key) {
        return SystemPropertyUtils.getSystemProperty(key);
    }

    public static boolean isEmpty(String text) {
        // Blank text counts as empty: "  " gives true.
        return text == null || text.trim().length() == 0;
    }

    /**
     * Cuts the text to at most maxLength characters; null stays null.
     */
    public static String subString(String text, int maxLength) {
        // Example: "abcdef" with maxLength 4 gives "abcd"; text of length 4 or less comes back as
        // it is.
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength);
    }

    /**
     * The entries of a directory, or null when the path is empty or no readable directory.
     */
    public static File[] listDir(String path) {
        if (isEmpty(path)) {
            return null;
        }
        File dir = new File(path);
        if (!dir.isDirectory()) {
            return null;
        }
        // listFiles itself can still give null, for example on an I/O error.
        return dir.listFiles();
    }

    public static byte[] marshall(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        try {
            parcelable.writeToParcel(parcel, 0);
            return parcel.marshall();
        } catch (Throwable e) {
            ELog.error(e);
            return null;
        } finally {
            // Recycling in finally returns the Parcel to the pool on both the success and the
            // failure path.
            parcel.recycle();
        }
    }

    /**
     * null when the bytes don't hold a record of the creator's type.
     */
    public static <T> T unmarshall(byte[] data, Parcelable.Creator<T> creator) {
        if (data == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            // After unmarshall the position is at the end of the data, so without this reset the
            // creator would read nothing.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } catch (Throwable e) {
            ELog.error(e);
            return null;
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Size first (-1 for null), then key and value of each entry.
     */
    public static void writeStrMap2Parcel(Parcel parcel, Map<String, String> map) {
        if (map == null) {
            // -1 lets the reader tell a null map apart from an empty one, which writes 0.
            parcel.writeInt(-1);
            return;
        }
        parcel.writeInt(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            parcel.writeString(entry.getKey());
            parcel.writeString(entry.getValue());
        }
    }

    public static Map<String, String> readStrMapFromParcel(Parcel parcel) {
        int size = parcel.readInt();
        // Any negative size gives null; 0 gives an empty map.
        if (size < 0) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < size; i++) {
            String key = parcel.readString();
            // Key first, then value, matching the order of writeStrMap2Parcel.
            map.put(key, parcel.readString());
        }
        return map;
    }

    public static void writePlugInMap2Parcel(Parcel parcel, Map<String, PlugInBean> map) {
        if (map == null) {
            parcel.writeInt(-1);
            return;
        }
        parcel.writeInt(map.size());
        for (Map.Entry<String, PlugInBean> entry : map.entrySet()) {
            parcel.writeString(entry.getKey());
            // The bean is written inline right after its key, name then version, with no marker of
            // its own.
            entry.getValue().writeToParcel(parcel, 0);
        }
    }

    public static Map<String, PlugInBean> readPlugInMapFromParcel(Parcel parcel) {
        int size = parcel.readInt();
        if (size < 0) {
            return null;
        }
        Map<String, PlugInBean> map = new HashMap<String, PlugInBean>();
        for (int i = 0; i < size; i++) {
            String key = parcel.readString();
            // CREATOR reads the bean's two strings in the order writePlugInMap2Parcel wrote them.
            map.put(key, PlugInBean.CREATOR.createFromParcel(parcel));
        }
        return map;
    }

    /**
     * Zips the files that exist into zipFile, each under the user's own file name (the copy's name
     * when two share one), and keeps their total size and the zip time in the bean's records.
     * False, with no zip left, when no file could be added or writing failed.
     */
    public static boolean zipAttachFile(File[] files, File zipFile, int bufferSize,
            CrashAttachBean attachBean, int uploadType) {
        ELog.debug("[attach] zip %d files for upload type %d", files.length, uploadType);
        // The start is recorded before any work; saveZipEnd below is reached only on success.
        attachBean.upTime.saveZipStartError();
        long attachSize = 0;
        int added = 0;
        Set<String> names = new HashSet<String>();
        byte[] buffer = new byte[bufferSize];
        ZipOutputStream out = null;
        try {
            File dir = zipFile.getParentFile();
            // Creates missing parent directories so the FileOutputStream below can open the zip.
            if (dir != null && !dir.isDirectory()) {
                dir.mkdirs();
            }
            out = new ZipOutputStream(new FileOutputStream(zipFile));
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                // A missing or unreadable file is noted in the bean's log and skipped. Its index
                // still counts, so fileNames[i] stays matched to files[i].
                if (file == null || !file.isFile() || !file.canRead()) {
                    attachBean.upTime.appendLog("zip: no file " + file);
                    continue;
                }
                String name = attachBean.fileNames != null && i < attachBean.fileNames.length
                        ? attachBean.fileNames[i] : file.getName();
                // On a clash, the file's own name is tried, then "1_", "2_" and so on before it.
                // Example: /x/log.txt and /y/log.txt, both given "a.txt", become "a.txt" and
                // "log.txt"; a third one would become "1_log.txt".
                if (!names.add(name)) {
                    name = file.getName();
                    for (int n = 1; !names.add(name); n++) {
                        name = n + "_" + file.getName();
                    }
                }
                out.putNextEntry(new ZipEntry(name));
                InputStream in = new FileInputStream(file);
                try {
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                }
                out.closeEntry();
                // Adds the original file's length, not its compressed size.
                attachSize += file.length();
                added++;
            }
            // close writes the zip's central directory; setting out to null then keeps finally
            // from closing it again.
            out.close();
            out = null;
        } catch (Throwable e) {
            ELog.error(e);
            attachBean.upTime.appendLog("zip failed: " + e.getMessage());
            // Any failure counts as nothing added, so the partial zip is deleted below.
            added = 0;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable ignored) {
                }
            }
        }
        // Also reached when every file was skipped, which leaves no empty zip behind.
        if (added == 0) {
            zipFile.delete();
            return false;
        }
        // The size goes into both records, and only on success.
        attachBean.upRecord.attachSize = attachSize;
        attachBean.upTime.attachSize = attachSize;
        attachBean.upTime.saveZipEnd();
        return true;
    }
}
