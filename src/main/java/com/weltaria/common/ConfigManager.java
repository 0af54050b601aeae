package com.weltaria.common;

/**
 * The game's configuration.
 */
public class ConfigManager {

  /**
   * The game's online parameters. The host app's online-config client stores them in the shared
   * preferences, and they are read from there.
   */
  public static class OnlineConfigLoader {
    public static String getOnlineParam(String key) {
      return UserAppHelper.getSharePrefParamValue(key, null);
    }
  }
}
