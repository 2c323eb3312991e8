/*
 * Holds one static connection shared by all callers and returns the hub name that connection
 * cached from requestDeviceId; the other methods return empty strings.
 */
package com.mediatek.magtlicense;

import android.annotation.SuppressLint;

import androidx.annotation.Keep;
import androidx.annotation.RequiresApi;

public class MAGTAppLicense {

   public static final LicenseServiceConnection connection = new LicenseServiceConnection();

   @Keep
   public static String requestDeviceId() {
      // Empty until the service connects, and again after it disconnects.
      return connection.lastResult;
   }

   @Keep
   @RequiresApi
   public String requestAppLicense(String packageName, String application) {
      return "";
   }

   @Keep
   public String getJsonPackageNameList() {
      return "";
   }

   @Keep
   public String searchPackage(String keyword) {
      return "";
   }

   @SuppressLint({"PackageManagerGetSignatures"})
   @Keep
   public String LoadPackageData(String packageName) {
      return "";
   }
}
