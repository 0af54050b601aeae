/*
 * Looks up an online parameter in default shared preferences, giving null if unset.
 */
package com.weltaria.common;

public class BaseActivityHelper {
  public static String getOnlineConfigParams(String key) {
    return ConfigManager.OnlineConfigLoader.getOnlineParam(key);
  }
}
