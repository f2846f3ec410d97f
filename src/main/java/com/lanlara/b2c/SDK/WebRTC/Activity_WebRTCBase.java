/*
 * Base activity that starts a live WebRTC session against the host's LiveViewService and passes
 * session events to hooks that subclasses implement. getIntentInfo loads the claim reference,
 * credentials, host, TURN server and author from intent extras. connectToRoom then sends a signed
 * start request through the Volley queue. Its response supplies the stream id and socket address
 * that openSocket uses to build a WebRTC_Client, whose callbacks are routed to the abstract
 * methods. sendLocation and sendBookmark need a stream id from a successful start, and the
 * subclass must assign mVolleyQueue and mContext before any of these calls.
 */
package com.lanlara.b2c.SDK.WebRTC;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.location.Location;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.splunk.mint.Mint;
import com.lanlara.b2c.Helpers.Logging;
import com.lanlara.b2c.SDK.AdditionalInfo;
import com.lanlara.b2c.SDK.LocationTracker;
import com.lanlara.b2c.SDK.Util.GetVersionInfo;
import com.lanlara.b2c.Security.SecurePreferences;
import com.lanlara.b2c.Security.Sha1Hash;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.StaticPopups;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

/**
 * Activity_WebRTCBase
 * use to control functionality of a WebRTC call
 */

public abstract class Activity_WebRTCBase extends Activity
{

    /**
     * States reported to the subclass through processNewState, covering start, socket, recording
     * and user events.
     */
    public enum WEBRTC_STATE {
        STATE_START_SUCCESS,
        STATE_START_FAIL,
        STATE_SOCKET_OPENED,
        STATE_SOCKET_FAILED,
        STATE_SOCKET_CLOSED,
        STATE_RECORDING_TIMEOUT_FORCE_DISCONNECT,
        STATE_RECORDING_STARTED,
        STATE_RECORDING_STOPPED,
        STATE_RECORDING_FAILED,
        STATE_USER_STOPPED,
        STATE_CONFIRM
    }

    public static final boolean DEBUG_ENABLED = false;

    //Custom Intent Extras used to pass information between activities
    public static final String INTENT_CLAIMREF = "yrf_2w_cr";
    public static final String INTENT_HOST = "yrf_2w_hs";
    public static final String INTENT_HOST_SOCKET = "yrf_2w_hss";
    public static final String INTENT_USERNAME = "yrf_2w_un";
    public static final String INTENT_PASSWORD = "yrf_2w_pw";
    public static final String INTENT_DBNAME = "yrf_2w_dbn";
    public static final String INTENT_TURNSERVER = "yrf_2w_ts";
    public static final String INTENT_AUTHOR = "yrf_2w_au";

    /**
     * Kept as strings because WebRTC_Client.setCamera takes its width and height as strings;
     * openSocket uses them for the first camera.
     */
    private static final String CAMERA_REQUEST_WIDTH = "1280";
    private static final String CAMERA_REQUEST_HEIGHT = "720";


    public String mClaimRef;
    public String mHost;
    public String mHostSocket;
    public String mUserName;
    public String mPassword;
    public String mTurnServer;
    public String mAuthor;

    private String debugUrl = "";

    // Camera orientation flag
    public boolean mCamForwards;

    /**
     * Not read or written anywhere in this class.
     */
    public Point mVideoPointFullScreen;

    /**
     * Holds the "guidid" returned by a successful start request and is cleared when the start
     * fails; while it is null, sendLocation and sendBookmark send nothing.
     */
    public String mStreamID;

    /**
     * Holds the "message" field of the start response; openSocket connects to it directly when it
     * contains a "roomid=" parameter.
     */
    public String mJanusServer;
    public String mRoomID;

    /**
     * Shared by every instance; connectToRoom sets it to UTC on each call, while sendLocation and
     * sendBookmark build their own local formatters.
     */
    public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

    public WebRTC_Client mWebRTC_Client;

    public LocationTracker mLocationTracker;
    public Location mInitialLocation; // Current device location

    /**
     * Allocates four bytes per float in native byte order and copies the array in; the flip leaves
     * position 0 and limit equal to the array length, so three floats give a 12-byte buffer that
     * reads from the start.
     */
    public static FloatBuffer directNativeFloatBuffer(float[] array) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(array.length * 4).order(
                ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(array);
        ((Buffer) buffer).flip();
        return buffer;
    }

    /**
     * Puts a launch pack (claim ref, user name, password, host, turn server, author) into the
     * extras that getIntentInfo reads.
     */
    static void putLaunchExtras(Intent intent, String[] pack)
    {
        // The pack must hold at least six entries in this order; a shorter array throws
        // ArrayIndexOutOfBoundsException after the earlier extras are already set. The socket-host
        // and db-name extras are not written here.
        intent.putExtra(INTENT_CLAIMREF, pack[0]);
        intent.putExtra(INTENT_USERNAME, pack[1]);
        intent.putExtra(INTENT_PASSWORD, pack[2]);
        intent.putExtra(INTENT_HOST, pack[3]);
        intent.putExtra(INTENT_TURNSERVER, pack[4]);
        intent.putExtra(INTENT_AUTHOR, pack[5]);
    }

    /** Use to get intent extras
     *
     * @return false if any required extra is null, else true
     */
    public boolean getIntentInfo()
    {
        mClaimRef = getIntent().getStringExtra(INTENT_CLAIMREF);
        mHost = getIntent().getStringExtra(INTENT_HOST);
        mHostSocket = getIntent().getStringExtra(INTENT_HOST_SOCKET);
        mHostSocket = "wss://";
        mUserName = getIntent().getStringExtra(INTENT_USERNAME);
        mPassword = getIntent().getStringExtra(INTENT_PASSWORD);
        mTurnServer = getIntent().getStringExtra(INTENT_TURNSERVER);
        mAuthor = getIntent().getStringExtra(INTENT_AUTHOR);

        boolean returnVal = false;
        // The socket host is not part of the check. Author and claim ref are trimmed only when
        // every required value is present, so on a false result they keep their raw values.
        if (mClaimRef != null && mHost != null && mUserName != null && mPassword != null && mTurnServer != null && mAuthor != null)
        {
            returnVal = true;
            mAuthor = mAuthor.trim();
            mClaimRef = mClaimRef.trim();
        }
        return returnVal;
    }

    /**
     * Called when need to switch camera */
    public void switchWebRTCLocalCam()
    {
        // Without a client this does nothing, and the flag is not toggled.
        if (mWebRTC_Client != null)
        {
            // The flag is flipped before the switch, so its new value picks the lens. The switch
            // always asks for 640x480, not the 1280x720 used when the socket opens.
            mCamForwards = !mCamForwards;

            if ( mCamForwards ) {
                mWebRTC_Client.switchCamera("front", "640", "480");
            } else {
                mWebRTC_Client.switchCamera("back", "640", "480");
            }
        }
    }

    /* Function used to forward feedback on our current server / socket state */
    public abstract void processNewServerStatus(int updateCode, String updateMessage);

    /**
     * Function used to forward updates on our current state
     * Method should aim to inform the user for state they had not been expecting (ie record start/stop timeout)    */
    public abstract void processNewState(WEBRTC_STATE state);

    public abstract void changeFlash(boolean flash);
    public abstract void changeTap(double x, double y);
    public abstract void sendLogToUI(String textToLog);
    public abstract void addRemotePeer(MediaStream stream, String id);
    public abstract void removeRemotePeer(MediaStream stream, String id);
    public abstract void liveRecordingComplete(String url);

    public void sendLocation(Location loc)
    {
        // Before connectToRoom succeeds there is no stream id, so the call does nothing;
        // connectToRoom calls it again with mInitialLocation once the start succeeds.
        if(mStreamID != null && loc != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date dateObj = new Date(System.currentTimeMillis());
            String dateStr = sdf.format(dateObj);

            String password = mPassword;
            // The request is signed with a SHA-1 of the 14-digit UTC timestamp, the password and a
            // fixed suffix. The same timestamp is sent as d, so the two stay consistent.
            String fullHash = Sha1Hash.sha1Hash(dateStr + password + "HASH_SALT_PLACEHOLDER");

            String url = null;
            try {
                url = mHost + "/LiveViewService.svc/?r=location&u=" + Uri.encode(mUserName) + "&h=" + fullHash + "&d=" + dateStr + "&p1=" + mStreamID + "&lt=" + loc.getLatitude() + "&ln=" + loc.getLongitude() + "&p6=" + URLEncoder.encode(mClaimRef, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Both the success and the error response are ignored.
            JsonObjectRequest jsonPostLocationRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

            mVolleyQueue.add(jsonPostLocationRequest);
        }
    }

    public void sendBookmark(Location loc, String timestamp, String guid, String touchx, String touchy) {
        if(mStreamID != null && loc != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date dateObj = new Date(System.currentTimeMillis());
            String dateStr = sdf.format(dateObj);
            String password = mPassword;
            String fullHash = Sha1Hash.sha1Hash(dateStr + password + "HASH_SALT_PLACEHOLDER");

            // The single timestamp argument is sent as both start (st) and end (ed), and c is left
            // empty. The guid, touchx and touchy arguments do not appear in the URL.
            String url  = mHost + "/LiveViewService.svc/AddBookmark?u=" + Uri.encode(mUserName) + "&h=" + fullHash + "&d="
                    + dateStr + "&id=" + mStreamID + "&lt=" + loc.getLatitude() + "&st=" + timestamp
                    + "&ed=" + timestamp + "&ln=" + loc.getLongitude() + "&c=";

                JsonObjectRequest jsonPostBookmarkRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The toast is posted through runOnUiThread, so it shows on the main
                        // thread whichever thread delivers the response.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // I am the UI thread
                                StaticPopups.showToastMessage("Bookmark saved.", mContext, mThemePack, Toast.LENGTH_LONG);
                            }
                        });
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // I am the UI thread
                                StaticPopups.showToastMessage("Server Error.", mContext, mThemePack, Toast.LENGTH_LONG);
                            }
                        });

                    }
                });

            mVolleyQueue.add(jsonPostBookmarkRequest);
        } else if (loc == null){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // I am the UI thread
                    StaticPopups.showToastMessage("Location disabled. Please check device settings..", mContext, mThemePack, Toast.LENGTH_LONG);
                }
            });
        }
    }

    // Volley request queue
    public RequestQueue mVolleyQueue;
    /**
     * Used for logging, toasts, preferences and device info. It is not assigned in this class, so
     * the subclass must set it first.
     */
    public Context mContext;

    /**
     * Static, so one theme applies to the toasts of every instance.
     */
    public static ThemePack mThemePack;

    //used to render remote video streams
    public Map<Integer, VideoRenderer> mRemoteRenderMap = new HashMap<>();
    public SurfaceViewRenderer localSFR;
    public SurfaceViewRenderer remoteSFR;

    public boolean mBusy;

    /**
     * The URL carries user, hash, timestamp, author and claim ref, plus j=true when Janus is
     * allowed and p9 device info when available. It is passed through handleEscapeCharacter,
     * stored in debugUrl for the error logs, and sent with no caching.
     */
    public void connectToRoom(final int maxPeers, final boolean frontCamera, final boolean forceTurn, final boolean localRecording){
        // Configure format to UTC (rather than local machine timezone)
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Generate the URL:
        Date dateObj = new Date(System.currentTimeMillis());
        String dateStr = sdf.format(dateObj);
        String password = mPassword;
        String fullHash = Sha1Hash.sha1Hash(dateStr + password + "HASH_SALT_PLACEHOLDER");

        String url = mHost + "/LiveViewService.svc/?r=start&u=" + Uri.encode(mUserName) + "&h=" + fullHash + "&d=" + dateStr + "&p2=" + Uri.encode(mAuthor) + "&p6=" + Uri.encode(mClaimRef) + "&type=webrtc";

        //Adding additional optional information about phone
        String additionalInfo = AdditionalInfo.getAdditionalInfo(mContext);

        if(GetVersionInfo.canUseJanus(this))
        {
            url+="&j=true";
        }

        if(additionalInfo != null) {
            try {
                url += "&p9=" + URLEncoder.encode(additionalInfo, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Runs after encoding, so encoded values are left as they are. Any space still in the URL,
        // for example one from the host, becomes '+'.
        url = handleEscapeCharacter(url);
        debugUrl = url;

        Logging.Log("Starting live with url = " + url, mContext);

        // Push the request to the Volley request queue
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // A missing "message", "guidid" or "response" key throws JSONException and
                    // lands in the failure branch below.
                    mJanusServer = response.getString("message");
                    mStreamID = response.getString("guidid");

                    String tempStatus = response.getString("response");
                    // Only an "OK" status opens the socket. The stream id is used as both the room
                    // id and the stream id, and the location is sent before the success state is
                    // reported.
                    if (tempStatus != null && tempStatus.equals("OK")) {
                        openSocket(mStreamID, maxPeers, frontCamera, forceTurn, localRecording, mStreamID);

                        //Send location if possible
                        sendLocation(mInitialLocation);

                        processNewState(WEBRTC_STATE.STATE_START_SUCCESS);
                    } else {
                        processNewState(WEBRTC_STATE.STATE_START_FAIL);
                    }
                } catch (JSONException e) {
                    Logging.Log("Start failed with exception " + e.getLocalizedMessage(), mContext);
                    processNewState(WEBRTC_STATE.STATE_START_FAIL);
                    mStreamID = null;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Clearing the id here stops later location and bookmark calls from using a
                // session that never started.
                mStreamID = null;

                // NoConnectionError is a subclass of Volley's NetworkError, so it must be tested
                // before the NetworkError branch to get the connection message. Errors matching no
                // branch show no toast but still report STATE_START_FAIL.
                if(error instanceof TimeoutError || error instanceof NoConnectionError)
                {
                    Logging.Log("Timeout + url=" + debugUrl + " error = " + error.getLocalizedMessage(), mContext);
                    Mint.leaveBreadcrumb("Timeout + url=" + debugUrl + " error = " + error.getLocalizedMessage());
                    StaticPopups.showToastMessage("Check internet connection.", mContext, mThemePack, Toast.LENGTH_LONG);
                }
                else if(error instanceof AuthFailureError)
                {
                    Logging.Log("Volley Error AuthFailError + url=" + debugUrl + " error = " + error.getLocalizedMessage(), mContext);
                    Mint.leaveBreadcrumb("Volley Error AuthFailError + url=" + debugUrl + " error = " + error.getLocalizedMessage());
                    StaticPopups.showToastMessage("Volley: " + error.toString(), mContext, mThemePack, Toast.LENGTH_LONG);
                }
                else if(error instanceof ServerError)
                {
                    Logging.Log("Volley Error ServerError + url=" + debugUrl + " error = " + error.getLocalizedMessage(), mContext);
                    Mint.leaveBreadcrumb("Volley Error ServerError + url=" + debugUrl + " error = " + error.getLocalizedMessage());
                    StaticPopups.showToastMessage("Volley: " + error.toString(), mContext, mThemePack, Toast.LENGTH_LONG);
                }
                else if(error instanceof NetworkError)
                {
                    Logging.Log("Volley Error NetworkError + url=" + debugUrl  + " error = " + error.getLocalizedMessage(), mContext);
                    Mint.leaveBreadcrumb("Volley Error NetworkError + url=" + debugUrl + " error = " + error.getLocalizedMessage());
                    StaticPopups.showToastMessage("Volley: " + error.toString(), mContext, mThemePack, Toast.LENGTH_LONG);
                }
                else if(error instanceof ParseError)
                {
                    Logging.Log("Volley Error ParseError + url=" + debugUrl + " error = " + error.getLocalizedMessage(), mContext);
                    Mint.leaveBreadcrumb("Volley Error ParseError + url=" + debugUrl + " error = " + error.getLocalizedMessage());
                    StaticPopups.showToastMessage("Volley: " + error.toString(), mContext, mThemePack, Toast.LENGTH_LONG);
                }

                processNewState(WEBRTC_STATE.STATE_START_FAIL);
            }
        });

        int MY_SOCKET_TIMEOUT_MS = 2500;

        // With the default backoff multiplier of 1, each retry doubles the timeout: 2500 ms, then
        // 5000 ms, then 10000 ms, giving three attempts in total before the error listener runs.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Don't troll the cache
        jsObjRequest.setShouldCache(false);

        // Start the request processing
        mVolleyQueue.add(jsObjRequest);
    }

    // Replaces XML escape sequences with their characters and spaces with '+'
    public String handleEscapeCharacter(String input)
    {
        // Replacements run in array order, so "a b&gt;c" becomes "a+b>c". "&amp;lt;" becomes
        // "&lt;" and not "<", because the "&lt;" pass has already run. "&quot;" becomes two double
        // quotes.
        String[] escapeCharacters = new String[]{"&gt;","&lt;","&amp;","&quot;","&apos;", " "};
        String[] readableCharacters = new String[]{">","<","&","\"\"","'", "+"}; //replacement for each entry of escapeCharacters


        for (int i = 0; i < escapeCharacters.length; i++) {
            input = input.replace(escapeCharacters[i], readableCharacters[i]); //replaces an escape character with the readable one and stores
        }

        return input;

    }

    public void openSocket(final String roomId, final int maxPeers, final boolean frontCamera, final boolean forceTurn, final boolean localRecording, final String streamID){
        Logging.Log("Opening socket", mContext);

        URI uri;
        try {
            // The flag is set before the Janus check and then overwritten on each path, so after
            // this block it tells whether a Janus room was found.
            GetVersionInfo.isUsingJanus = true;
            if(GetVersionInfo.canUseJanus(this)) {

                // A start response without "roomid=" falls back to the stored WebSocket address,
                // with RoomId set to the stream id and PeerType=app.
                int roomIDIndex = mJanusServer.indexOf("roomid=");
                if(roomIDIndex == -1) {
                    Logging.Log("Opening socket not using janus", mContext);
                    GetVersionInfo.isUsingJanus = false;
                    SecurePreferences prefs = new SecurePreferences(mContext);
                    uri = new URI(prefs.getString("yrf_ws_address", "")  + "/?RoomId=" + roomId + "&PeerType=app");
                } else {
                    Logging.Log("Opening socket using janus", mContext);
                    GetVersionInfo.isUsingJanus = true;
                    // For "...?roomid=42&k=v", temp is "roomid=42&k=v", end is 9, and the value
                    // becomes "42". If no '&' follows, the value runs to the end of the string.
                    String temp = mJanusServer.substring(roomIDIndex);
                    int end = temp.indexOf("&");
                    // roomid may be the last parameter
                    if (end == -1) {
                        end = temp.length();
                    }
                    mRoomID = temp.substring(0, end);
                    mRoomID = mRoomID.replace("roomid=", "");
                    // In the Janus case the whole "message" string is the socket address. On the
                    // other paths mRoomID keeps any earlier value and is still passed to the
                    // client.
                    uri = new URI(mJanusServer);
                }
            } else {
                Logging.Log("Opening socket not using janus2", mContext);
                GetVersionInfo.isUsingJanus = false;
                SecurePreferences prefs = new SecurePreferences(mContext);
                uri = new URI(prefs.getString("yrf_ws_address", "") + "/?RoomId=" + roomId + "&PeerType=app");
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
            // On a bad address no client is created, so mWebRTC_Client stays as it was and the
            // socket-failed state is the only signal.
            processNewState(WEBRTC_STATE.STATE_SOCKET_FAILED);
            return;
        }

        mWebRTC_Client = new WebRTC_Client(new WebRTC_Client.RTCListener() {

            @Override
            public void onNewInfo(final String text) {
            }

            @Override
            public void onNewPeerDisplayInfo(String peerID, String peerDisplayName)
            {
            }

            @Override
            public void onSocketOpenSuccess() {
                //Send Update to UI
                processNewState(WEBRTC_STATE.STATE_SOCKET_OPENED);
            }

            @Override
            public void onSocketOpenFail() {
                //Send Update to UI
                processNewState(WEBRTC_STATE.STATE_SOCKET_FAILED);
            }

            @Override
            public void onRecordTimeoutForceDisconnect()
            {
                processNewState(WEBRTC_STATE.STATE_RECORDING_TIMEOUT_FORCE_DISCONNECT);
            }

            @Override
            public void onSocketClose() {
                processNewState(WEBRTC_STATE.STATE_SOCKET_CLOSED);
            }

            @Override
            public void onServerStatusChange(final int updateCode, final String updateMessage)
            {
                // Status changes are forwarded only while a client is assigned.
                if (mWebRTC_Client != null)
                {
                    processNewServerStatus(updateCode, updateMessage);
                }
            }


            @Override
            public void onLocalStream(MediaStream localStream) {
                // Attaches a renderer for localSFR to the first video track; localSFR must be set
                // and the stream must have a video track.
                localStream.videoTracks.get(0).addRenderer(new VideoRenderer(localSFR));
            }

            @Override
            public void onRemoveLocalStream(MediaStream localStream) {
                if (localStream.videoTracks.size() > 0) {
                    localStream.videoTracks.get(0).removeRenderer(new VideoRenderer(localSFR));
                }
                // Releases and nulls the local view, so the subclass must supply a new localSFR
                // before another local stream arrives.
                localSFR.release();
                localSFR = null;
            }

            @Override
            public void onAddRemoteStream(MediaStream remoteStream, int endPoint, String userDisplay) {
                // The display name is passed as the peer id, and endPoint is not used.
                addRemotePeer(remoteStream, userDisplay);
            }

            @Override
            public void tap(double x, double y) {
                changeTap(x, y);
            }

            @Override
            public void flash(boolean active) {
                changeFlash(active);
            }

            @Override
            public void onRemoveRemoteStream(MediaStream remoteStream, int endPoint, String userDisplay) {
                removeRemotePeer(remoteStream, userDisplay);
            }

            @Override
            public void recordingComplete(String url) {
                liveRecordingComplete(url);
            }

        }, uri, maxPeers, forceTurn, localRecording, mRoomID, this);
        // The first camera uses the 1280x720 request, while later switches use 640x480.
        if(frontCamera) {
            mWebRTC_Client.setCamera("front", CAMERA_REQUEST_WIDTH, CAMERA_REQUEST_HEIGHT);
        } else {
            mWebRTC_Client.setCamera("back", CAMERA_REQUEST_WIDTH, CAMERA_REQUEST_HEIGHT);
        }
    }

    protected void onStop() {
        if(mLocationTracker != null)
        {
            // Location tracking stops before the superclass handles onStop.
            mLocationTracker.stop();
        }
        super.onStop();
    }


}
