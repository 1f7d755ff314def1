// Stand-in for the Brightcove player SDK (not served by any registry): one stream of a video.
package com.brightcove.player.model;

public class Source {
  private final String url;

  public Source(String url) {
    this.url = url;
  }

  public String getUrl() {
    return url;
  }
}
