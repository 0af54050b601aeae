package com.weltaria.common;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The running application, its shared preferences, the shared worker pool and debug logging.
 */
public class UserAppHelper {
  // One worker, so that tasks run in the order they are handed in.
  private static final ExecutorService threadPool = Executors.newSingleThreadExecutor();

  /**
   * The running Application, as the platform's ActivityThread holds it.
   */
  public static Application curApp() {
    try {
      return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    } catch (Exception exception) {
      throw new IllegalStateException("no running application", exception);
    }
  }

  private static SharedPreferences getSharePref() {
    return PreferenceManager.getDefaultSharedPreferences(curApp());
  }

  public static String getSharePrefParamValue(String key, String defaultValue) {
    return getSharePref().getString(key, defaultValue);
  }

  public static void setSharePrefParamValue(String key, String value) {
    getSharePref().edit().putString(key, value).apply();
  }

  public static ExecutorService getThreadPool() {
    return threadPool;
  }

  public static void LogD(String tag, String msg) {
    Log.d(tag, msg);
  }
}
