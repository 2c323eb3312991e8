/*
 * Looks up an Android system property from three sources in turn: the native bridge held by
 * ComInfoManager, the build.prop file in the system root directory, and, below SDK 28 only, the
 * hidden SystemProperties.get called by reflection. The first non-empty answer wins, and errors in
 * the file and reflection steps become empty strings.
 */
package com.dravovik.crashsight.crashreport.common.utils;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.dravovik.crashsight.crashreport.NativeInterface;
import com.dravovik.crashsight.crashreport.common.info.ComInfoManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

final class SystemPropertyUtils {

  /**
   * A null or empty native result falls through to the next source. On SDK 28 and above, the
   * method returns what readBuildProp gave, which is empty by that point whenever both earlier
   * sources came up empty.
   */
  static String getSystemProperty(String key) {
    // 1. 首先通过 Native 实现获取
    ComInfoManager comInfoManager = ComInfoManager.getInstance();
    NativeInterface nativeInterface;
    String value = "";
    if (comInfoManager != null && (nativeInterface = comInfoManager.nativeInterface) != null) {
      value = nativeInterface.getSystemPropertyFromNative(key);
    }
    if (!TextUtils.isEmpty(value)) {
      return value;
    }
    // 2. 通过 build.prop 来读取系统属性
    value = readBuildProp(key);
    if (!TextUtils.isEmpty(value)) {
      return value;
    }
    // 3. 对于 SDK 28 以下版本，通过反射获取 SystemProperties 类的 get 方法；
    //    对于 Android P（SDK 28）及以上版本，则直接返回
    if (Build.VERSION.SDK_INT < 28) {
      return getSystemPropertyByReflection(key);
    }

    return value;
  }

  /**
   * Parses build.prop as a Java Properties file on every call; a missing key, an unreadable file
   * or a parse error all give an empty string.
   */
  private static String readBuildProp(String key) {
    FileInputStream inStream = null;
    try {
      Properties properties = new Properties();
      inStream = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
      properties.load(inStream);
      return properties.getProperty(key, "");
    } catch (Throwable e) {
    } finally {
      try {
        if (inStream != null) {
          inStream.close();
        }
      } catch (Throwable e) {
      }
    }
    return "";
  }

  private static String getSystemPropertyByReflection(String key) {
    try {
      Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
      // SystemProperties.get is static, so the receiver passed to invoke is ignored; the second
      // argument is the default returned for an unknown key.
      Object value = SystemProperties.getMethod("get", String.class, String.class).invoke(SystemProperties, key, "");
      return (String) value;
    } catch (Exception ignored) {
    }
    return "";
  }
}
