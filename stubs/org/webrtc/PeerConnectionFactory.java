// Stand-in for the native WebRTC media engine (old VideoRenderer API; not to be had here): members the app calls.
package org.webrtc;

public class PeerConnectionFactory {
    /**
     * Always true and sets nothing up, unlike WebRTC.
     */
    public static boolean initializeAndroidGlobals(Object context, boolean initializeAudio, boolean initializeVideo, boolean videoHwAcceleration) {
        return true;
    }
}
