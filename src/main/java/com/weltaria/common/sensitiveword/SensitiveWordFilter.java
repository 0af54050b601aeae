/*
 * Keeps one shared FilterEngine loaded with a versioned sensitive-word list kept in app private
 * storage, and finds which listed words a text contains. init picks the higher of the built-in and
 * stored versions, loads the words on the thread pool, and ten seconds later checks an online URL
 * whose file name carries a version. A newer version is downloaded, written over the local file,
 * recorded in shared preferences and reloaded into the engine. fetchWordsFromServer asks a remote
 * service instead, falling back to the local engine, and hands a comma-joined string to the
 * callback. init creates a Handler, so it needs a thread with a Looper.
 */
package com.weltaria.common.sensitiveword;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleySingleton;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.ConfigManager;
import com.weltaria.common.UserAppHelper;
import com.weltaria.common.utils.AppEnvironment;
import com.weltaria.common.utils.ResultCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SensitiveWordFilter {
  public static String SP_KEY_WORD_VERSION = "key_sensit_word";

  public static String LOCAL_WORD_FILE_NAME = "SensitiveWord.txt";

  public static String JF_WORDS_FILE_NAME = "jfwords.txt";

  public static String LOG_TAG = "DBT-SensitiveWord";

  public static String defaultVersion = "2.4";

  /**
   * Set only by init; later downloads update preferences and the engine but not this field.
   */
  private static String currentVersion;

  /**
   * Null until init runs, so findSensitiveWords returns null before then.
   */
  private static FilterEngine filterEngine;

  public static synchronized void init() {
    logDebug("开始初始化");
    currentVersion = defaultVersion;
    String storedVersion = UserAppHelper.getSharePrefParamValue(SP_KEY_WORD_VERSION, defaultVersion);
    try {
      // Versions compare as floats, so a stored "2.10" parses to 2.1 and loses to the default 2.4.
      // If parsing fails, currentVersion keeps the default assigned above.
      float storedValue = Float.valueOf(storedVersion);
      float defaultValue = Float.valueOf(defaultVersion);
      if (defaultValue > storedValue) {
        currentVersion = defaultVersion;
      } else {
        currentVersion = storedVersion;
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    // The path is resolved on the calling thread before the load is handed to the pool.
    final String localPath = getLocalFilePath();
    // Created once; a repeated init reuses the engine and loads the words again.
    if (filterEngine == null)
      filterEngine = new FilterEngine();
    UserAppHelper.getThreadPool().execute(new Runnable() {
          public void run() {
            SensitiveWordFilter.filterEngine.loadWords(SensitiveWordFilter.currentVersion, localPath);
          }
        });
    (new Handler()).postDelayed(new Runnable() {
          public void run() {
            SensitiveWordFilter.checkForUpdate();
          }
        }, 10000L);
    logDebug("初始化结束");
  }

  public static Set<String> findSensitiveWords(String text) {
    logDebug("检查获取敏感词：" + text);
    // The online value lists characters to strip; they are placed inside a regex character class,
    // so the default " &" turns "a b&c" into "abc". An invalid class makes replaceAll throw, and
    // the text is then checked unchanged.
    String ignoredChars = BaseActivityHelper.getOnlineConfigParams("sensitiveWordFilter");
    if (TextUtils.isEmpty(ignoredChars))
      ignoredChars = " &";
    try {
      text = text.replaceAll("([" + ignoredChars + "])", "");
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
    logDebug("替换特殊字符后检查获取敏感词：" + text);
    long startTime = System.currentTimeMillis();
    // The result may be null here, which joinWords also turns into null for the callback.
    if (filterEngine != null) {
      Set<String> set = filterEngine.findWords(text, FilterEngine.MATCH_TYPE);
      logDebug("匹配到敏感词：" + set.toString());
      logDebug("用时毫秒:" + (System.currentTimeMillis() - startTime));
      return set;
    } 
    return null;
  }

  /**
   * The callback always gets one String, possibly null: the server's words on code 200, otherwise
   * the local matches for the keyword when the status is not 200, the JSON cannot be parsed or the
   * request fails.
   */
  public static void fetchWordsFromServer(final String keyword, final ResultCallback<String> callback) {
    // The keyword is sent as a form parameter. The online value "sensitiveWordUrl", where it is
    // set, replaces the fixed address.
    String url = BaseActivityHelper.getOnlineConfigParams("sensitiveWordUrl");
    if (TextUtils.isEmpty(url))
      url = !AppEnvironment.isChinaRegion() ? "https://wordservice.example:8618/api/v1/findAllWord" : "https://wordservice-cn.example:8518/api/v1/findAllWord";
    logDebug("getSensitiveWordByUrl：" + url);
    RequestQueue requestQueue = VolleySingleton.getInstance(UserAppHelper.curApp()).getRequestQueue();
    StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
          public void onResponse(String result) {
            SensitiveWordFilter.logDebug("通过接口获取敏感词：" + result);
            HashSet<String> hashSet = new HashSet<String>();
            try {
              JSONObject jSONObject = new JSONObject(result);
              if (jSONObject.getInt("code") == 200) {
                // A HashSet removes duplicates, so the joined order follows set iteration, not the
                // server's order.
                JSONArray jSONArray = jSONObject.getJSONArray("result");
                for (int i = 0; i < jSONArray.length(); i++)
                  hashSet.add(jSONArray.getString(i));
                result = SensitiveWordFilter.joinWords(hashSet);
              } else {
                // A missing "msg" throws JSONException, which ends in the same local fallback.
                SensitiveWordFilter.logDebug("通过接口获取敏感词失败：" + jSONObject.getString("msg"));
                result = SensitiveWordFilter.joinWords(SensitiveWordFilter.findSensitiveWords(keyword));
              }
              callback.onResult(result);
            } catch (JSONException jSONException) {
              jSONException.printStackTrace();
              callback.onResult(SensitiveWordFilter.joinWords(SensitiveWordFilter.findSensitiveWords(keyword)));
            }
          }
        }, new Response.ErrorListener() {
          public void onErrorResponse(VolleyError error) {
            SensitiveWordFilter.logDebug("获取敏感词接口失败...>" + error);
            if (error != null)
              error.printStackTrace();
            callback.onResult(SensitiveWordFilter.joinWords(SensitiveWordFilter.findSensitiveWords(keyword)));
          }
        }) {
        // The body is always decoded as UTF-8, whatever charset the response headers name.
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
          String body = null;
          try {
            body = new String(response.data, "utf-8");
          } catch (UnsupportedEncodingException unsupportedEncodingException) {
            unsupportedEncodingException.printStackTrace();
          }
          return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
        }

        protected Map<String, String> getParams() throws AuthFailureError {
          HashMap<String, String> hashMap = new HashMap<String, String>();
          hashMap.put("keyword", keyword);
          return hashMap;
        }
      };
    // The shared tag lets every request from this class be cancelled together through the queue.
    stringRequest.setTag("SensitiverWordThread");
    requestQueue.add(stringRequest);
  }

  /**
   * Returns null for a null or empty set; otherwise joins with commas and drops the trailing one,
   * so {"a","b"} gives "a,b" or "b,a" depending on iteration.
   */
  private static String joinWords(Set<String> words) {
    String str = null;
    if (words != null && !words.isEmpty()) {
      StringBuffer stringBuffer = new StringBuffer();
      Iterator<String> iterator = words.iterator();
      while (true) {
        if (!iterator.hasNext()) {
          str = stringBuffer.toString();
          str = str.substring(0, str.length() - 1);
          break;
        } 
        str = iterator.next();
        stringBuffer.append(str);
        stringBuffer.append(",");
      } 
    } 
    return str;
  }

  public static void checkForUpdate() {
    logDebug("检查敏感词新配置");
    String localVersion = UserAppHelper.getSharePrefParamValue(SP_KEY_WORD_VERSION, defaultVersion);
    logDebug("本地版本：" + localVersion);
    String url = ConfigManager.OnlineConfigLoader.getOnlineParam("minganciku");
    logDebug("在线参数url：" + url);
    if (TextUtils.isEmpty(url))
      return; 
    try {
      // Takes the version from the file name: a URL ending "/2.6.txt" yields "2.6", which beats a
      // stored "2.4" and starts a download. A capture that is not a number makes Float.valueOf
      // throw, and the check ends quietly.
      Pattern pattern = Pattern.compile("([^/][0-9.]+)\\.txt$");
      String serverVersion = "";
      Matcher matcher = pattern.matcher(url);
      while (matcher.find())
        serverVersion = matcher.group(1); 
      if (!TextUtils.isEmpty(serverVersion)) {
        float localValue = Float.valueOf(localVersion);
        float serverValue = Float.valueOf(serverVersion);
        logDebug("服务器版本：" + serverVersion);
        if (serverValue > localValue) {
          logDebug("需要处理：" + localValue);
          downloadWordFile(serverVersion, url);
        } else {
          logDebug("不需要处理");
        } 
      } 
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
  }

  /**
   * The response listener hands the work to the thread pool, so writing the file and reloading run
   * off the thread that delivers the response.
   */
  private static void downloadWordFile(final String version, String url) {
    RequestQueue requestQueue = VolleySingleton.getInstance(UserAppHelper.curApp()).getRequestQueue();
    Utf8StringRequest utf8StringRequest = new Utf8StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
          public void onResponse(final String content) {
            SensitiveWordFilter.logDebug("下载完成：" + content);
            UserAppHelper.getThreadPool().execute(new Runnable() {
                  public void run() {
                    try {
                      SensitiveWordFilter.logDebug("开始保存文件");
                      // The file is saved before the version is recorded, so a failed write leaves
                      // the old version stored and a later check tries again.
                      SensitiveWordFilter.saveToFile(SensitiveWordFilter.LOCAL_WORD_FILE_NAME, content);
                      UserAppHelper.setSharePrefParamValue(SensitiveWordFilter.SP_KEY_WORD_VERSION, version);
                      if (SensitiveWordFilter.filterEngine != null)
                        SensitiveWordFilter.filterEngine.reloadWords(version, SensitiveWordFilter.getLocalFilePath());
                    } catch (IOException iOException) {
                      SensitiveWordFilter.logDebug("保存文件报错");
                      iOException.printStackTrace();
                    } 
                  }
                });
          }
        }, new Response.ErrorListener() {
          public void onErrorResponse(VolleyError error) {
            SensitiveWordFilter.logDebug("下载报错了");
            if (error != null)
              error.printStackTrace();
          }
        });
    utf8StringRequest.setTag("SensitiverWordThread");
    requestQueue.add(utf8StringRequest);
  }

  /**
   * The stream is closed in finally even when the write fails; the IOException still reaches the
   * caller.
   */
  private static void saveToFile(String fileName, String content) throws IOException {
    FileOutputStream fileOutputStream = null;
    try {
      // Private mode replaces any existing file. getBytes uses the platform default
      // charset.
      fileOutputStream = UserAppHelper.curApp().openFileOutput(fileName, Context.MODE_PRIVATE);
      fileOutputStream.write(content.getBytes());
    } finally {
      if (fileOutputStream != null)
        fileOutputStream.close(); 
    } 
  }

  /**
   * The path is returned whether or not the file exists yet; an empty string stands in only when
   * no File is returned.
   */
  private static String getLocalFilePath() {
    File file = UserAppHelper.curApp().getFileStreamPath(LOCAL_WORD_FILE_NAME);
    return (file != null) ? file.getPath() : "";
  }

  public static void logDebug(String paramString) {
    UserAppHelper.LogD(LOG_TAG, paramString);
  }

  /**
   * Decodes every response body as UTF-8 instead of the charset named in the response headers, and
   * yields a null body if decoding fails.
   */
  public static class Utf8StringRequest extends StringRequest {
    public Utf8StringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
      super(method, url, listener, errorListener);
    }

    protected Response<String> parseNetworkResponse(NetworkResponse response) {
      String body = null;
      try {
        body = new String(response.data, "utf-8");
      } catch (UnsupportedEncodingException unsupportedEncodingException) {
        unsupportedEncodingException.printStackTrace();
      }
      return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
    }
  }
}
