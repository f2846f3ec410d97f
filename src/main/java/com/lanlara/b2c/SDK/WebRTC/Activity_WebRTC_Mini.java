/*
 * Runs a compact video-call activity whose local preview and remote peer views sit at screen
 * rectangles that the caller passes to launch, which stores them in static fields that onCreate
 * then reads. onCreate builds the local view, a hidden status row and a hidden confirmation panel,
 * then starts the room connection and location tracking. It also sets mBusy, so touch, back,
 * camera flips and Close are ignored until processNewState receives STATE_RECORDING_STARTED.
 * Remote peers arrive through addRemotePeer and leave through removeRemotePeer, each as a renderer
 * tagged with the peer id. Failure states, server status code 30, the Close button, the cancel
 * area, back and onPause all end in cleanUp followed by finish, which tears down the client, the
 * location tracker, the renderers and the shared EGL base.
 */
package com.lanlara.b2c.SDK.WebRTC;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.Volley;
import com.lanlara.b2c.R;
import com.lanlara.b2c.SDK.LocationTracker;
import com.lanlara.b2c.Theme.ThemeManager;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.SVGButton;
import com.lanlara.b2c.Widgets.StaticPopups;

import java.nio.FloatBuffer;

import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

public class Activity_WebRTC_Mini extends Activity_WebRTCBase {
    /**
     * Peer limit handed to connectToRoom in onCreate.
     */
    private static final int MAX_PEERS = 2;
    /**
     * Static so that launch can set it before the activity instance exists; onCreate reads it for
     * the local layout's margins and size and for mVideoPointFullScreen.
     */
    private static Rect mLocalArea;
    /**
     * Set by launch the same way; onCreate uses its left and top as margins and its size for the
     * wrapper that holds every remote peer view.
     */
    private static Rect mRemoteArea;
	/**
	 * Picks fixed landscape or user-portrait orientation in onCreate.
	 */
	private static boolean mLandscape;
	/**
	 * Three quads, each four x,y pairs in normalised device coordinates: the first covers y from 1
	 * down to 0.065, while the second and third both cover -0.065 down to -1, leaving a gap of
	 * 0.13 between them across the full width.
	 */
	private static final FloatBuffer[] mVerticesLandscape = {
			/* Vertices for full screen local (leftside) video view. */
			directNativeFloatBuffer(new float[] { -1.0f, 1.0f, -1.0f, 0.065f,
					1.0f, 1.0f, 1.0f, 0.065f }),

			/* Vertices for left bottom pip overlay video view. */
			directNativeFloatBuffer(new float[] { -1.0f, -0.065f, -1.0f, -1.0f,
					1.0f, -0.065f, 1.0f, -1.0f }),

			/* Vertices for right bottom pip overlay video view. */
			directNativeFloatBuffer(new float[] { -1.0f, -0.065f, -1.0f, -1.0f,
					1.0f, -0.065f, 1.0f, -1.0f }) };

	/**
	 * Portrait counterpart split along x instead: the first quad spans x from -1 to -0.065 and the
	 * other two both span 0.065 to 1, at full height.
	 */
	private static final FloatBuffer[] mVerticesPortrait = {
			/* Vertices for full screen local (leftside) video view. */
			directNativeFloatBuffer(new float[] { -1.0f, 1.0f, -1.0f, -1.0f,
					-0.065f, 1.0f, -0.065f, -1.0f }),

			/* Vertices for left bottom pip overlay video view. */
			directNativeFloatBuffer(new float[] { 0.065f, 1.0f, 0.065f, -1.0f,
					1.0f, 1.0f, 1.0f, -1.0f }),

			/* Vertices for right bottom pip overlay video view. */
			directNativeFloatBuffer(new float[] { 0.065f, 1.0f, 0.065f, -1.0f,
					1.0f, 1.0f, 1.0f, -1.0f }) };

    private TextView mTextConfirmInfo;
	private LinearLayout mStatusLayout;
	private TextView mStatusText;
	private ImageView mRecordingCircle;
	private Animation mFlashingLiveCircleAnimation;

    /**
     * Area that onTouchEvent treats as a cancel target, compared against touch coordinates; copied
     * from the caller in launch.
     */
    private static Rect mCancelRect;

    /**
     * Display size in pixels, read in onCreate; comparing the two picks which side of the local
     * area sizes the square overlay frames.
     */
    private int mScreenWidth;
	private int mScreenHeight;

    private RelativeLayout vVidLayout;
    private RelativeLayout vLocalVidLayout;
	private FrameLayout vRemoteVidLayout;
    private LinearLayout mFrameConfirmButton;

    private SVGButton mSVGMultiCommandButton;
    /**
     * One EGL base from which both the local renderer and every remote renderer are initialised;
     * cleanUp releases it last.
     */
    private EglBase mRootEglBase;

	/**
	 * Copies each rectangle so that later changes to the caller's objects don't move this screen.
	 * The static fields are set even when pack has fewer than six entries; in that case no
	 * activity starts.
	 */
	public static void launch(Activity origin, ThemePack themepack, String[] pack, Rect localArea, Rect remoteArea, Rect cancelRect, boolean landscape){
		mLocalArea = new Rect(localArea);
		mRemoteArea = new Rect(remoteArea);
		mLandscape = landscape;
		mThemePack = themepack;
        mCancelRect = new Rect (cancelRect);
		if (pack.length >= 6){
			Intent launch = new Intent(origin, Activity_WebRTC_Mini.class);
			putLaunchExtras(launch, pack);
			ActivityCompat.startActivity(origin, launch, null);
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Starts with the forward camera; this value is passed to connectToRoom below.
		mCamForwards = true;

		if (mLandscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
		}
        // The window flag and the no-title feature are set here because Android accepts
        // requestWindowFeature only before setContentView, which runs further down.
        getWindow().addFlags((WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
		/* Hide window title bar so we get full screen      */
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// params is changed in the orientation branch below and written back there with
		// setAttributes.
		WindowManager.LayoutParams params = getWindow().getAttributes();

        mContext = this;

		// When getIntentInfo returns false, the activity finishes without building any views, and
		// vVidLayout stays null.
		if (!getIntentInfo()) {
			finish();
		} else {
	        /* Store screen specific info       */
	        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
	        mScreenWidth = displayMetrics.widthPixels;
	        mScreenHeight = displayMetrics.heightPixels;

			// The fourth argument is false only when the release string is exactly 5.0.2; every
			// other release passes true.
			if (Build.VERSION.RELEASE.equals("5.0.2")){
				PeerConnectionFactory.initializeAndroidGlobals(this, true, true, false);
			} else {
				PeerConnectionFactory.initializeAndroidGlobals(this, true, true, true);
			}

	        setContentView(R.layout.activity_webrtc_mini);

			mFlashingLiveCircleAnimation = AnimationUtils.loadAnimation(mContext, R.anim.quick_flash);

	        /*  Build themepack for rendering */
	        if (mThemePack == null) {
	            // Runs only when no theme pack was supplied; orientation here comes from the
	            // display, not from mLandscape.
	            boolean landscape = false;
	            int maxDim;
	            if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
	                landscape = true;
	                maxDim = displayMetrics.widthPixels;
	            } else {
	                maxDim = displayMetrics.heightPixels;
	            }

	            // Scale is the longer screen side over 1280, so a 1920x1080 display gives
	            // landscape and scale 1.5, and a 720x1280 display gives portrait and 1.0.
	            float scale = maxDim / 1280.0f;

	            ThemeManager themeManager = new ThemeManager(mContext, landscape, scale);
	            mThemePack = themeManager.getCurrentThemePack();
	        }

            vVidLayout = (RelativeLayout) findViewById(R.id.videoLayout);

			// Square frame over the local preview; a tap on it flips the camera, and it also holds
			// the status row.
			FrameLayout frameFlipCamera = new FrameLayout(mContext);

            /*  Construct LinearLayout for holding the confirmation view */
            mFrameConfirmButton = new LinearLayout(mContext);
	        mTextConfirmInfo = new TextView(mContext);
	        mTextConfirmInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeTiny);
	        mTextConfirmInfo.setShadowLayer(1.0f * mThemePack.mScale, 1.0f * mThemePack.mScale, 1.0f * mThemePack.mScale, getResources().getColor(R.color.b2c_colour_dark_alpha));
	        if (mThemePack.mTypeFace != null) {
	            mTextConfirmInfo.setTypeface(mThemePack.mTypeFace);
	        }
	        mTextConfirmInfo.setTextColor(mThemePack.mTextColourLight);
	        mTextConfirmInfo.setGravity(Gravity.CENTER);
	        mTextConfirmInfo.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        mTextConfirmInfo.setSingleLine(false);
	        mTextConfirmInfo.setPadding(0, 0, 0, mThemePack.mElementPadding);

            /* Set full screen dimensions */
            if (mScreenWidth > mScreenHeight) {
	            // Both branches set the same gravity and full-screen point and differ only in the
	            // side used for the square frames: a 400x300 local area gives 400x400 frames in
	            // landscape and 300x300 in portrait.
	            params.gravity = Gravity.TOP | Gravity.LEFT;
	            getWindow().setAttributes(params);
                mVideoPointFullScreen = new Point(mLocalArea.width(), mLocalArea.height());

				frameFlipCamera.setLayoutParams(new RelativeLayout.LayoutParams(mLocalArea.width(), mLocalArea.width()));
                mFrameConfirmButton.setLayoutParams(new RelativeLayout.LayoutParams(mLocalArea.width(), mLocalArea.width()));
            } else {
	            params.gravity = Gravity.TOP | Gravity.LEFT;
	            getWindow().setAttributes(params);
			mVideoPointFullScreen = new Point(mLocalArea.width(), mLocalArea.height());
	            frameFlipCamera.setLayoutParams(new RelativeLayout.LayoutParams(mLocalArea.height(), mLocalArea.height()));
                mFrameConfirmButton.setLayoutParams(new RelativeLayout.LayoutParams(mLocalArea.height(), mLocalArea.height()));
            }

			/* Setup confirmation view */
            mFrameConfirmButton.setGravity(Gravity.CENTER);

			/* Construct recording overlay view layout */
			mRecordingCircle = new ImageView(mContext);
			mRecordingCircle.setImageResource(R.drawable.recording_circle);
			// The dot is 18 units scaled by the theme; at scale 1.5 that is 27 px after
			// truncation.
			mRecordingCircle.setLayoutParams(new RelativeLayout.LayoutParams((int) (18.0f * mThemePack.mScale), (int) (18.0f * mThemePack.mScale)));

			mStatusText = new TextView(mContext);
			mStatusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeTiny);
			mStatusText.setShadowLayer(1.0f * mThemePack.mScale, 1.0f * mThemePack.mScale, 1.0f * mThemePack.mScale, getResources().getColor(R.color.b2c_colour_dark_alpha));
			if (mThemePack.mTypeFace != null) {
				mStatusText.setTypeface(mThemePack.mTypeFace);
			}
			mStatusText.setTextColor(mThemePack.mTextColourLight);

			mStatusLayout = new LinearLayout(mContext);
			mStatusLayout.setOrientation(LinearLayout.HORIZONTAL);
			mStatusLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

			RelativeLayout.LayoutParams statusLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			statusLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			statusLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			mStatusLayout.setLayoutParams(statusLayoutParams);

			mStatusLayout.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);
			mStatusText.setPadding(mThemePack.mElementPadding, 0, 0, 0);
			mStatusLayout.addView(mRecordingCircle);
			mStatusLayout.addView(mStatusText);

			// Hidden until STATE_RECORDING_STARTED shows it; showErrorPopup and cleanUp hide it
			// again.
			mStatusLayout.setVisibility(View.INVISIBLE);

			vLocalVidLayout = new RelativeLayout (this);
			vRemoteVidLayout = new FrameLayout (this);

			// The local area's left and top become margins, so a view sized to the area's width
			// and height sits at that offset.
			ViewGroup.LayoutParams params1 = new RelativeLayout.LayoutParams (mLocalArea.width(), mLocalArea.height());
			((RelativeLayout.LayoutParams) params1).setMargins(mLocalArea.left, mLocalArea.top, 0, 0);
			((RelativeLayout.LayoutParams) params1).height = mLocalArea.height();
			((RelativeLayout.LayoutParams) params1).width = mLocalArea.width();

			vLocalVidLayout.setLayoutParams(params1);

			// The remote wrapper is offset the same way, using the remote area's left and top as
			// margins.
			ViewGroup.LayoutParams params2 = new FrameLayout.LayoutParams (mRemoteArea.width(), mRemoteArea.height());
			((FrameLayout.LayoutParams) params2).setMargins(mRemoteArea.left, mRemoteArea.top, 0, 0);
			((FrameLayout.LayoutParams) params2).height = mRemoteArea.height();
			((FrameLayout.LayoutParams) params2).width = mRemoteArea.width();
			vRemoteVidLayout.setLayoutParams(params2);

			frameFlipCamera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips are refused while mBusy is set, which holds from the end of onCreate
					// until recording starts.
					if (!mBusy) {
						switchWebRTCLocalCam();
					}
				}
			});

			frameFlipCamera.addView(mStatusLayout);
			vLocalVidLayout.addView(frameFlipCamera);
			// generateConfirmationLayout adds mTextConfirmInfo, so it has to run after that view
			// is built above.
			mFrameConfirmButton.addView (generateConfirmationLayout(mContext));
			vLocalVidLayout.addView (mFrameConfirmButton);
			// Starts hidden; showErrorPopup makes it visible.
			mFrameConfirmButton.setVisibility(View.GONE);

			mVolleyQueue = Volley.newRequestQueue(mContext);
			remoteSFR = new SurfaceViewRenderer(this);
			localSFR = new SurfaceViewRenderer(this);

			// Created once per activity and reused by addRemotePeer for each remote renderer.
			mRootEglBase = EglBase.create();
			localSFR.init(mRootEglBase.getEglBaseContext(), null);
			localSFR.setZOrderMediaOverlay(true);
			localSFR.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
			// Index 0 puts the preview first in drawing order, so the flip frame and confirmation
			// panel added earlier draw over it.
			vLocalVidLayout.addView(localSFR, 0);

			// Called only after localSFR has been initialised and attached.
			connectToRoom(MAX_PEERS, mCamForwards, false, false);

			setFinishOnTouchOutside(false);
			// Set after connecting; processNewState clears it on STATE_RECORDING_STARTED.
			mBusy = true;

			/* Construct and setup location tracker */
			mLocationTracker = new LocationTracker (this, new LocationTracker.LocationManagerListener() {
				@Override
				public void onGooglePlayServicesError(int i) {

				}

				@Override
				public void onConnected() {
					// Location recording starts only once the tracker reports it is connected;
					// each update goes to sendLocation.
					mLocationTracker.startRecordingLocations(new LocationTracker.LocationChangedListener() {
						@Override
						public void onLocationChanged(Location location) {
							sendLocation(location);
						}
					});
				}
			}, 30.0, 5.0);

			if (mLocationTracker != null){
				mLocationTracker.start();
			}
		}
		// vVidLayout is looked up only when getIntentInfo succeeds, so an activity that is already
		// finishing adds nothing.
		if (vVidLayout != null) {
			vVidLayout.addView(vLocalVidLayout);
		}
    }

	private SurfaceViewRenderer createNewRemoteSFR(){
		return new SurfaceViewRenderer(this);
	}
    @Override
    public void addRemotePeer(final MediaStream remoteStream, final String id) {
        // All view changes happen inside this runnable on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
				SurfaceViewRenderer remote = createNewRemoteSFR();
		        // Initialised from the same root EGL base as the local preview.
		        remote.init(mRootEglBase.getEglBaseContext(), null);
				remote.setZOrderOnTop(true);
				// removeRemotePeer finds the view by this tag; with duplicate ids, findViewWithTag
				// returns the first match.
				remote.setTag(id);

                /* Bind WebRTC video renderer to Surface View to render remote peer stream */
                remoteStream.videoTracks.get(0).addRenderer(new VideoRenderer(remote));

				/* Format initial size of wrapper layout */
				int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
				// Each peer view is a fixed 100 dp square; at a density of 2.0 that is 200 by 200
				// px.
				int width =(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());

	            /* Construct params for rendering remote peer view */
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);

				vRemoteVidLayout.addView (remote, lp);
				// The remote wrapper is attached to vVidLayout only when the first peer arrives;
				// later peers are added to the same wrapper.
				if (vRemoteVidLayout.getParent() == null) vVidLayout.addView (vRemoteVidLayout);

                localSFR.setVisibility(View.VISIBLE);
				remoteSFR.setVisibility(View.VISIBLE);
            }
        });
    }

	@Override
	public void changeTap(double x, double y){

	}

	@Override
	public void changeFlash(boolean light) {

	}

	@Override
	public void sendLogToUI(String text){

	}

    /** Takes the peer's view (tagged with its id) off the remote layout. */
    @Override
    public void removeRemotePeer(MediaStream remoteStream, final String id) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An unknown id is ignored; a renderer that is found is released before its view
				// is removed.
				SurfaceViewRenderer remote = (SurfaceViewRenderer) vRemoteVidLayout.findViewWithTag(id);
				if (remote != null) {
					remote.release();
					vRemoteVidLayout.removeView(remote);
				}
			}
		});
	}

    @Override
    public void processNewState(final WEBRTC_STATE state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each failure case goes through showErrorPopup, which also stops tracking, cleans
                // up and finishes; states without a case are ignored.
                switch(state) {
                    case STATE_START_FAIL:
						showErrorPopup (0xFFFFE100, "Call Failed\nPlease try again");
						break;
                    case STATE_RECORDING_TIMEOUT_FORCE_DISCONNECT:
						showErrorPopup (0xFFFFE100, "Recording Failed\nPlease try again");
						break;
                    case STATE_SOCKET_FAILED:
						showErrorPopup (0xFFFFE100, "Socket Failed\nPlease try again");
						break;
                    case STATE_SOCKET_CLOSED:
						showErrorPopup (0xFFFFE100, "Socket Closed\nPlease try again");
						break;
					case STATE_RECORDING_FAILED:
						showErrorPopup (0xFFFFE100, "Recording Failed.");
						break;
					case STATE_RECORDING_STOPPED:
						showErrorPopup (0xFFFFE100, "Recording Stopped\nPlease try again");
						break;
					case STATE_USER_STOPPED:
						cleanUp();
						finish();
						break;
					case STATE_CONFIRM:
						cleanUp();
						finish();
						break;
					case STATE_RECORDING_STARTED:
						mStatusLayout.setVisibility(View.VISIBLE);

						// Resetting and clearing first makes the flash restart from the beginning
						// if this state arrives again.
						mFlashingLiveCircleAnimation.reset();
						mRecordingCircle.clearAnimation();
						mRecordingCircle.startAnimation(mFlashingLiveCircleAnimation);

						mStatusText.setTextColor(Color.RED);
						mStatusText.setText("Recording");
						// From here on, cancel taps, back, camera flips and Close are accepted.
						mBusy = false;
						break;
                }
            }
        });
    }

	/**
	 * Puts the message into the confirmation panel and hides the recording indicator, then stops
	 * the tracker and ends the activity; cleanUp then queues a runnable that sets the panel back
	 * to GONE.
	 */
	private void showErrorPopup (int textColour, String text){
		mRecordingCircle.setVisibility(View.INVISIBLE);
		mStatusLayout.setVisibility(View.INVISIBLE);
		mTextConfirmInfo.setTextColor(textColour);
		mTextConfirmInfo.setText(text);
		mFrameConfirmButton.setVisibility(View.VISIBLE);
		if (mLocationTracker != null) {
			mLocationTracker.stop();
		}
		cleanUp();
		finish();
	}

	//STATES responding to server recorder status codes
	@Override
	public void processNewServerStatus(final int statusCode, final String statusString){
		// Toasts are posted to the UI thread, while processNewState posts its own work and is
		// called directly. Codes other than these two are ignored.
		switch (statusCode){
			case WebRTC_Client.STATUS_RECORDING_STARTED:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						StaticPopups.showToastMessage("Recorder Started..", mContext, mThemePack, Toast.LENGTH_LONG);
					}
				});
				processNewState(WEBRTC_STATE.STATE_RECORDING_STARTED);
				break;
			case 30:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						StaticPopups.showToastMessage("Recorder status : " + statusString, mContext, mThemePack, Toast.LENGTH_LONG);
					}
				});
				// recordingStarted chooses the follow-up: false reports a recording that never
				// started, true reports one that stopped.
				if (!mWebRTC_Client.recordingStarted()){
					processNewState(WEBRTC_STATE.STATE_RECORDING_FAILED);
				} else {
					processNewState(WEBRTC_STATE.STATE_RECORDING_STOPPED);
				}
				break;
		}
	}

	@Override
	public void liveRecordingComplete(String url){

	}

	/**
	 * Builds the dark panel with the message text above a Close button; mTextConfirmInfo must
	 * already exist, because it is added here.
	 */
	private LinearLayout generateConfirmationLayout (Context ctx){
		LinearLayout confirmationLayout = new LinearLayout (ctx);
		confirmationLayout.setBackgroundColor(mThemePack.mThemeColourDark);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		confirmationLayout.setOrientation(LinearLayout.VERTICAL);
		confirmationLayout.setLayoutParams (layoutParams);

		confirmationLayout.setGravity(Gravity.CENTER);
        // Button size is 120 units times the theme scale, e.g. 180 px at scale 1.5.
        mSVGMultiCommandButton = new SVGButton(ctx, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_YOURCLAIM, (int) (120.0f * mThemePack.mScale), mThemePack.mSVGButtonBack, mThemePack.mElementMargin);
		mSVGMultiCommandButton.addLabel("Close", mThemePack, 1.0f);
		mSVGMultiCommandButton.setGravity(Gravity.CENTER);

        mSVGMultiCommandButton.setOnClickListener(new View.OnClickListener (){
            @Override
            public void onClick (View v){
                // Ignored while busy; otherwise the button plays the theme's press animation and
                // goes through STATE_CONFIRM, which cleans up and finishes.
                if (!mBusy) {
                    v.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
                    v.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
                    v.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom);
                    v.animate()
                        .scaleX(mThemePack.mAnim_Buttons.mScaleTo)
                        .scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount)
                        .scaleY(mThemePack.mAnim_Buttons.mScaleTo)
                        .scaleYBy (mThemePack.mAnim_Buttons.mScaleAmount)
                        .alpha(mThemePack.mAnim_Buttons.mAlphaTo)
                        .alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount)
                        .setDuration(mThemePack.mAnim_Buttons.mDuration)
                        .setStartDelay(mThemePack.mAnim_Buttons.mStartOffset)
                        .setInterpolator(mThemePack.mAnim_Buttons.mInterpolator)
                        .start();

                        mFrameConfirmButton.setVisibility(View.GONE);
                        processNewState(WEBRTC_STATE.STATE_CONFIRM);
                    }
                }
            });

			confirmationLayout.addView (mTextConfirmInfo);
			confirmationLayout.addView (mSVGMultiCommandButton);

        return confirmationLayout;
    }

	/**
	 * Only an ACTION_UP inside mCancelRect is handled here, and Rect.contains includes left and
	 * top but excludes right and bottom, so a 0,0,100,100 rect takes 99,99 but not 100,100. While
	 * busy, false is returned and the event counts as unhandled; every other event goes to the
	 * default handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = true;

		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (mCancelRect.contains ((int) event.getX(), (int) event.getY())) {
				if (!mBusy) {
					cleanUp();
					finish();
				} else {
					ret = false;
				}
			} else {
				ret = super.onTouchEvent(event);
			}
		} else {
			ret = super.onTouchEvent(event);
		}
		return ret;
	}

	/**
	 * Leaving the foreground always ends the call: cleanUp and finish run before the superclass
	 * onPause.
	 */
	@Override
	public void onPause(){
		cleanUp();
		finish();
		super.onPause();
	}

	/**
	 * super is not called, so back does nothing while busy; otherwise the activity tears down and
	 * finishes itself.
	 */
	@Override
	public void onBackPressed() {
		if (!mBusy) {
			cleanUp();
			finish();
		}
	}

	/**
	 * The UI resets are posted to the UI thread, while the client, tracker and renderer teardown
	 * below runs at once on the calling thread. Each released field is set to null, so a repeated
	 * call skips those steps; the tracker's stop has no such guard and runs every time.
	 */
	private void cleanUp() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mFrameConfirmButton.setVisibility(View.GONE);

				mFlashingLiveCircleAnimation.reset();
				mRecordingCircle.clearAnimation();
				mStatusLayout.setVisibility(View.INVISIBLE);
			}
		});

		if (mWebRTC_Client != null) {
			mWebRTC_Client.cleanUp();
			mWebRTC_Client = null;
		}
		if (mLocationTracker != null){
			mLocationTracker.stop();
		}
		// The renderers and their EGL base go with the call; the client's cleanUp has already
		// released the local renderer when it had one.
		if (localSFR != null) {
			localSFR.release();
			localSFR = null;
		}
		if (mRootEglBase != null) {
			// Remote renderers are released before the root EGL base they were initialised from;
			// the cast relies on vRemoteVidLayout holding only the renderers that addRemotePeer
			// adds.
			for (int i = 0; i < vRemoteVidLayout.getChildCount(); i++) {
				((SurfaceViewRenderer) vRemoteVidLayout.getChildAt(i)).release();
			}
			mRootEglBase.release();
			mRootEglBase = null;
		}
	}
}
