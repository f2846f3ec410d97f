// Stand-in for the native WebRTC media engine (old VideoRenderer API; not to be had here): members the app calls.
package org.webrtc;

public class VideoRenderer {
    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    public static class I420Frame {}

    public final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) { this.callbacks = callbacks; }

    public void dispose() {}
}
