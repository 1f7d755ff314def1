// Stand-in for the Brightcove player SDK's catalog client (not served by any registry). It asks a
// playback server for a video by account and id with the policy key, over HTTP, and answers on the
// main thread. The server's base URL is the setting brightcove.playback.url (a system property);
// stubs/playbackserver serves this machine's videos.
package com.brightcove.player.edge;

import android.os.Handler;
import android.os.Looper;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Catalog {
  public static final String BASE_URL_SETTING = "brightcove.playback.url";

  private final String accountId;
  private final String policyKey;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  public Catalog(EventEmitter eventEmitter, String accountId, String policyKey) {
    this.accountId = accountId;
    this.policyKey = policyKey;
  }

  public void findVideoByID(final String videoId, final VideoListener listener) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          final Video video = fetch(videoId);
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              listener.onVideo(video);
            }
          });
        } catch (final IOException | JSONException e) {
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              listener.onError(e.toString());
            }
          });
        }
      }
    }, "catalog").start();
  }

  private Video fetch(String videoId) throws IOException, JSONException {
    // With the setting unset, requests go to this machine rather than to the public Playback API.
    String base = System.getProperty(BASE_URL_SETTING, "http://localhost:8080");
    URL url = new URL(base + "/playback/v1/accounts/" + URLEncoder.encode(accountId, "UTF-8")
        + "/videos/" + URLEncoder.encode(videoId, "UTF-8"));
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      connection.setRequestProperty("Accept", "application/json;pk=" + policyKey);
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("video " + videoId + ": HTTP " + connection.getResponseCode());
      }
      return parse(new JSONObject(read(connection.getInputStream())));
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Fields other than sources stay raw JSON values, with nested ones as JSONObject or JSONArray,
   * and each source keeps only src. The SDK instead builds model objects such as cue points and
   * keeps a source's other fields.
   */
  private static Video parse(JSONObject json) throws JSONException {
    Map<String, Object> properties = new HashMap<>();
    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
      String key = keys.next();
      if (!key.equals("sources")) {
        properties.put(key, json.get(key));
      }
    }
    List<Source> sources = new ArrayList<>();
    JSONArray jsonSources = json.optJSONArray("sources");
    for (int i = 0; jsonSources != null && i < jsonSources.length(); i++) {
      sources.add(new Source(jsonSources.getJSONObject(i).getString("src")));
    }
    return new Video(properties, sources);
  }

  private static String read(InputStream in) throws IOException {
    try (InputStream stream = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = stream.read(buffer)) != -1; ) {
        out.write(buffer, 0, n);
      }
      return out.toString(StandardCharsets.UTF_8.name());
    }
  }
}
