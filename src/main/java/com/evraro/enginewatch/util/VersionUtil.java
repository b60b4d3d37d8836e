/*
 * Caches the package's version code, version name, a user agent built from the name, and a market
 * flag read from activity meta-data. init must run first, or the getters return -1, null, null and
 * true.
 */
package com.evraro.enginewatch.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class VersionUtil {
  private static int version = -1;
  private static String versionString;
  private static String userAgent;
  private static boolean marketVersion = true;
  
  public static void init(Context context) {
    try {
      PackageManager pm = context.getPackageManager();
      
      PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
      // The first activity whose meta-data holds the key decides the flag. If no activity has it,
      // marketVersion stays true.
      for(ActivityInfo ai : info.activities) {
        if(ai.metaData != null && ai.metaData.containsKey("com.evraro.market")) {
          marketVersion = ai.metaData.getBoolean("com.evraro.market");
          break;
        }
      }
      version = info.versionCode;
      versionString = info.versionName;
      // For example, version name 1.2 gives "Engine Watch/1.2".
      userAgent = "Engine Watch/" + versionString;
    } catch(PackageManager.NameNotFoundException e) {
      // The checked lookup failure is rethrown unchecked, so callers of init need no handler.
      throw new RuntimeException(e);
    }
  }

  public static int getVersion() {
    return version;
  }

  public static String getVersionString() {
    return versionString;
  }

  public static String getUserAgent() {
    return userAgent;
  }

  public static boolean isMarketVersion() {
    return marketVersion;
  }
}
