// Stand-in for the native WebRTC media engine (old VideoRenderer API; not to be had here): members the app calls.
// A track keeps its renderers, so that what it is bound to can be seen.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack {
    private final List<VideoRenderer> mRenderers = new ArrayList<>();

    public void addRenderer(VideoRenderer renderer) { mRenderers.add(renderer); }

    public void removeRenderer(VideoRenderer renderer) { mRenderers.remove(renderer); }

    public List<VideoRenderer> getRenderers() { return mRenderers; }
}
