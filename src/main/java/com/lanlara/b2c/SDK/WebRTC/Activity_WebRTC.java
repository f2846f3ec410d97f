/*
 * Full-screen capture screen with two modes: a local camera preview, and a live call in which
 * local video fills the screen and each remote peer gets a small tile along the top. mCurrentMode
 * decides what every button, the back key and touch gestures do. changeMode swaps the contents of
 * vVidLayout between a CameraPreview and the call renderers, and onPause always forces a running
 * call back to preview. State and status callbacks from the call layer are moved onto the UI
 * thread and drive the busy overlay, the blinking recording dot, the chronometer and the bookmark
 * button. A long press or tap during a call captures a photo bookmark, which is written to disk,
 * checksummed, recorded in metadata and optionally the database, sent with its position, and
 * marked on screen with a circle for one second.
 */
package com.lanlara.b2c.SDK.WebRTC;

import android.animation.Animator;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.lanlara.b2c.Capture.CaptureActivity.Capture;
import com.lanlara.b2c.Capture.CaptureActivity.CaptureProfile;
import com.lanlara.b2c.Capture.CaptureActivity.location.LocationItem;
import com.lanlara.b2c.Capture.media.MetaData;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.R;
import com.lanlara.b2c.SDK.CameraPreview;
import com.lanlara.b2c.SDK.LocationTracker;
import com.lanlara.b2c.SDK.Util.Encryption;
import com.lanlara.b2c.SDK.Util.EvidentialValidation;
import com.lanlara.b2c.Security.Sha1Hash;
import com.lanlara.b2c.Security.fileToMD5;
import com.lanlara.b2c.Theme.ThemeManager;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.Debug_ViewLogger;
import com.lanlara.b2c.Widgets.SVGButton;
import com.lanlara.b2c.Widgets.StaticPopups;

import java.io.FileOutputStream;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

public class Activity_WebRTC extends Activity_WebRTCBase
{

    /**
     * Resolution handed to the call client's switchCamera after each bookmark photo, passed as
     * strings. 1280x720 is also the frame that bookmark touch coordinates are scaled into before
     * they are sent.
     */
    private static final String CAMERA_REQUEST_WIDTH = "1280";
    private static final String CAMERA_REQUEST_HEIGHT = "720";

    /**
     * Decides what the start, flip and back buttons do and whether gestures make bookmarks.
     * onCreate ends by setting it to MODE_CAMERA_PREVIEW, so every handler that can run after that
     * sees a non-null mode.
     */
    private CURRENT_MODE     mCurrentMode;

    /**
     * Only changeMode moves from preview to call, while both changeMode and onPause move a call
     * back to preview.
     */
    private enum CURRENT_MODE
    {
        MODE_CAMERA_PREVIEW,
        MODE_WEBRTC
    }

    /**
     * The same object as this. Inner callbacks use it to post UI work with
     * mActivity.runOnUiThread.
     */
    public Activity mActivity;
    /**
     * Metadata for the live session. onCreate replaces it and loads saved preferences into it, and
     * each call start gives it a new start time and GUID. Every bookmark row made during that call
     * stores this GUID as bookmark_parent_guid.
     */
    private MetaData                            mMetaData = new MetaData(this);

    /**
     * Busy overlay. While a call is being secured it shows the spinner and label, and on failure
     * it shows the label and the Close button. showGeneralPopup fades the whole layout in and out.
     */
    private            View            mBusyLayout;
    private            ProgressBar     mBusySpinner;
    private            TextView        mBusySpinnerLabel;
    private FrameLayout mBusyFrameConfirmation;

    private TextView            mLocationTextView;
    private Debug_ViewLogger    mLogger;

    /**
     * One entry per connected remote peer, pairing the peer id with its renderer. A new list is
     * made on each call start, and removeRemotePeer searches it by id.
     */
    private ArrayList<Pair<String, SurfaceViewRenderer>> mSVRList;
    /**
     * EGL context shared by the local and remote renderers. It is non-null only between
     * addWebRTCStreamViews and cleanUpWebRTC, and cleanUpWebRTC uses that to decide whether
     * renderers still need releasing.
     */
    private EglBase mRootEglBase;

    // The audio settings found on entry, put back when the screen goes.
    private int mSavedAudioMode;
    private boolean mSavedSpeakerphoneOn;

    /**
     * Static, so the values are shared by every instance. When mParentID is zero or more, each
     * bookmark photo also gets a media database row that carries mParentID and mParentType.
     */
    private static int                              mParentID;
    private static int                              mParentType;

    static final String             DATEFORMAT              = "ddMMyyyy_HHmmss";

    /**
     * Peer limit handed to connectToRoom when a call starts.
     */
    private static final int MAX_PEERS = 3;

    /**
     * Left margin in pixels for the next remote tile. It is reset to 30 on call start, advanced by
     * 330 per added peer and reduced by 330 per removed peer, so the first three tiles sit at 30,
     * 360 and 690.
     */
    private int mMarginLeft;

    /**
     * Stores the theme pack in the shared static field before anything else, even when nothing is
     * launched. The screen starts only when launchPack has at least six entries, and a shorter
     * array is ignored without any message. putLaunchExtras copies the array into the intent that
     * onCreate later reads through getIntentInfo.
     */
    public static void launch(Activity activity, ThemePack themePack, String[] launchPack)
    {
        mThemePack = themePack;

        if(launchPack.length >=6)
        {
            Intent intent = new Intent(activity, Activity_WebRTC.class);
            putLaunchExtras(intent, launchPack);

            ActivityCompat.startActivity(activity, intent, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Keep screen on
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mContext        = this;
        mActivity       = this;
        mMetaData       = new MetaData(this);
        mMetaData.loadFromSharedPreferences(this);

        // Switching to speakerphone in MODE_IN_CALL routes the call audio through the loudspeaker
        // for the whole life of the screen, not only during calls.
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mSavedAudioMode = am.getMode();
        mSavedSpeakerphoneOn = am.isSpeakerphoneOn();
        am.setSpeakerphoneOn(true);
        am.setMode(AudioManager.MODE_IN_CALL);

        // getIntentInfo reads the launch extras into the inherited fields, such as the claim
        // reference shown in the top label, and reports whether they can be used.
        if (getIntentInfo())
        {
            // Initialize PeerConnectionFactory globals.
            // Params are context, initAudio,initVideo and videoCodecHwAcceleration.
            if("5.0.2".equals(Build.VERSION.RELEASE)) // Hardware acceleration is turned off for 5.0.2.
            {
                PeerConnectionFactory.initializeAndroidGlobals(this, true, true, false);
            }
            else
            {
                PeerConnectionFactory.initializeAndroidGlobals(this, true, true, true);
            }
        }
        else
        {
            finish();
            return;
        }

        setContentView(R.layout.activity_webrtc);

        // Show the location
        // get a handle to the location text view.
        mLocationTextView = (TextView) findViewById(R.id.locationTextView);

        // Should ideally have already been obtained, but just in case we cant have it...
        if (mThemePack == null)
        {
            // Fallback theme, used when launch did not supply one. Orientation comes from
            // whichever screen side is longer, and the scale is that side divided by 1280. For
            // example, a 1920x1080 screen is landscape with scale 1.5.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float scale = 0f;
            boolean mode_landscape = false;

            if (metrics.widthPixels > metrics.heightPixels)
            {
                mode_landscape = true;
                scale = metrics.widthPixels / 1280f;
            }
            else
            {
                mode_landscape = false;
                scale = metrics.heightPixels / 1280f;
            }

            ThemeManager themeManager = new ThemeManager(mContext, mode_landscape, scale);
            mThemePack = themeManager.getCurrentThemePack();

        }

        // MESSAGING
        mBusyLayout = findViewById(R.id.busyLayout);
        // From here on, sizes are multiplied by mThemePack.mScale. At scale 1.5 the spinner is 150
        // pixels square and the Close button's maximum size is 330 pixels.
        mBusyLayout.setMinimumWidth(mThemePack.mMinViewWidth);

        mBusySpinner = (ProgressBar) findViewById(R.id.busySpinner);
        mBusySpinnerLabel = (TextView) findViewById(R.id.busySpinnerLabel);
        mStatusTextView = (TextView) findViewById(R.id.status_text);
        mBusySpinner.setLayoutParams(new LinearLayout.LayoutParams((int) (100f * mThemePack.mScale), (int) (100f * mThemePack.mScale)));

        // Text
        mBusySpinnerLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
        if (mThemePack.mTypeFace != null)
        {
            mBusySpinnerLabel.setTypeface(mThemePack.mTypeFace);
        }

        // Multi-line, so messages containing a newline, such as the wait text and the call failure
        // text, show on two lines.
        mBusySpinnerLabel.setSingleLine(false);

        // ok confirmation button container.
        mBusyFrameConfirmation = (FrameLayout) findViewById(R.id.busyFrameConfirmation);

        // Close button of the failure overlay. Its click reports STATE_CONFIRM, which
        // processNewState turns into changeMode while a call is active, returning the screen to
        // preview. In preview mode processNewState ignores it.
        SVGButton busyConfirmation = new SVGButton(mContext, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_YOURCLAIM, (int) (220f * mThemePack.mScale), mThemePack.mSVGButtonBack, 0);
        busyConfirmation.addLabel("Close", mThemePack, 1.2f);
        busyConfirmation.setGravity(Gravity.CENTER);
        mBusyFrameConfirmation.addView(busyConfirmation);
        busyConfirmation.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                processNewState(WEBRTC_STATE.STATE_CONFIRM);
            }
        });

        // Animations
        // When Active, use this.
        mFlashingAnimation = AnimationUtils.loadAnimation(mContext, R.anim.flashy_button);
        mFlashingLiveCircleAnimation = AnimationUtils.loadAnimation(mContext, R.anim.quick_flash);

        // Video Layout
        vVidLayout = (FrameLayout) findViewById(R.id.videoLayout);

        // Full-screen size in pixels, taken once here. Its x value is the width handed to every
        // new CameraPreview.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        mVideoPointFullScreen = new Point(metrics.widthPixels, metrics.heightPixels);

        // Volley Queue
        mVolleyQueue = Volley.newRequestQueue(mContext);

        // LOCATION TRACKING
        mLocationTracker = new LocationTracker(this, new LocationTracker.LocationManagerListener()
        {
            @Override
            public void onGooglePlayServicesError(int errorcode)
            {

            }

            @Override
            public void onConnected()
            {
                mLocationTracker.startRecordingLocations(new LocationTracker.LocationChangedListener()
                {
                    @Override
                    public void onLocationChanged(Location loc)
                    {
                        mInitialLocation = loc;
                        mLocationTextView.setText("GPS: \u00B1 " + loc.getAccuracy() + " metres");
                        sendLocation(loc);
                    }
                });
            }
        }, 30, 5);

        // Both the first preview and the first call use the camera selected by false. During
        // preview, the flip button updates this from switchCameras, so the choice carries into the
        // next preview and the next call.
        mCamForwards = false;

        /***********************************
         * SVG Buttons
         *
         * Set up the SVG Button outer assets.
         ***********************************/

        // Both buttons share the same maximum size so they look alike.
        int svgButtonMaxSize = (int) (160F * mThemePack.mScale);

        // Start WebRTCButton
        mSVGStartWebRTC = new SVGButton(mContext, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_FLASH, svgButtonMaxSize, "svg_inner_liveclipper.svg", mThemePack.mElementMargin << 1);
        mSVGStartWebRTC.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // mBusy blocks repeated presses while a call is being secured. It is cleared when
                // recording starts or when changeMode returns to preview, so after a failure only
                // the Close button can end the call.
                if (!mBusy)
                {
                    // Animate
                    v.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
                    v.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
                    v.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom);
                    v.animate().scaleX(mThemePack.mAnim_Buttons.mScaleTo).scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount).scaleY(mThemePack.mAnim_Buttons.mScaleTo).scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount).alpha(mThemePack.mAnim_Buttons.mAlphaTo).alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount).setDuration(mThemePack.mAnim_Buttons.mDuration).setStartDelay(mThemePack.mAnim_Buttons.mStartOffset).setInterpolator(mThemePack.mAnim_Buttons.mInterpolator).start();

                    changeMode();
                }
            }
        });

        // Flip camera button, same size as the start button.
        mSVGFlipCamera = new SVGButton(mContext, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_CAPTURE, svgButtonMaxSize, "svg_inner_reversecam.svg", mThemePack.mElementMargin << 1);
        mSVGFlipCamera.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // In preview, the CameraPreview switches camera itself and reports the new facing
                // into mCamForwards. During a call, switchWebRTCLocalCam handles the switch and
                // mCamForwards is left as it was.
                switch (mCurrentMode)
                {
                    case MODE_CAMERA_PREVIEW:
                    {
                        v.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
                        v.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
                        v.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom);
                        v.animate().scaleX(mThemePack.mAnim_Buttons.mScaleTo).scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount).scaleY(mThemePack.mAnim_Buttons.mScaleTo).scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount).alpha(mThemePack.mAnim_Buttons.mAlphaTo).alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount).setDuration(mThemePack.mAnim_Buttons.mDuration).setStartDelay(mThemePack.mAnim_Buttons.mStartOffset).setInterpolator(mThemePack.mAnim_Buttons.mInterpolator).start();

                        if (mCamPreview != null)
                        {
                            mCamForwards = mCamPreview.switchCameras();
                        }
                    }
                    break;

                    case MODE_WEBRTC:
                    {
                        switchWebRTCLocalCam();
                    }
                    break;
                }
            }
        });

        // The buttons go into a separate vertical linear layout inside the button frame,
        // aligned to the right hand side and centred vertically.
        mButtonLayout = new LinearLayout(mContext);
        mButtonLayout.setGravity(Gravity.CENTER);
        mButtonLayout.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout.LayoutParams buttonparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Placed on the right-hand side at full parent height. The gravity set above centres the
        // two buttons vertically within that strip.
        buttonparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);   // right side of parent
        mButtonLayout.setLayoutParams(buttonparams);

        // buttons go into the button sublayout
        mButtonLayout.addView(mSVGStartWebRTC);
        mButtonLayout.addView(mSVGFlipCamera);

        FrameLayout frame = (FrameLayout) findViewById(R.id.connectButtonLayout);
        frame.addView(mButtonLayout);

        // recording feedback layout.
        FrameLayout recbuttonlayout = (FrameLayout) findViewById(R.id.recording_circle_frame);
        mRecordingCircle = new ImageView(mContext);
        // Stays invisible until showLiveFlashingRedDot(true) runs when recording starts.
        mRecordingCircle.setVisibility(View.INVISIBLE);
        mRecordingCircle.setImageResource(R.drawable.recording_circle);

        // Show the current mode and status as a label on the View
        // also show the text on the top apply themes etc.
        mStatusTextView = (TextView) findViewById(R.id.status_text);
        mStatusTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
        if (mThemePack.mTypeFace != null)
        {
            mStatusTextView.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
        }
        mStatusTextView.setTextColor(mThemePack.mTextColourLight);
        mStatusTextView.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);

        // Add the recording circle to its frame.
        mRecordingCircle.setLayoutParams(new RelativeLayout.LayoutParams((int) (24f * mThemePack.mScale), (int) (24f * mThemePack.mScale)));
        recbuttonlayout.addView(mRecordingCircle);

        // Also show the current claim number as a label on the view.
        mTopLabelTextView = (TextView) findViewById(R.id.top_label);
        mChronometer = (Chronometer) findViewById(R.id.time_chronometer);

        // Apply text label stuff.
        mChronometer.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
        if (mThemePack.mTypeFace != null)
        {
            mChronometer.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
        }
        mChronometer.setTextColor(mThemePack.mTextColourLight);
        mChronometer.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);

        mTopLabelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
        if (mThemePack.mTypeFace != null)
        {
            mTopLabelTextView.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
        }
        mTopLabelTextView.setTextColor(mThemePack.mTextColourLight);
        mTopLabelTextView.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);
        // Shows the claim reference read at launch, prefixed with Case:. It is also the case
        // number stamped on every bookmark photo.
        mTopLabelTextView.setText("Case: " + mClaimRef);


        // ok now also set up the bookmark button on the layout. We dont actually show it until
        // we see that the recorder is recording.
        mBookmarkButton = (ImageView) findViewById(R.id.bookmarkButton);

        // Position bottom left.
        RelativeLayout.LayoutParams bookmarkButtonParams = new RelativeLayout.LayoutParams((int) (120f * mThemePack.mScale), (int) (120f * mThemePack.mScale));

        bookmarkButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        bookmarkButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        mBookmarkButton.setLayoutParams(bookmarkButtonParams);

        mBookmarkButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The timestamp is built from the chronometer text, so a display of 02:15 becomes
                // 00:02:15.000. This manual bookmark passes empty strings where the long-press
                // path passes the photo GUID and touch coordinates.
                String timeStr = "00:" + mChronometer.getText().toString() + ".000";
                sendBookmark(mLocationTracker.getLocation(), timeStr, "", "", "");
            }
        });
        mBookmarkButton.setVisibility(View.GONE);


        // Transparent overlay over the video. It receives touches for the gesture detector and
        // draws bookmark circles. startCameraPreview clears the layout, which removes the overlay,
        // and addWebRTCStreamViews adds it back. As a result, long presses reach the detector only
        // during a call.
        mCustomView = new CustomView(this);
        mCustomView.setBackgroundColor(0x00FF0000);
        vVidLayout.addView(mCustomView);
        gestureDetector = new GestureDetector(this, new GestureListener());

        mCurrentMode = CURRENT_MODE.MODE_CAMERA_PREVIEW;
        // Leaves the screen in preview mode. onResume then runs after onCreate and builds a new
        // preview in place of this one.
        startCameraPreview();
    }

    private void changeMode()
    {
        switch (mCurrentMode)
        {
            case MODE_CAMERA_PREVIEW:
            {
                // make this go into WEBRTC mode.
                mCurrentMode = CURRENT_MODE.MODE_WEBRTC;

                // Show our busy graphic
                mBusy = true;
                mBusySpinnerLabel.setTextColor(mThemePack.mTextColourLight);
                mBusySpinnerLabel.setText("Please Wait\nSecuring Call");

                // Show/HIDE The Various elements we need to manage
                mBusySpinner.setVisibility(View.VISIBLE);
                mBusyFrameConfirmation.setVisibility(View.GONE);

                // Pause the camera preview.
                if (mCamPreview != null)
                {
                    mCamPreview.pause();
                }

                // Start Location Tracking
                if (mLocationTracker != null)
                {
                    mLocationTracker.start();
                }

                showGeneralPopup(true);

                // set up start time.
                mMetaData.setStartTime(new Date());
                mMetaData.generateNewGUID();
                mMetaData.save();

                // Resets the tile position and peer list so the new call's first peer lands at the
                // left edge again.
                mMarginLeft = 30;
                mSVRList = new ArrayList<>();

                // Only bookmarks made during this call lead to uploadBookmarks when it ends.
                hasBookmarks = false;

                startWebRTC();

            }
            break;

            // The teardown order matters. The UI and location tracking stop first. The mode flips
            // back to preview before cleanUpWebRTC, so processNewState ignores anything reported
            // after this point. Only then is a new preview built.
            case MODE_WEBRTC:
            {
                // back out to camera preview mode
                showLiveFlashingRedDot(false);

                // Reset and stop the chronometer
                mChronometer.setBase(SystemClock.elapsedRealtime());
                mChronometer.stop();

                // Hide all of our spinners, and components
                mStatusTextView.setVisibility(View.INVISIBLE);
                mBusySpinner.setVisibility(View.GONE);
                mBusyFrameConfirmation.setVisibility(View.GONE);

                // Stop Location Tracking
                if (mLocationTracker != null)
                {
                    mLocationTracker.stop();
                }

                // go back into preview mode.
                mCurrentMode = CURRENT_MODE.MODE_CAMERA_PREVIEW;
                mBusy = false;

                showGeneralPopup(false);

                cleanUpWebRTC();
                startCameraPreview();

                if (hasBookmarks)
                {
                    uploadBookmarks();
                }
            }
            break;

        }
    }

    /**
     * Set by either bookmark path during a call, cleared when a call starts, and read when the
     * call ends.
     */
    private boolean hasBookmarks;

    private void uploadBookmarks()
    {

    }

    /**
     * Fades the busy overlay in over 500 ms after a 500 ms delay, or fades it out over 750 ms and
     * then sets it GONE. The work is posted to the UI thread so callers on call-layer threads can
     * use it.
     */
    private void showGeneralPopup(final boolean show)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(show)
                {
                    mBusyLayout.setAlpha(0);
                    mBusyLayout.setVisibility(View.VISIBLE);
                    mBusyLayout.animate().setStartDelay(500).setDuration(500).alpha(1).alphaBy(1).setInterpolator(new DecelerateInterpolator()).start();
                }
                else
                {
                    mBusyLayout.setAlpha(1);
                    // The view becomes GONE only in onAnimationEnd, so the overlay keeps its space
                    // and stays on screen until the fade finishes.
                    mBusyLayout.animate().setDuration(750).alpha(0).alphaBy(-1).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart(Animator animator)
                        {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator)
                        {
                            mBusyLayout.setVisibility(View.GONE);
                            mBusyLayout.clearAnimation();
                        }

                        @Override
                        public void onAnimationCancel(Animator animator)
                        {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator)
                        {
                        }

                    }).start();
                }
            }
        });
    }

    @Override
    public void addRemotePeer(final MediaStream remoteStream, final String id)
    {
        // stuff that has to be done on the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {

                SurfaceViewRenderer remote = createNewRemoteSFR();
                remote.init(mRootEglBase.getEglBaseContext(), null);
                // Draws the tile on top, above the full-screen local renderer, which is only a
                // media overlay.
                remote.setZOrderOnTop(true);

                remoteStream.videoTracks.get(0).addRenderer(new VideoRenderer(remote));
                // Converts 100 dp to pixels. At a density of 3 that is 300 pixels, so the 330
                // pixel step leaves a 30 pixel gap between tiles.
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
                int width  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);

                lp.setMargins(mMarginLeft, 100, 0, 0);
                mMarginLeft = mMarginLeft + 330;


                Pair<String, SurfaceViewRenderer> item =
                        new Pair<>(id, remote);

                mSVRList.add(item);

                vVidLayout.addView(remote, lp);

                // Makes sure the local renderer is visible once at least one peer has joined.
                localSFR.setVisibility(View.VISIBLE);
                remoteSFR.setVisibility(View.VISIBLE);
            }
        });

    }

    // mode selections and choices.****************************************************************
    private SurfaceViewRenderer createNewRemoteSFR()
    {
        return new SurfaceViewRenderer(this);

    }


    // events
    @Override
    public void changeTap(double x, double y)
    {

        if (mCurrentMode == CURRENT_MODE.MODE_WEBRTC)
        {
            Log.i("LONG PRESS", "LONG PRESS");

            hasBookmarks = true;

            // Created before the photo is taken, one per bookmark, and filled in inside the
            // picture callback.
            final MetaData bookmarkMetaData = new MetaData(mContext);

            mWebRTC_Client.takePhoto(new Camera.PictureCallback()
            {
                @Override
                public void onPictureTaken(byte[] data, Camera camera)
                {
                    // JPEG encoded file data is sent back and we can then write this byte data to the required file.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // The camera JPEG is decoded into a full-colour bitmap so it can be re-encoded
                    // at quality 90 below.
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

                    CaptureProfile captureProfile_camera = CaptureProfile.getCaptureProfile(Capture.CaptureQuality.MEDIUM, Capture.CaptureMode.MOVIE_FILE);

                    // The first save gives the metadata its photo filename. Both the database row
                    // and the file write below need that name, so this save must come first.
                    bookmarkMetaData.generateNewGUID();
                    bookmarkMetaData.setCaseNumber(mClaimRef);
                    bookmarkMetaData.setLocationItem(new LocationItem(mLocationTracker.getLocation()));
                    bookmarkMetaData.setCaptureProfile(mContext, captureProfile_camera);
                    bookmarkMetaData.setStartTime(new Date());
                    bookmarkMetaData.setExportMedia("false");
                    bookmarkMetaData.setIsBookmarkImage(true);
                    bookmarkMetaData.setParentGUID(mStreamID);
                    bookmarkMetaData.save(); // this will populate the filename.

                    final String filename = bookmarkMetaData.getPhotoFilename();
                    ContentValues contentValues;
                    Db_Connector  db;
                    // Insert this into the database if the mParentID is greater than -1
                    if (mParentID >= 0)
                    {
                        // Media item not based on a questionnaire question ID
                        db = new Db_Connector(mContext);
                        contentValues = new ContentValues();
                        contentValues.put("quest_id", -1);
                        contentValues.put("media_description", bookmarkMetaData.getStartTimeDisplayAsString());
                        contentValues.put("media_title", "Photo");
                        contentValues.put("claim_ref", mClaimRef);
                        contentValues.put("media_type", 0);
                        contentValues.put("media_upload_id", bookmarkMetaData.getGUID());
                        contentValues.put("media_parent_id", mParentID);
                        contentValues.put("media_filename", bookmarkMetaData.getPhotoFilename());
                        contentValues.put("upload_selected", 1);
                        contentValues.put("media_parent_type", mParentType);


                        // mark our selection as a bookmark snap file in the database, tied to the live recording GUID.
                        contentValues.put("is_media_bookmark", 1);
                        contentValues.put("bookmark_parent_guid", mMetaData.getGUID());   // the guid representing this upload.

                        db.open();
                        db.insertNewMedia(contentValues);
                        db.close();
                    }

                    try
                    {
                        // The checksum is taken from the file after it is closed, so it covers the
                        // re-encoded bytes actually on disk.
                        FileOutputStream out = new FileOutputStream(filename);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        out.close();

                        // now create the Checksum for this filename. That way we can work out if its the right file later on.
                        String md5Hash = fileToMD5.fileToMD5(filename);
                        // The file digest from fileToMD5 is lower-cased, given a fixed suffix and
                        // passed through Encryption.sha1Hash. The result is stored as the
                        // checksum, and the metadata is saved a second time to include it.
                        String passToUse = md5Hash.toLowerCase() + "<checksum-salt>";
                        String encryptedText = Encryption.sha1Hash(passToUse);

                        bookmarkMetaData.setCheckSum(encryptedText);
                        bookmarkMetaData.save(); // re save in case of instant upload.

                        // create the validation keys for this file.
                        EvidentialValidation evidentialValidation = new EvidentialValidation(mContext);
                        evidentialValidation.createValidationKeysAndStoreInKeychainForMetaDetails(bookmarkMetaData);

                        // The bookmark is sent and the circle drawn only when a location fix is
                        // available. Otherwise the photo, metadata and any database row remain,
                        // but the user is only told that location is off.
                        if (mLocationTracker != null && mLocationTracker.locationAvailable())
                        {
                            String timeStr = "00:" + mChronometer.getText().toString() + ".000";
                            sendBookmark(mLocationTracker.getLocation(), timeStr, bookmarkMetaData.getGUID(), "" + (float) x, "" + (float) y);

                            mActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    StaticPopups.showToastMessage("Bookmark saved.", mContext, mThemePack, Toast.LENGTH_SHORT);
                                    mCustomView.drawCircle((float) x, (float) y);
                                }
                            });
                        }
                        else
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {

                                    StaticPopups.showToastMessage("Location disabled. Please check device settings..", mContext, mThemePack, Toast.LENGTH_LONG);
                                }
                            });
                        }

                        // After every tapped bookmark, the client camera is restarted as the back
                        // camera at 1280x720 with zoom reset, whichever camera was in use before.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mWebRTC_Client.switchCamera("back", CAMERA_REQUEST_WIDTH, CAMERA_REQUEST_HEIGHT);
                                mWebRTC_Client.zoomReset();
                            }
                        });
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            });
        }

    }

    /**
     * Last flash state read back from the call client. startCameraPreview applies it to each new
     * preview.
     */
    private boolean mFlashActive;

    @Override
    public void changeFlash(boolean flash)
    {
        if(mWebRTC_Client != null)
        {
            mWebRTC_Client.toggleFlash();

            if (mWebRTC_Client.isFlashActive())
            {
                // flash has been turned on
                mFlashActive = true;
            }
            else
            {
                mFlashActive = false;
            }
        }

    }

    @Override
    public void removeRemotePeer(final MediaStream remoteStream, final String id)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                for(Pair<String, SurfaceViewRenderer> item : mSVRList)
                {
                    if(item.first.equals(id))
                    {
                        remoteStream.videoTracks.get(0).removeRenderer(new VideoRenderer(item.second));
                        item.second.release();
                        vVidLayout.removeView(item.second);
                        mSVRList.remove(item);
                        mMarginLeft = mMarginLeft-330;
                        break;
                    }
                }
            }
        });

    }

    @Override
    public void processNewState(final WEBRTC_STATE state)
    {
        if (mCurrentMode == CURRENT_MODE.MODE_WEBRTC)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {

                    switch (state)
                    {
                        case STATE_SOCKET_FAILED:
                        {
                            showErrorPopup(0xFFFFE100, "Call Failed\nPlease try again.");
                        }
                        break;

                        case STATE_START_FAIL:
                        {
                            showErrorPopup(0xFFFFE100, "Call Failed\nPlease try again.");
                        }
                        break;

                        case STATE_RECORDING_FAILED:
                        {
                            showErrorPopup(0xFFFFE100, "Recording Failed.");
                        }
                        break;

                        case STATE_RECORDING_STOPPED:
                        {
                            showErrorPopup(0xFFFFE100, "Recording Stopped.");
                        }
                        break;

                        case STATE_RECORDING_STARTED:
                        {
                            // Recording has started, so the dot blinks, the status turns red and
                            // the chronometer counts from zero.
                            showLiveFlashingRedDot(true);

                            mStatusTextView.setTextColor(Color.RED);
                            mStatusTextView.setText("Recording");

                            // Chronometer - Lets show how long the call has been in operation for
                            mChronometer.setBase(SystemClock.elapsedRealtime());
                            mChronometer.start();

                            mStatusTextView.setVisibility(View.VISIBLE);

                            // While we are recording we can utilise the bookmarks button.
                            mBookmarkButton.setAlpha(0f);
                            mBookmarkButton.setVisibility(View.VISIBLE);
                            mBookmarkButton.animate().setStartDelay(500).setDuration(500).alpha(1).alphaBy(1).setInterpolator(new DecelerateInterpolator()).start();

                            // set not busy
                            mBusy = false;

                            showGeneralPopup(false);

                        }
                        break;

                        case STATE_USER_STOPPED:
                        {
                            changeMode();
                        }
                        break;

                        case STATE_CONFIRM:
                        {
                            changeMode();
                        }
                        break;

                        case STATE_RECORDING_TIMEOUT_FORCE_DISCONNECT:
                        {
                            showErrorPopup(0xFFFFE100, "Recording Start Timeout.");
                        }
                        break;

                        case STATE_SOCKET_CLOSED:
                        {
                            showErrorPopup(0xFFFFE100, "Socket Closed.");
                        }
                        break;
                    }
                }
            });
        }

    }

    /**
     * Called only from processNewState's UI-thread runnable. It puts the message in the overlay
     * label, hides the spinner and status, shows the Close button, stops location tracking and
     * stops the start button pulsing. It leaves mBusy and the mode as they are.
     */
    private void showErrorPopup(int textColour, String message) {
            showLiveFlashingRedDot(false);

            mBusySpinnerLabel.setTextColor(textColour);
            mBusySpinnerLabel.setText(message);

            // Reset the chronometer
            mChronometer.setBase(SystemClock.elapsedRealtime());

            mStatusTextView.setVisibility(View.INVISIBLE);
            mBusySpinner.setVisibility(View.GONE);
            mBusyFrameConfirmation.setVisibility(View.VISIBLE);

            // Stop Location Tracking
            if (mLocationTracker != null) {
                mLocationTracker.stop();
            }

            // stop the flashing start button animation
            mSVGStartWebRTC.clearAnimation();
            mFlashingAnimation.reset();
            mSVGStartWebRTC.stopAnimation();

    }



    @Override
    public void processNewServerStatus(final int statusCode, final String statusDetail)
    {
        switch (statusCode)
        {
            case WebRTC_Client.STATUS_RECORDING_STARTED:
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        StaticPopups.showToastMessage("Recorder Started..", mContext, mThemePack, Toast.LENGTH_LONG);
                    }
                });

                processNewState(WEBRTC_STATE.STATE_RECORDING_STARTED);

            }
            break;

            case 30:
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        StaticPopups.showToastMessage("Recorder status : " + statusDetail, mContext, mThemePack, Toast.LENGTH_LONG);
                    }
                });

                if (!mWebRTC_Client.recordingStarted())
                {
                    processNewState(WEBRTC_STATE.STATE_RECORDING_FAILED);
                }
                else
                {
                    processNewState(WEBRTC_STATE.STATE_RECORDING_STOPPED);
                }
            }
            break;

        }
    }

    @Override
    public void liveRecordingComplete(String url)
    {

    }

    // start camera preview;
    private void startCameraPreview()
    {
        // create the preview surface object.
        vVidLayout.removeAllViews();
        mCamPreview = new CameraPreview(this, mCamForwards, mVideoPointFullScreen.x);
        vVidLayout.addView(mCamPreview);

        // reset the button and stop it from animating.
        mFlashingAnimation.reset();
        mSVGStartWebRTC.stopAnimation();
        mSVGStartWebRTC.setAlpha(1);
        mSVGStartWebRTC.changeOuterAsset("svg_inner_liveclipper.svg");

        mCamPreview.resume();
        mCamPreview.setFlashActive(mFlashActive);

    }

    /**
     * The current preview. Each startCameraPreview replaces it, and it is only paused elsewhere.
     */
    private CameraPreview mCamPreview;

    /**
     * Clears the preview and adds the call renderers before connecting, so the local video has a
     * surface when the call starts. connectToRoom receives MAX_PEERS and the current camera
     * facing. The button then shows the stop image and pulses.
     */
    private void startWebRTC()
    {
        vVidLayout.removeAllViews();
        addWebRTCStreamViews();
        connectToRoom(MAX_PEERS, mCamForwards, false, false);

        // start the button animating and change outer asset to stop.
        mFlashingAnimation.reset();
        mSVGStartWebRTC.changeOuterAsset("svg_inner_stop.svg");
        mSVGStartWebRTC.startOuterAnimation(mFlashingAnimation);
    }

    /**
     * Each call gets a new EGL base and local renderer. The local renderer fills the screen with
     * aspect-fill at index 0, so the overlay and peer tiles added later stack above it.
     */
    private void addWebRTCStreamViews()
    {
        remoteSFR = new SurfaceViewRenderer(this);
        localSFR  = new SurfaceViewRenderer(this);

        // Get an EGL Object :  this is just an interface, as the library will contain the implementation.
        mRootEglBase = EglBase.create();
        localSFR.init(mRootEglBase.getEglBaseContext(), null);

        // A media overlay sits below surfaces that are set on top. This keeps the local video
        // under the peer tiles and the bookmark overlay, both of which use setZOrderOnTop.
        localSFR.setZOrderMediaOverlay(true);
        localSFR.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);

        vVidLayout.addView(localSFR, 0);
        vVidLayout.addView(mCustomView);
    }

    // helper functions.
    @Override
    public void sendLogToUI(final String message)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mLogger != null)
                {
                    mLogger.log(message);
                }
            }
        });
    }

    // LIFECYCLE
    @Override
    public void onResume()
    {
        super.onResume();
        // Go back into camera view mode with a fresh instance of the camera preview.
        if (mCurrentMode == CURRENT_MODE.MODE_CAMERA_PREVIEW)
        {
            startCameraPreview();
        }
    }

    @Override
    public void onPause()
    {
        switch (mCurrentMode)
        {
            case MODE_CAMERA_PREVIEW:
            {
                if (mCamPreview != null)
                {
                    mCamPreview.pause();
                }
            }
            break;

            case MODE_WEBRTC:
            {
                // back out to camera preview mode
                showLiveFlashingRedDot(false);

                // Reset and stop the chronometer
                mChronometer.setBase(SystemClock.elapsedRealtime());
                mChronometer.stop();

                // Hide all of our spinners, and components
                mStatusTextView.setVisibility(View.INVISIBLE);
                mBusySpinner.setVisibility(View.GONE);
                mBusyFrameConfirmation.setVisibility(View.GONE);

                // Stop Location Tracking
                if (mLocationTracker != null)
                {
                    mLocationTracker.stop();
                }

                // go back into preview mode.
                mCurrentMode = CURRENT_MODE.MODE_CAMERA_PREVIEW;
                mBusy = false;

                showGeneralPopup(false);

                cleanUpWebRTC();

            }
            break;
        }

        super.onPause();
    }


    @Override
    public void onBackPressed()
    {
        if (!mBusy)
        {
            switch (mCurrentMode)
            {
                case MODE_CAMERA_PREVIEW:
                {
                    if (mCamPreview != null)
                    {
                        mCamPreview.pause();
                    }
                    super.onBackPressed();
                    finish();
                }
                break;

                case MODE_WEBRTC:
                {
                    // put this call back into preview mode.
                    processNewState(WEBRTC_STATE.STATE_USER_STOPPED);
                }
                break;

            }
        }
    }

    /**
     * Hides the bookmark button and, when a client exists, stops server recording and cleans up
     * the client. It then releases the local and peer renderers and the EGL base. Renderer release
     * is skipped once mRootEglBase is null, so calling this twice in a row does no further work.
     */
    private void cleanUpWebRTC()
    {
        // switch off the bookmark button
        mBookmarkButton.setVisibility(View.GONE);

        if (mWebRTC_Client != null)
        {
            // stop and disconnect
            stop();
            mWebRTC_Client.cleanUp();
        }

        // The renderers and their EGL base go with the call; the client's cleanUp has already
        // released the local renderer when it had one.
        if (mRootEglBase != null)
        {
            if (localSFR != null)
            {
                localSFR.release();
                localSFR = null;
            }
            for (Pair<String, SurfaceViewRenderer> item : mSVRList)
            {
                item.second.release();
            }
            mRootEglBase.release();
            mRootEglBase = null;
        }
    }

    // force stop recording on the server.
    public void stop()
    {
        // The inherited formatter is set to UTC on every call, so the time string matches UTC
        // whatever the device zone is.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date nowDate = new Date(System.currentTimeMillis());    // this date obj will be used for the hash


        String nowString = sdf.format(nowDate);

        String fullHash = Sha1Hash.sha1Hash(nowString + mPassword +"<service-salt>");

        String url = mHost + "/LiveViewService.svc/?";
        // Only the user name is URL-encoded. The room id, time string and hash are added as they
        // are.
        url += "r=" + "stopjanus&p1="+mRoomID+"&d=" + nowString + "&u=" + Uri.encode(mUserName) +"&h=" + fullHash + "&j=true";

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url,
                new Response.Listener<JSONObject>()
                {

                    @Override
                    public void onResponse(JSONObject response)
                    {
                        response.optString("message");
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {

            }

        }
        );
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                2500,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mVolleyQueue.add(jsObjRequest);

        mStreamID = null;

    }

    @Override
    protected void onStop()
    {
        // stop location tracking
        if (mLocationTracker != null)
        {
            mLocationTracker.stop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.setMode(mSavedAudioMode);
        am.setSpeakerphoneOn(mSavedSpeakerphoneOn);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
        }
    }


    private ImageView mBookmarkButton;

    private ImageView mRecordingCircle;

    private LinearLayout        mButtonLayout;

    private SVGButton           mSVGStartWebRTC;
    private SVGButton           mSVGFlipCamera;


    private TextView            mStatusTextView;
    private Chronometer         mChronometer;
    private TextView            mTopLabelTextView;

   private Animation mFlashingAnimation;
   private Animation mFlashingLiveCircleAnimation;

   private FrameLayout vVidLayout;

    /**
     * Shows and blinks, or hides, the recording dot on the UI thread. Resetting and clearing first
     * makes each start begin the blink from its first frame rather than stacking animations.
     */
    private void showLiveFlashingRedDot(final boolean isOn)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mRecordingCircle.setVisibility(isOn ? View.VISIBLE : View.INVISIBLE);

                if (isOn)
                {
                    mFlashingLiveCircleAnimation.reset();
                    mRecordingCircle.clearAnimation();
                    mRecordingCircle.startAnimation(mFlashingLiveCircleAnimation);
                }
                else
                {
                    mFlashingLiveCircleAnimation.reset();
                    mRecordingCircle.clearAnimation();
                }
            }
        });
    }

    private CustomView mCustomView;

    /**
     * Transparent SurfaceView kept above the video. It passes every touch to the gesture detector
     * and draws a green ring 20 pixels wide to mark a bookmark, clearing it again a second later.
     */
    private class CustomView extends SurfaceView
    {
        private final Paint paint;
        private final SurfaceHolder mHolder;

        public CustomView(Activity_WebRTC activity)
        {
            super(activity.mContext);
            // On-top ordering plus a transparent surface format lets the video underneath show
            // through everywhere except the drawn ring.
            setZOrderOnTop(true);
            mHolder = getHolder(); // Initialise the Surface holder.

            mHolder.setFormat(PixelFormat.TRANSPARENT); // Mark Transparent.
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Define general paint properties.
            paint.setColor(Color.GREEN);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(20f);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            return gestureDetector.onTouchEvent(event);
        }


        // x and y are given in 1280x720 coordinates and scaled to the canvas.
        public void drawCircle(float x, float y)
        {
            invalidate();
            // Nothing is drawn if the surface has not been created yet or has already gone.
            if (mHolder.getSurface().isValid())
            {
                Canvas canvas = mHolder.lockCanvas();
                if (canvas != null)
                {
                    float scaledY = ((y / 720f) * canvas.getHeight());
                    float scaledX = ((x / 1280f) * canvas.getWidth());

                    // Clearing first means only the newest circle shows, even if two bookmarks
                    // land within a second of each other.
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    canvas.drawColor(Color.TRANSPARENT);
                    canvas.drawCircle(scaledX, scaledY, 150 * mThemePack.mScale, paint);
                    mHolder.unlockCanvasAndPost(canvas);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The second lock may fail if the surface has gone, in which case the
                            // clear is skipped.
                            Canvas canvas = mHolder.lockCanvas();
                            if (canvas != null)
                            {
                                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                                mHolder.unlockCanvasAndPost(canvas);

                            }
                        }
                    }, 1000);
                }
            }
        }

        /**
         * Same as the coordinate form, but uses the event's own x and y. Those are relative to
         * this view, because the event reached the detector through this view's onTouchEvent, so
         * they need no scaling.
         */
        public void drawCircle(MotionEvent event)
        {
            invalidate();
            if (mHolder.getSurface().isValid())
            {
                Canvas canvas = mHolder.lockCanvas();
                if (canvas != null)
                {
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    canvas.drawColor(Color.TRANSPARENT);
                    canvas.drawCircle(event.getX(), event.getY(), 150 * mThemePack.mScale, paint);
                    mHolder.unlockCanvasAndPost(canvas);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Canvas canvas = mHolder.lockCanvas();
                            if (canvas != null)
                            {
                                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                                mHolder.unlockCanvasAndPost(canvas);

                            }
                        }
                    }, 1000);
                }
            }
        }


        public void focus(MotionEvent event)
        {
        }
    }

    /**
     * Consumes down, double-tap and single-tap-up gestures without acting on them. Only
     * onLongPress does any work.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            return true;
        }

        /**
         * Single-finger long press during a call makes a photo bookmark like changeTap, with two
         * differences. The coordinates sent are the raw screen position scaled into 1280x720, and
         * the circle is drawn at the event's own position. For example, a press at 960, 540 on a
         * 1920x1080 display sends 640.0 and 360.0.
         */
        @Override
        public void onLongPress(MotionEvent e)
        {
            if (e.getPointerCount() <= 1 && mCurrentMode == CURRENT_MODE.MODE_WEBRTC)
            {
                final float x = e.getRawX();
                final float y = e.getRawY();

                hasBookmarks = true;

                // The display size is the divisor for the scaling below, so the sent coordinates
                // are fractions of the display mapped onto 1280x720.
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;

                // touch position scaled to 1280x720
                final float relative_Y_touch = (y / height) * 720f;
                final float relative_X_touch = (x / width) * 1280f;

                // Kept for the picture callback, which later draws the circle at this event's
                // position.
                final MotionEvent event = e;

                final MetaData bookmarkMetaData = new MetaData(mContext);

                mWebRTC_Client.takePhoto(new Camera.PictureCallback()
                {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera)
                    {
                        // JPEG encoded file data is sent back and we can then write this byte data to the required file.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

                        CaptureProfile captureProfile_camera = CaptureProfile.getCaptureProfile(Capture.CaptureQuality.MEDIUM, Capture.CaptureMode.MOVIE_FILE);

                        bookmarkMetaData.generateNewGUID();
                        bookmarkMetaData.setCaseNumber(mClaimRef);
                        bookmarkMetaData.setLocationItem(new LocationItem(mLocationTracker.getLocation()));
                        bookmarkMetaData.setCaptureProfile(mContext, captureProfile_camera);
                        bookmarkMetaData.setStartTime(new Date());
                        bookmarkMetaData.setExportMedia("false");
                        bookmarkMetaData.setIsBookmarkImage(true);
                        bookmarkMetaData.setParentGUID(mStreamID);
                        // The first save gives the metadata its photo filename, which the database
                        // row and the file write below both use.
                        bookmarkMetaData.save(); // this will populate the filename.

                        final String filename = bookmarkMetaData.getPhotoFilename();
                        ContentValues contentValues;
                        Db_Connector  db;
                        // Insert this into the database if the mParentID is greater than -1
                        if (mParentID >= 0)
                        {
                            // Media item not based on a questionnaire question ID
                            db = new Db_Connector(mActivity);
                            contentValues = new ContentValues();
                            contentValues.put("quest_id", -1);
                            contentValues.put("media_description", bookmarkMetaData.getStartTimeDisplayAsString());
                            contentValues.put("media_title", "Photo");
                            contentValues.put("claim_ref", mClaimRef);
                            contentValues.put("media_type", 0);
                            contentValues.put("media_upload_id", bookmarkMetaData.getGUID());
                            contentValues.put("media_parent_id", mParentID);
                            contentValues.put("media_filename", bookmarkMetaData.getPhotoFilename());
                            contentValues.put("upload_selected", 1);
                            contentValues.put("media_parent_type", mParentType);


                            // mark our selection as a bookmark snap file in the database, tied to the live recording GUID.
                            contentValues.put("is_media_bookmark", 1);
                            contentValues.put("bookmark_parent_guid", mMetaData.getGUID());   // the guid representing this upload.

                            db.open();
                            db.insertNewMedia(contentValues);
                            db.close();
                        }


                        try
                        {
                            // The JPEG is written at quality 90 and closed before hashing, so the
                            // checksum covers the bytes on disk.
                            FileOutputStream out = new FileOutputStream(filename);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.close();

                            // now create the Checksum for this filename. That way we can work out if its the right file later on.
                            String md5Hash = fileToMD5.fileToMD5(filename);
                            String passToUse = md5Hash.toLowerCase() + "<checksum-salt>";
                            String encryptedText = Encryption.sha1Hash(passToUse);

                            bookmarkMetaData.setCheckSum(encryptedText);
                            bookmarkMetaData.save(); // re save in case of instant upload.

                            // create the validation keys for this file.
                            EvidentialValidation evidentialValidation = new EvidentialValidation(mContext);
                            evidentialValidation.createValidationKeysAndStoreInKeychainForMetaDetails(bookmarkMetaData);

                            // As in changeTap, the bookmark is sent and drawn only with a location
                            // fix. Otherwise the user is only told that location is off.
                            if (mLocationTracker != null && mLocationTracker.locationAvailable())
                            {
                                String timeStr = "00:" + mChronometer.getText().toString() + ".000";
                                sendBookmark(mLocationTracker.getLocation(), timeStr, bookmarkMetaData.getGUID(), "" + relative_X_touch, "" + relative_Y_touch);

                                mActivity.runOnUiThread(new Runnable()
                                                        {
                                                            @Override
                                                            public void run()
                                                            {
                                                                StaticPopups.showToastMessage("Bookmark saved.", mContext, mThemePack, Toast.LENGTH_SHORT);
                                                                mCustomView.drawCircle(event);
                                                            }
                                                        }
                                );

                            }
                            else
                            {
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {

                                        StaticPopups.showToastMessage("Location disabled. Please check device settings..", mContext, mThemePack, Toast.LENGTH_LONG);
                                    }
                                });
                            }

                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Unlike changeTap, the camera restarts with the client's
                                    // current facing, so the view stays on the camera the user
                                    // had.
                                    mWebRTC_Client.switchCamera(mWebRTC_Client.getCameraFacing(), CAMERA_REQUEST_WIDTH, CAMERA_REQUEST_HEIGHT);
                                    mWebRTC_Client.zoomReset();
                                }
                            });
                        } catch (Exception ignored)
                        {
                        }
                    }
                });
            }
        }
    }

    /**
     * Created in onCreate. CustomView forwards all its touches here.
     */
    GestureDetector gestureDetector;

    private static final FloatBuffer[] mVertices = new FloatBuffer[]
            {
                    directNativeFloatBuffer(new float[]{-1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f, -1.0f}),
                    directNativeFloatBuffer(new float[]{-0.95f, 0.90f, -0.95f, 0.49f, -0.55f, 0.90f, -0.550f, 0.49f}),
                    directNativeFloatBuffer(new float[]{-0.95f, 0.90f, -0.95f, 0.49f, -0.55f, 0.90f, -0.550f, 0.49f}),
                    directNativeFloatBuffer(new float[]{-0.45f, 0.90f, -0.45f, 0.49f, -0.05f, 0.90f, -0.050f, 0.49f}),
                    directNativeFloatBuffer(new float[]{0.05f, 0.90f, 0.05f, 0.49f, 0.450f, 0.9f, 0.450f, 0.49f})
            };
}
