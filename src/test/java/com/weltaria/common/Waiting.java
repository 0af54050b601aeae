package com.weltaria.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

public class Waiting {
  /**
   * Runs the main looper's due tasks, as the app's main thread would, until done holds or 10 s
   * have passed.
   */
  public static void until(Callable<Boolean> done) throws Exception {
    for (int i = 0; i < 1000 && !done.call(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertTrue(done.call());
  }
}
