/*
 * Packs one player video event into public fields: the constructor copies id, name, account id and
 * reference id from a Brightcove video, keeps its duration only when the property exists, and
 * moves pageName out of the extra data map into its own field.
 */
package com.calralor.tracking;

import com.brightcove.player.model.Video;

import java.util.HashMap;
import java.util.Map;

public class VideoEvent {

    // Events
    public static final String EVENT_VIDEO_START = "content_video_start";
    public static final String EVENT_VIDEO_END = "content_video_end";
    public static final String EVENT_VIDEO_PLAYHEAD_POSITION = "content_video_playhead_position";
    public static final String EVENT_VIDEO_SCREEN_TOGGLE = "fullscreen_toggle";
    public static final String EVENT_VIDEO_AD_START = "ad_break_started";
    public static final String EVENT_VIDEO_AD_END = "ad_break_ended";
    public static final String EVENT_VIDEO_DISPLAY_CHANGE = "content_video_display_type_change";

    // Fields
    public String event = null;
    public String title = null;
    /**
     * Boxed so that null can mean the video had no duration property.
     */
    public Float duration= null;
    public String accountId = null;
    public String videoId = null;
    public String referenceId = null;
    public String pageName = null;
    public String display = null;
    public HashMap<String,Object> data =null;

    public VideoEvent(final String event, final Video brightcoveVideo,final HashMap<String, Object> data) {

        Map<String, Object> brightcoveVideoProperties = brightcoveVideo.getProperties();
        this.event = event;
        videoId = brightcoveVideo.getId();
        title = brightcoveVideo.getStringProperty("name");
        accountId = brightcoveVideo.getStringProperty("accountId");
        referenceId = brightcoveVideo.getStringProperty("reference_id");

        // duration may be missing from the video properties
        if (brightcoveVideoProperties.containsKey("duration")) {
            duration = new Float(brightcoveVideo.getDuration());
        }
        display = "local";
        // The value must be a String or the cast throws; a missing or null entry falls back to
        // defaultPageName.
        this.pageName = (String) data.get("pageName");
        if (this.pageName == null) {
            this.pageName = "defaultPageName";
        }
        // The removal changes the caller's own map, because data is stored as the same object
        // rather than a copy, so pageName lives only in its field.
        data.remove("pageName");
        this.data = data;
    }
}
