package com.weltaria.common.sensitiveword;

import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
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

  private static String currentVersion;

  private static FilterEngine filterEngine;

  /**
   * Must run on a thread with a Looper, since new Handler() binds to the current one.
   */
  public static synchronized void init() {
    logDebug("开始初始化");
    currentVersion = defaultVersion;
    // Uses whichever is higher, the stored version or the default. Stored "2.3" gives "2.4", and
    // stored "2.5" gives "2.5". An unparsable stored value leaves the default.
    String str = UserAppHelper.getSharePrefParamValue(SP_KEY_WORD_VERSION, defaultVersion);
    try {
      float f = Float.valueOf(str);
      float f1 = Float.valueOf(defaultVersion);
      if (f1 > f) {
        currentVersion = defaultVersion;
      } else {
        currentVersion = str;
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    final String localPath = getLocalFilePath();
    if (filterEngine == null)
      filterEngine = new FilterEngine();
    // Word loading runs on the pool, so init returns before the words are in.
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

  public static Set<String> findSensitiveWords(String paramString) {
    logDebug("检查获取敏感词：" + paramString);
    // The online value is placed inside a regex character class. With the default " &", "a b&c"
    // becomes "abc". A value that breaks the pattern is caught, and the text is then matched
    // unchanged.
    String str = BaseActivityHelper.getOnlineConfigParams("sensitiveWordFilter");
    if (TextUtils.isEmpty(str))
      str = " &";
    try {
      paramString = paramString.replaceAll("([" + str + "])", "");
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
    logDebug("替换特殊字符后检查获取敏感词：" + paramString);
    long l = System.currentTimeMillis();
    // Returns null if init has not run. Otherwise it returns the set from the engine.
    if (filterEngine != null) {
      Set<String> set = filterEngine.findWords(paramString, FilterEngine.MATCH_TYPE);
      logDebug("匹配到敏感词：" + set.toString());
      logDebug("用时毫秒:" + (System.currentTimeMillis() - l));
      return set;
    } 
    return null;
  }

  public static void fetchWordsFromServer(final String keyword, final ResultCallback<String> callback) {
    // Method 1 is a Volley POST, and the keyword is sent as a form parameter. The online value
    // "sensitiveWordUrl", where it is set, replaces the fixed address.
    String str = BaseActivityHelper.getOnlineConfigParams("sensitiveWordUrl");
    if (TextUtils.isEmpty(str))
      str = !AppEnvironment.isChinaRegion() ? "https://wordservice.example:8618/api/v1/findAllWord" : "https://wordservice-cn.example:8518/api/v1/findAllWord";
    logDebug("getSensitiveWordByUrl：" + str);
    RequestQueue requestQueue = VolleySingleton.getInstance(UserAppHelper.curApp()).getRequestQueue();
    StringRequest stringRequest = new StringRequest(1, str, new Response.Listener<String>() {
          public void onResponse(String param1String) {
            SensitiveWordFilter.logDebug("通过接口获取敏感词：" + param1String);
            HashSet<String> hashSet = new HashSet<String>();
            try {
              JSONObject jSONObject = new JSONObject(param1String);
              if (jSONObject.getInt("code") == 200) {
                JSONArray jSONArray = jSONObject.getJSONArray("result");
                for (int i = 0; i < jSONArray.length(); i++)
                  hashSet.add(jSONArray.getString(i));
                param1String = SensitiveWordFilter.joinWords(hashSet);
              } else {
                SensitiveWordFilter.logDebug("通过接口获取敏感词失败：" + jSONObject.getString("msg"));
                param1String = SensitiveWordFilter.joinWords(SensitiveWordFilter.findSensitiveWords(keyword));
              }
              callback.onResult(param1String);
            } catch (JSONException jSONException) {
              jSONException.printStackTrace();
              callback.onResult(SensitiveWordFilter.joinWords(SensitiveWordFilter.findSensitiveWords(keyword)));
            }
          }
        }, new Response.ErrorListener() {
          public void onErrorResponse(VolleyError param1VolleyError) {
            SensitiveWordFilter.logDebug("获取敏感词接口失败...>" + param1VolleyError);
            if (param1VolleyError != null)
              param1VolleyError.printStackTrace();
            callback.onResult(SensitiveWordFilter.joinWords(SensitiveWordFilter.findSensitiveWords(keyword)));
          }
        }) {
        // Always decodes the body as UTF-8, whatever charset the response headers declare.
        protected Response<String> parseNetworkResponse(NetworkResponse param1NetworkResponse) {
          String str2 = null;
          try {
            str2 = new String(param1NetworkResponse.data, "utf-8");
          } catch (UnsupportedEncodingException unsupportedEncodingException) {
            unsupportedEncodingException.printStackTrace();
          }
          return Response.success(str2, HttpHeaderParser.parseCacheHeaders(param1NetworkResponse));
        }

        protected Map<String, String> getParams() throws AuthFailureError {
          HashMap<String, String> hashMap = new HashMap<String, String>();
          hashMap.put("keyword", keyword);
          return hashMap;
        }
      };
    stringRequest.setTag("SensitiverWordThread");
    requestQueue.add(stringRequest);
  }

  /**
   * Joins with commas and drops the trailing one, so {"a","b"} gives "a,b" or "b,a", because set
   * order is unspecified. A null or empty set returns null.
   */
  private static String joinWords(Set<String> paramSet) {
    String str = null;
    if (paramSet != null && !paramSet.isEmpty()) {
      StringBuffer stringBuffer = new StringBuffer();
      Iterator<String> iterator = paramSet.iterator();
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
    // Compares against the stored version, not currentVersion.
    String str1 = UserAppHelper.getSharePrefParamValue(SP_KEY_WORD_VERSION, defaultVersion);
    logDebug("本地版本：" + str1);
    String str2 = ConfigManager.OnlineConfigLoader.getOnlineParam("minganciku");
    logDebug("在线参数url：" + str2);
    if (TextUtils.isEmpty(str2))
      return; 
    try {
      // Takes the version from a URL ending in ".txt". For ".../2.5.txt" the match is "2.5".
      Pattern pattern = Pattern.compile("([^/][0-9.]+)\\.txt$");
      String str = "";
      Matcher matcher = pattern.matcher(str2);
      while (matcher.find())
        str = matcher.group(1); 
      if (!TextUtils.isEmpty(str)) {
        // Versions are compared as floats, so "2.10" reads as 2.1 and ranks below "2.9".
        float f = Float.valueOf(str1);
        float f1 = Float.valueOf(str);
        logDebug("服务器版本：" + str);
        if (f1 > f) {
          logDebug("需要处理：" + f);
          downloadWordFile(str, str2);
        } else {
          logDebug("不需要处理");
        } 
      } 
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
  }

  private static void downloadWordFile(final String version, String paramString) {
    RequestQueue requestQueue = VolleySingleton.getInstance(UserAppHelper.curApp()).getRequestQueue();
    Utf8StringRequest utf8StringRequest = new Utf8StringRequest(0, paramString, new Response.Listener<String>() {
          public void onResponse(final String content) {
            SensitiveWordFilter.logDebug("下载完成：" + content);
            // The download is delivered on the main thread, so the file write is moved to the
            // pool.
            UserAppHelper.getThreadPool().execute(new Runnable() {
                  public void run() {
                    try {
                      SensitiveWordFilter.logDebug("开始保存文件");
                      SensitiveWordFilter.saveToFile(SensitiveWordFilter.LOCAL_WORD_FILE_NAME, content);
                      // The version is stored only after the file is written. An IOException
                      // therefore keeps the old version, and the next check downloads again.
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
          public void onErrorResponse(VolleyError param1VolleyError) {
            SensitiveWordFilter.logDebug("下载报错了");
            if (param1VolleyError != null)
              param1VolleyError.printStackTrace();
          }
        });
    utf8StringRequest.setTag("SensitiverWordThread");
    requestQueue.add(utf8StringRequest);
  }

  private static void saveToFile(String paramString1, String paramString2) throws IOException {
    FileOutputStream fileOutputStream = null;
    try {
      // Mode 0 is private and replaces any existing file. getBytes uses the platform default
      // charset.
      fileOutputStream = UserAppHelper.curApp().openFileOutput(paramString1, 0);
      fileOutputStream.write(paramString2.getBytes());
    } finally {
      if (fileOutputStream != null)
        fileOutputStream.close(); 
    } 
  }

  private static String getLocalFilePath() {
    File file = UserAppHelper.curApp().getFileStreamPath(LOCAL_WORD_FILE_NAME);
    return (file != null) ? file.getPath() : "";
  }

  public static void logDebug(String paramString) {
    UserAppHelper.LogD(LOG_TAG, paramString);
  }

  /**
   * A StringRequest that always decodes responses as UTF-8 instead of the header charset.
   */
  public static class Utf8StringRequest extends StringRequest {
    public Utf8StringRequest(int param1Int, String param1String, Response.Listener<String> param1Listener, Response.ErrorListener param1ErrorListener) {
      super(param1Int, param1String, param1Listener, param1ErrorListener);
    }

    protected Response<String> parseNetworkResponse(NetworkResponse param1NetworkResponse) {
      String str2 = null;
      try {
        str2 = new String(param1NetworkResponse.data, "utf-8");
      } catch (UnsupportedEncodingException unsupportedEncodingException) {
        unsupportedEncodingException.printStackTrace();
      }
      return Response.success(str2, HttpHeaderParser.parseCacheHeaders(param1NetworkResponse));
    }
  }
}
