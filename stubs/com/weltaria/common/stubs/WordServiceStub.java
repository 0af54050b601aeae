package com.weltaria.common.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game's word service, which is a game's server and is not rebuilt: the JDK's
 * HTTP server on 127.0.0.1 at a free port, for tests.
 * POST /api/v1/findAllWord with form field keyword answers {"code":200,"result":[...]}, the words
 * of its list found in keyword, and for an empty keyword {"code":400,"msg":...}.
 * GET /<version>.txt serves the word file handed in with putFile.
 */
public class WordServiceStub {
  public final List<String> requests = new CopyOnWriteArrayList<String>();

  private final List<String> words;
  private final Map<String, String> files = new ConcurrentHashMap<String, String>();
  private final HttpServer server;

  public WordServiceStub(String... words) throws IOException {
    this.words = Arrays.asList(words);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      try {
        handle(exchange);
      } catch (JSONException e) {
        throw new IOException(e);
      }
    });
    server.start();
  }

  public String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  public void putFile(String name, String content) {
    files.put("/" + name, content);
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException, JSONException {
    String path = exchange.getRequestURI().getPath();
    requests.add(exchange.getRequestMethod() + " " + path);
    String body = files.get(path);
    if ("POST".equals(exchange.getRequestMethod()) && "/api/v1/findAllWord".equals(path)) {
      String keyword = formField(new String(readAll(exchange.getRequestBody()), "UTF-8"), "keyword");
      JSONObject answer = new JSONObject();
      if (keyword.isEmpty()) {
        answer.put("code", 400).put("msg", "keyword is empty");
      } else {
        JSONArray found = new JSONArray();
        for (String word : words)
          if (keyword.contains(word))
            found.put(word);
        answer.put("code", 200).put("result", found);
      }
      body = answer.toString();
    }
    byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
    exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
    OutputStream out = exchange.getResponseBody();
    out.write(bytes);
    out.close();
  }

  private static String formField(String form, String name) throws IOException {
    for (String pair : form.split("&")) {
      String[] parts = pair.split("=", 2);
      if (parts[0].equals(name))
        return parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "";
    }
    return "";
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int count; (count = in.read(buffer)) != -1; )
      bytes.write(buffer, 0, count);
    return bytes.toByteArray();
  }
}
