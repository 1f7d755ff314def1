// Stand-in for the Brightcove player SDK (not served by any registry): the answer to a catalog request.
package com.brightcove.player.edge;

import android.util.Log;

import com.brightcove.player.model.Video;

public abstract class VideoListener {
  public abstract void onVideo(Video video);

  public void onError(String error) {
    Log.e("Catalog", error);
  }
}
