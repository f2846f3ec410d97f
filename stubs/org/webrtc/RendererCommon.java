// Stand-in for the native WebRTC media engine (old VideoRenderer API; not to be had here): members the app calls.
package org.webrtc;

public class RendererCommon {
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    public interface RendererEvents {
        void onFirstFrameRendered();
        void onFrameResolutionChanged(int width, int height, int rotation);
    }
}
