/*
 * Runs SensitiveWordFilter end to end against WordServiceStub, whose service list is cheat and
 * scam. The bundled list is expected to contain cheat and hack. Preference keys point the code at
 * stub URLs: minganciku for the list download and sensitiveWordUrl for the word lookup.
 * sensitiveWordFilter sets the characters removed before matching. The stored version under
 * SP_KEY_WORD_VERSION shows which list was downloaded.
 */
package com.weltaria.common.sensitiveword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.weltaria.common.UserAppHelper;
import com.weltaria.common.Waiting;
import com.weltaria.common.stubs.WordServiceStub;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SensitiveWordFilterTest {
  private WordServiceStub service;

  @Before
  public void setUp() throws Exception {
    // Clears the static engine so each test starts uninitialised. findSensitiveWords is expected
    // to give null while it is unset.
    ReflectionHelpers.setStaticField(SensitiveWordFilter.class, "filterEngine", null);
    service = new WordServiceStub("cheat", "scam");
  }

  @After
  public void tearDown() {
    service.stop();
  }

  private static Set<String> set(String... words) {
    return new HashSet<>(Arrays.asList(words));
  }

  private static void initAndLoad() throws Exception {
    SensitiveWordFilter.init();
    // The pool has one worker, so this empty task can only finish after whatever init queued
    // before it. Loading is therefore done before any find.
    UserAppHelper.getThreadPool().submit(() -> { }).get();
  }

  private static String version() {
    return UserAppHelper.getSharePrefParamValue(SensitiveWordFilter.SP_KEY_WORD_VERSION, null);
  }

  @Test
  public void initLoadsTheBundledListThenChecksForUpdate10sLater() throws Exception {
    service.putFile("2.5.txt", "newword\n");
    UserAppHelper.setSharePrefParamValue("minganciku", service.url("/2.5.txt"));
    initAndLoad();
    assertEquals(set("cheat"), SensitiveWordFilter.findSensitiveWords("you cheat"));
    // The stored version stays unset at this point, because the update check has not run yet.
    assertNull(version());

    // Advancing the main looper by 10 s fires the delayed update check. The test expects that
    // check to download 2.5.txt and store version 2.5.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    Waiting.until(() -> "2.5".equals(version()));
  }

  @Test
  public void initLoadsTheDownloadedFileAtAStoredHigherVersion() throws Exception {
    // Writes a list under the bundled file's name in the app's files directory. With a stored
    // version of 2.5, init is expected to load this file instead, so 外挂 is found and cheat is not.
    try (FileOutputStream out = UserAppHelper.curApp().openFileOutput(SensitiveWordFilter.LOCAL_WORD_FILE_NAME, Context.MODE_PRIVATE)) {
      out.write("外挂\n".getBytes("UTF-8"));
    }
    UserAppHelper.setSharePrefParamValue(SensitiveWordFilter.SP_KEY_WORD_VERSION, "2.5");
    initAndLoad();
    assertEquals(set("外挂"), SensitiveWordFilter.findSensitiveWords("开外挂 cheat"));
  }

  @Test
  public void findStripsTheFilterCharactersAndIsNullBeforeInit() throws Exception {
    assertNull(SensitiveWordFilter.findSensitiveWords("cheat"));
    initAndLoad();
    // By default the space and & are expected to be removed, so "ch eat&hack" reads as cheathack,
    // which gives cheat and hack. Once # is the only filter character, the space in "h ack" stays
    // and hack is no longer found.
    assertEquals(set("cheat", "hack"), SensitiveWordFilter.findSensitiveWords("ch eat&hack"));
    UserAppHelper.setSharePrefParamValue("sensitiveWordFilter", "#");
    assertEquals(set("cheat"), SensitiveWordFilter.findSensitiveWords("ch#eat h ack"));
  }

  private static String fetch(String keyword) throws Exception {
    AtomicReference<String> result = new AtomicReference<>();
    boolean[] called = new boolean[1];
    // The answer arrives asynchronously, so this blocks until the callback runs. It returns the
    // callback's string, a comma-joined word list or null.
    SensitiveWordFilter.fetchWordsFromServer(keyword, words -> {
      result.set(words);
      called[0] = true;
    });
    Waiting.until(() -> called[0]);
    return result.get();
  }

  @Test
  public void fetchGetsTheServiceWordsOrFallsBackToTheLocalList() throws Exception {
    initAndLoad();
    UserAppHelper.setSharePrefParamValue("sensitiveWordUrl", service.url("/api/v1/findAllWord"));
    assertEquals(set("cheat", "scam"), set(fetch("scam and cheat").split(",")));
    // An empty keyword gets a code other than 200: the local result, none.
    assertNull(fetch(""));
    // With the service stopped, the request fails and the local list's result, cheat, is handed
    // back instead.
    service.stop();
    assertEquals("cheat", fetch("you cheat"));
  }

  @Test
  public void checkForUpdateDownloadsOnlyAHigherVersion() throws Exception {
    initAndLoad();
    UserAppHelper.setSharePrefParamValue(SensitiveWordFilter.SP_KEY_WORD_VERSION, "2.4");
    service.putFile("2.4.txt", "old\n");
    service.putFile("2.5.txt", "外挂\nnewword\n");
    UserAppHelper.setSharePrefParamValue("minganciku", service.url("/2.4.txt"));
    // The URL's version, 2.4, equals the stored one, so the test expects no download. The 2.5 URL
    // is higher, so 2.5.txt is fetched, and 2.4.txt is never requested.
    SensitiveWordFilter.checkForUpdate();
    UserAppHelper.setSharePrefParamValue("minganciku", service.url("/2.5.txt"));
    SensitiveWordFilter.checkForUpdate();

    Waiting.until(() -> "2.5".equals(version()));
    // Drains the worker pool so that any reload queued after the download has run before the find.
    UserAppHelper.getThreadPool().submit(() -> { }).get();
    assertEquals(set("外挂", "newword"), SensitiveWordFilter.findSensitiveWords("外挂 newword cheat"));
    assertFalse(service.requests.contains("GET /2.4.txt"));
  }
}
