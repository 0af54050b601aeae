package com.weltaria.common.sensitiveword;

import com.weltaria.common.UserAppHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds the sensitive words as a tree of characters and finds them in a text.
 */
public class FilterEngine {
  /**
   * The rule at one position of a text: 1 takes the shortest listed word that starts there, 2 the
   * longest.
   */
  public static final int MATCH_TYPE = 2;

  // Replaced whole once a list is read, so that a find sees the old list or the new one.
  private volatile Node root = new Node();

  /**
   * At the default version, loads the bundled list; above it, the downloaded file at path, or the
   * bundled list where that file is missing.
   */
  public void loadWords(String version, String path) {
    File file = new File(path);
    if (!SensitiveWordFilter.defaultVersion.equals(version) && file.isFile()) {
      reloadWords(version, path);
      return;
    }
    try {
      root = readWords(UserAppHelper.curApp().getAssets().open(SensitiveWordFilter.LOCAL_WORD_FILE_NAME));
      SensitiveWordFilter.logDebug("加载内置敏感词，版本：" + version);
    } catch (IOException iOException) {
      iOException.printStackTrace();
    }
  }

  /**
   * Replaces the words with those of the file at path.
   */
  public void reloadWords(String version, String path) {
    try {
      root = readWords(new FileInputStream(path));
      SensitiveWordFilter.logDebug("加载敏感词文件，版本：" + version);
    } catch (IOException iOException) {
      iOException.printStackTrace();
    }
  }

  public Set<String> findWords(String text, int matchType) {
    Node root = this.root;
    Set<String> words = new HashSet<String>();
    for (int i = 0; i < text.length(); i++) {
      Node node = root;
      int end = -1;
      for (int j = i; j < text.length(); j++) {
        node = node.next.get(text.charAt(j));
        if (node == null)
          break;
        if (node.isEnd) {
          end = j + 1;
          if (matchType == 1)
            break;
        }
      }
      if (end > 0)
        words.add(text.substring(i, end));
    }
    return words;
  }

  /**
   * Reads a UTF-8 list, one word a line, skipping blank lines.
   */
  private static Node readWords(InputStream in) throws IOException {
    Node root = new Node();
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        String word = line.trim();
        if (word.isEmpty())
          continue;
        Node node = root;
        for (int i = 0; i < word.length(); i++) {
          Node next = node.next.get(word.charAt(i));
          if (next == null) {
            next = new Node();
            node.next.put(word.charAt(i), next);
          }
          node = next;
        }
        node.isEnd = true;
      }
    } finally {
      reader.close();
    }
    return root;
  }

  private static class Node {
    final Map<Character, Node> next = new HashMap<Character, Node>();
    boolean isEnd;
  }
}
