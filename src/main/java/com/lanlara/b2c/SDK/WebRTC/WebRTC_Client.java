package com.lanlara.b2c.SDK.WebRTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;
import org.webrtc.VideoTrack;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * WebRTC_Client
 * The signalling side of a call: a websocket to the address it is given, on which it joins the room and hears the
 * recorder status, the remote peers and the remote viewer's requests. Holds the camera state and the media streams.
 * Events reach the listener on the main thread, and none after cleanUp().
 */
public class WebRTC_Client
{
    public interface RTCListener
    {
        void onNewInfo(String text);
        void onNewPeerDisplayInfo(String peerID, String peerDisplayName);
        void onSocketOpenSuccess();
        void onSocketOpenFail();
        void onRecordTimeoutForceDisconnect();
        void onSocketClose();
        void onServerStatusChange(int updateCode, String updateMessage);
        void onLocalStream(MediaStream localStream);
        void onRemoveLocalStream(MediaStream localStream);
        void onAddRemoteStream(MediaStream remoteStream, int endPoint, String userDisplay);
        void onRemoveRemoteStream(MediaStream remoteStream, int endPoint, String userDisplay);
        void tap(double x, double y);
        void flash(boolean active);
        void recordingComplete(String url);
    }

    // The signalling messages: JSON objects with a "type" and these fields (see message()).
    public static final String MSG_JOIN = "join";           // app to server: room (none: the RoomId of the address), maxPeers
    /**
     * Status code 20 ends the record-start timeout; every code is passed on to the listener.
     */
    public static final String MSG_STATUS = "status";       // code (20 recorder started, 30 recorder stopped), message
    public static final String MSG_PEER = "peer";           // id, display: a remote peer's stream
    public static final String MSG_LEAVE = "leave";         // id
    public static final String MSG_TAP = "tap";             // x, y in 1280x720 space: take a bookmark photo
    public static final String MSG_FLASH = "flash";         // on
    public static final String MSG_ZOOM = "zoom";           // level
    public static final String MSG_RECORDING = "recording"; // url of the finished recording
    public static final String MSG_INFO = "info";           // text

    public static final int STATUS_RECORDING_STARTED = 20;
    /**
     * Starts when the join is sent; if no status 20 arrives within 30 s, recordTimeout
     * disconnects.
     */
    private static final long RECORD_START_TIMEOUT_MS = 30000;

    private final RTCListener mListener;
    private final int mMaxPeers;
    private final WebSocketClient mSocket;
    private final Handler mHandler;
    private final Map<String, MediaStream> mRemoteStreams = new LinkedHashMap<>();
    private MediaStream mLocalStream;
    /**
     * These flags are written on the socket's thread or the main thread and read on the other,
     * hence volatile.
     */
    private volatile boolean mOpened, mClosed, mRecording;

    private String mFacing = "back", mWidth = "1280", mHeight = "720";
    private boolean mFlash;
    private double mZoom = 1;

    /** A signalling message of the given type, with its fields as name, value pairs (a null value is left out). */
    public static String message(String type, Object... fields)
    {
        try
        {
            JSONObject json = new JSONObject().put("type", type);
            // Walks the fields as name, value pairs, so a trailing name without a value is
            // ignored. For example, message(MSG_JOIN, "room", "r1", "maxPeers", 4) has type join,
            // room r1 and maxPeers 4.
            for (int i = 0; i + 1 < fields.length; i += 2)
            {
                json.put((String) fields[i], fields[i + 1]);
            }
            return json.toString();
        }
        catch (JSONException e)
        {
            // put rejects a null name or a NaN or infinite number; that is treated as a caller
            // error.
            throw new IllegalArgumentException(e);
        }
    }

    /** Starts connecting at once; events are delivered on the context's main thread. */
    public WebRTC_Client(RTCListener listener, URI uri, final int maxPeers, boolean forceTurn, boolean localRecording,
                         final String roomId, Context context)
    {
        mListener = listener;
        // Every listener call and every change to the streams or timer happens on this looper's
        // thread.
        mHandler = new Handler(context.getMainLooper());
        mMaxPeers = maxPeers;
        mSocket = new WebSocketClient(uri)
        {
            @Override
            public void onOpen(ServerHandshake handshake)
            {
                // Set on the socket thread before any close can be posted, so a close after
                // opening reports onSocketClose and not onSocketOpenFail.
                mOpened = true;
                send(message(MSG_JOIN, "room", roomId, "maxPeers", maxPeers));
                post(() -> {
                    // Posted like every other event, so it is skipped if cleanUp already ran.
                    mHandler.postDelayed(mRecordTimeout, RECORD_START_TIMEOUT_MS);
                    mListener.onSocketOpenSuccess();
                });
            }

            @Override
            public void onMessage(String text)
            {
                post(() -> handle(text));
            }

            @Override
            public void onClose(int code, String reason, boolean remote)
            {
                // This also goes through post, so after cleanUp or the timeout (mClosed already
                // set) the listener hears no close event.
                post(() -> {
                    mClosed = true;
                    mHandler.removeCallbacks(mRecordTimeout);
                    if (mOpened)
                    {
                        mListener.onSocketClose();
                    }
                    else
                    {
                        mListener.onSocketOpenFail();
                    }
                });
            }

            @Override
            public void onError(Exception ex)
            {
                // onClose follows
            }
        };
        // Returns at once; the library connects on its own thread.
        mSocket.connect();
    }

    /**
     * One stored instance, so that removeCallbacks finds the very Runnable that postDelayed
     * queued.
     */
    private final Runnable mRecordTimeout = this::recordTimeout;

    /** No status 20 in time after joining: disconnects. */
    private void recordTimeout()
    {
        if (!mRecording)
        {
            // Set before close() so that the onClose this triggers is dropped. The listener then
            // hears only onRecordTimeoutForceDisconnect.
            mClosed = true;
            mSocket.close();
            mListener.onRecordTimeoutForceDisconnect();
        }
    }

    private void post(final Runnable event)
    {
        mHandler.post(() -> {
            // Checked when the event runs, not when it is queued, so events queued before cleanUp
            // are dropped as well.
            if (!mClosed)
            {
                event.run();
            }
        });
    }

    private void handle(String text)
    {
        JSONObject msg;
        try
        {
            msg = new JSONObject(text);
        }
        catch (JSONException e)
        {
            // Text that is not JSON is ignored, as are unknown types below.
            return;
        }
        String id = msg.optString("id");
        switch (msg.optString("type"))
        {
            case MSG_STATUS:
                if (msg.optInt("code") == STATUS_RECORDING_STARTED)
                {
                    mRecording = true;
                    mHandler.removeCallbacks(mRecordTimeout);
                }
                mListener.onServerStatusChange(msg.optInt("code"), msg.optString("message"));
                break;
            case MSG_PEER:
                // maxPeers counts this device, so at most maxPeers - 1 remote streams are kept
                // (maxPeers 4 allows 3); a repeated id is ignored.
                if (!mRemoteStreams.containsKey(id) && mRemoteStreams.size() < mMaxPeers - 1)
                {
                    String display = msg.optString("display", id);
                    MediaStream stream = newStream(display);
                    mRemoteStreams.put(id, stream);
                    mListener.onNewPeerDisplayInfo(id, display);
                    // endPoint is the stream's 1-based position in join order; the new stream is
                    // last.
                    mListener.onAddRemoteStream(stream, mRemoteStreams.size(), display);
                }
                break;
            case MSG_LEAVE:
                // Taken before the removal. Peers that joined later move down one position
                // afterwards.
                int endPoint = new ArrayList<>(mRemoteStreams.keySet()).indexOf(id) + 1;
                MediaStream gone = mRemoteStreams.remove(id);
                if (gone != null)
                {
                    // label() is the display name the stream was created with.
                    mListener.onRemoveRemoteStream(gone, endPoint, gone.label());
                }
                break;
            case MSG_TAP:
                mListener.tap(msg.optDouble("x"), msg.optDouble("y"));
                break;
            case MSG_FLASH:
                mListener.flash(msg.optBoolean("on"));
                break;
            case MSG_ZOOM:
                // A missing level resets the zoom to 1.
                mZoom = msg.optDouble("level", 1);
                break;
            case MSG_RECORDING:
                mListener.recordingComplete(msg.optString("url"));
                break;
            case MSG_INFO:
                mListener.onNewInfo(msg.optString("text"));
                break;
        }
    }

    private static MediaStream newStream(String label)
    {
        MediaStream stream = new MediaStream(label);
        stream.videoTracks.add(new VideoTrack());
        return stream;
    }

    /** Opens the camera ("front" or "back") at the given size and hands out the local stream. */
    public void setCamera(String facing, String width, String height)
    {
        switchCamera(facing, width, height);
        // switchCamera alone keeps the existing local stream; only this method makes a new one.
        mLocalStream = newStream("local");
        mListener.onLocalStream(mLocalStream);
    }

    /** Captures from the given camera at the given size. */
    public void switchCamera(String facing, String width, String height)
    {
        mFacing = facing;
        mWidth = width;
        mHeight = height;
    }

    public String getCameraFacing()
    {
        return mFacing;
    }

    /** Takes a still of the capture size and hands it on as JPEG data (no Camera object). */
    public void takePhoto(Camera.PictureCallback callback)
    {
        // Uses the stored capture size, 1280x720 by default. Text that is not a number throws
        // NumberFormatException.
        Bitmap frame = Bitmap.createBitmap(Integer.parseInt(mWidth), Integer.parseInt(mHeight), Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        frame.recycle();
        // The Camera argument is always null here.
        callback.onPictureTaken(jpeg.toByteArray(), null);
    }

    public void zoomReset()
    {
        mZoom = 1;
    }

    public void toggleFlash()
    {
        mFlash = !mFlash;
    }

    public boolean isFlashActive()
    {
        return mFlash;
    }

    /** True once the server reported the recorder started in this call. */
    public boolean recordingStarted()
    {
        return mRecording;
    }

    /** Closes the socket and releases the streams; the listener hears nothing more but the local stream's removal. */
    public void cleanUp()
    {
        mClosed = true;
        // Drops the record timer and any queued events.
        mHandler.removeCallbacksAndMessages(null);
        mSocket.close();
        // Remote streams are cleared without any onRemoveRemoteStream calls.
        mRemoteStreams.clear();
        if (mLocalStream != null)
        {
            MediaStream local = mLocalStream;
            // Cleared before the callback, so a second cleanUp reports nothing.
            mLocalStream = null;
            mListener.onRemoveLocalStream(local);
        }
    }
}
