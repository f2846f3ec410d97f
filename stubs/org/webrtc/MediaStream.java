// Stand-in for the native WebRTC media engine (old VideoRenderer API; not to be had here): members the app calls.
package org.webrtc;

import java.util.LinkedList;

public class MediaStream {
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<>();
    private final String mLabel;

    public MediaStream(String label) { mLabel = label; }

    public String label() { return mLabel; }
}
