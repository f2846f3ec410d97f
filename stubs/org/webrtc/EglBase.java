// Stand-in for the native WebRTC media engine (old VideoRenderer API; not to be had here): members the app calls.
package org.webrtc;

public abstract class EglBase {
    public interface Context {}

    /**
     * Makes no EGL context, unlike WebRTC.
     */
    public static EglBase create() {
        return new EglBase() {
            private final Context mContext = new Context() {};

            @Override
            public Context getEglBaseContext() { return mContext; }
        };
    }

    public abstract Context getEglBaseContext();

    public void release() {}
}
