// Stand-in for the Brightcove player SDK (not served by any registry): a video and its properties
// ("id", "name", "duration" in ms, "accountId", ...) as the playback server describes it.
package com.brightcove.player.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Video {
  private final Map<String, Object> properties = new HashMap<>();
  private final List<Source> sources = new ArrayList<>();

  public Video(Map<String, Object> properties, List<Source> sources) {
    this.properties.putAll(properties);
    this.sources.addAll(sources);
  }

  public String getId() {
    return getStringProperty("id");
  }

  public String getStringProperty(String key) {
    Object value = properties.get(key);
    return value == null ? null : value.toString();
  }

  /** In ms; 0 when the video has none. */
  public int getDuration() {
    Object duration = properties.get("duration");
    return duration instanceof Number ? ((Number) duration).intValue() : 0;
  }

  public Map<String, Object> getProperties() {
    return properties;
  }

  public List<Source> getSources() {
    return sources;
  }
}
