// Stand-in for the native WebRTC media engine (old VideoRenderer API; not to be had here): members the app calls.
// A SurfaceView that draws no frames.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {
    public SurfaceViewRenderer(Context context) { super(context); }

    /**
     * Never calls back the events given, unlike WebRTC.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {}

    public void setScalingType(RendererCommon.ScalingType scalingType) {}

    public void release() {}

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {}
}
