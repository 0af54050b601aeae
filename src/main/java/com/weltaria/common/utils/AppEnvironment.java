package com.weltaria.common.utils;

import java.util.Locale;

public class AppEnvironment {
  /**
   * True where the device's region, the default locale's country, is China.
   */
  public static boolean isChinaRegion() {
    return "CN".equals(Locale.getDefault().getCountry());
  }
}
