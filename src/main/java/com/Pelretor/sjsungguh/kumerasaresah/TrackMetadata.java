/*
 * Holds the counts and title parsed from a Shoutcast status page, in package-visible fields that
 * RemoteInfoTask.parse fills one by one.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

/** What a live stream's Shoutcast status page tells about it. */
class TrackMetadata {
    /**
     * One instance shared by every caller of empty(), so writing to its fields would change what
     * all of them see.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();
    /** 0 when the stream is offline. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    /**
     * Starts empty rather than null, so a new instance already has a title to show.
     */
    String streamTitle = "";

    /** The shared "nothing known" instance; callers compare against it by reference. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        // Still guards against null, since the field can be assigned directly.
        return streamTitle != null ? streamTitle : "";
    }
}
