// Stand-in for the Brightcove player SDK (not served by any registry): the display component that
// also hands on a stream's ID3 frames to a listener.
package com.brightcove.player.display;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.view.RenderView;
import com.google.android.exoplayer2.metadata.id3.Id3Frame;

import java.util.List;

public class ExoPlayerVideoDisplayComponent extends VideoDisplayComponent {
  public interface Id3MetadataListener {
    void onId3Metadata(List<Id3Frame> frames);
  }

  private Id3MetadataListener metadataListener;

  public ExoPlayerVideoDisplayComponent(RenderView renderView, EventEmitter eventEmitter) {
    super(renderView, eventEmitter);
  }

  public void setMetadataListener(Id3MetadataListener metadataListener) {
    this.metadataListener = metadataListener;
  }
}
