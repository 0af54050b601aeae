/*
 * Builds each FilterEngine from a temp UTF-8 file through reloadWords, then checks findWords: the
 * shortest-or-longest rule at one position, and matches that overlap.
 */
package com.weltaria.common.sensitiveword;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterEngineTest {
  private static FilterEngine engine(String words) throws Exception {
    File file = File.createTempFile("words", ".txt");
    file.deleteOnExit();
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(words.getBytes("UTF-8"));
    }
    FilterEngine engine = new FilterEngine();
    engine.reloadWords("2.5", file.getPath());
    return engine;
  }

  @Test
  public void shortestOrLongestWordAtOnePosition() throws Exception {
    // The blank line is skipped. In xabcdx, the walk from a reaches ab first, where type 1 stops.
    // Type 2 goes on to abcd. In xabcx the walk fails at the x after c, so the last end seen, ab,
    // is kept.
    FilterEngine engine = engine("ab\n\nabcd\n");
    assertEquals(new HashSet<>(Arrays.asList("ab")), engine.findWords("xabcdx", 1));
    assertEquals(new HashSet<>(Arrays.asList("abcd")), engine.findWords("xabcdx", FilterEngine.MATCH_TYPE));
    assertEquals(new HashSet<>(Arrays.asList("ab")), engine.findWords("xabcx", FilterEngine.MATCH_TYPE));
  }

  @Test
  public void overlappingWordsAreEachFound() throws Exception {
    FilterEngine engine = engine("赌博\n博彩\nbc\n");
    // The scan restarts at every index, so 赌博 from index 2 and 博彩 from index 3 share 博 and are
    // both found. In abd, b is followed by d rather than c, so bc never completes.
    assertEquals(new HashSet<>(Arrays.asList("赌博", "博彩")), engine.findWords("网上赌博彩票", FilterEngine.MATCH_TYPE));
    assertEquals(new HashSet<>(), engine.findWords("abd", FilterEngine.MATCH_TYPE));
  }
}
