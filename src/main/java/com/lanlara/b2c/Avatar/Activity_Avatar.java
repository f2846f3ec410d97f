/*
 * Hosts an animated avatar drawn by the LivingActor library on a Cocos2d-x GL surface, as a base
 * activity that subclasses extend. onCreate builds the surface and picks an avatar atlas from the
 * package name. initializeAvatar puts that surface into a caller's frame, and the base class's
 * viewLoaded callback then loads the avatar, parses a fixed set of sequences into static IDs,
 * scales and places it, and plays a welcome sequence. Every library call is posted to the GL
 * thread through runOnGLThread, so public methods return before the work runs. Sequences played by
 * GUID are parsed once and cached by GUID.
 */
package com.lanlara.b2c.Avatar;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.selsator.cpp.LivingActorAvatarAPIActivity;
import com.selsator.webserviceapi.LivingActorAPI;
import com.selsator.webserviceapi.LivingActorException;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.StaticPopups;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.LACocos2dxGLSurfaceView;

public abstract class Activity_Avatar extends LivingActorAvatarAPIActivity {
	// *********************************************************************************
	// Class constants
	// *********************************************************************************
	private static final String SEQUENCE_LOCATION_EXTERNAL = Environment.getExternalStorageDirectory() + "/B2C/Avatar/";
	/**
	 * Relative path for the sequences bundled with the app, parsed in setupAvatar.
	 */
	private static final String SEQUENCE_LOCATION_INTERNAL = "avatar/sequences/";
	private static final String mAvatarTina_Path = "images/Tina_Body34_500_500_atlas";
	private static final String mAvatarCecile_Path = "images/Cecile_Body34_500_500_atlas";

	/**
	 * Static, so it is shared by every activity that extends this class. It is replaced each time
	 * setupAvatar runs. Most methods skip their work while it is null.
	 */
	public static LivingActorAPI mLivingActorAPIInstance = null;
	/**
	 * -1 means not loaded. These IDs are static, so they keep the values from an earlier setup
	 * until a later LoadInFrame succeeds. Callers check for a value of 0 or more before playing.
	 */
	public static int mWelcomeLogin_SequenceID = -1, mWelcomeMainMenu_SequenceID = -1, mLoginCheckInternet_SequenceID = -1, mLoginInvalidDetails_SequenceID = -1,
			mLoginEnterRef_SequenceID = -1, mLoginEnterPin_SequenceID = -1, mQuestSubmission_Confirm_SequenceID = -1;

	public LACocos2dxGLSurfaceView mGLSurfaceView = null;

	// *********************************************************************************
	// Private members
	// *********************************************************************************
	private ThemePack mThemePack;
	private String mAvatarPath;
	private AvatarHelper.START_VIEW mStartView;
	private int mFrameSize;
	/**
	 * Static, so a new call to initializeAvatar first empties the frame held from an earlier call
	 * before taking the new one.
	 */
	private static FrameLayout mAvatarFrame;
	/**
	 * Synchronized because GL-thread runnables write to it while playSequence and
	 * playSequenceWithData read it on the calling thread. It maps a GUID to its parsed sequence
	 * ID.
	 */
	private Map<String, Integer> mLoadedSequences = Collections.synchronizedMap(new HashMap<String, Integer>());
	/**
	 * The most recently parsed or looked-up sequence ID. It is written from both the calling
	 * thread and the GL thread.
	 */
	private int mQueuedSequenceID;
	/**
	 * Index into AvatarHelper.ANIM_TEST_LIST used by runAnimTest, wrapped back to 0 at the end.
	 */
	private int mCurrentTestAnim = 0;

	private String mAvatarBackgroundFilename;
	private String mLicenseFilename;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The surface exists from onCreate onward, but it only shows once initializeAvatar adds it
		// to a frame.
		mGLSurfaceView = new LACocos2dxGLSurfaceView(getApplicationContext(), this);

		try {
			// The same package name check appears again in setupAvatar, where it picks the welcome
			// sequences. Here it picks the avatar atlas.
			if (getPackageManager().getPackageInfo(getPackageName(), 0).packageName.equals("com.lanlara.b2c.imperial")) {
				mAvatarPath = mAvatarCecile_Path;
			} else {
				mAvatarPath = mAvatarTina_Path;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, mAvatarPath stays null and is passed to LoadInFrame as it is.
			e.printStackTrace();
		}

	}

	/**
	 * Must run before the avatar is shown: it stores the frame, theme, start view and file names
	 * that setupAvatar later reads on the GL thread.
	 */
	public void initializeAvatar(FrameLayout avatarFrame, int iAIWomanLogoSizeInPixels, ThemePack themePack, AvatarHelper.START_VIEW startView, String avatarBackgroundFilename, String licenseFilename) {
		mAvatarBackgroundFilename = avatarBackgroundFilename;
		mLicenseFilename = licenseFilename;
		if (mAvatarFrame != null) {
			if (mAvatarFrame.getChildCount() > 0) {
				mAvatarFrame.removeAllViews();
			}
			mAvatarFrame = null;
		}

		mStartView = startView;
		mFrameSize = iAIWomanLogoSizeInPixels;
		mThemePack = themePack;
		mAvatarFrame = avatarFrame;
		// Not clickable, so touches on the avatar area are not consumed by this frame.
		mAvatarFrame.setClickable(false);

		// Add the GLSurfaceView
		mAvatarFrame.addView(mGLSurfaceView);
	}

	@Override
	public void viewLoaded() {
		// Runs the setup only once the base class reports the view as loaded, since setupAvatar
		// needs the GL thread and the frame's size.
		setupAvatar();
	}

	private void setupAvatar() {
		mGLSurfaceView.runOnGLThread(new Runnable() {

			@Override
			public void run() {
				try {
					// Clears the GUID cache, because IDs from an earlier library instance belong
					// to that instance, not the one created next.
					mLoadedSequences.clear();

					// Avatar
					mLivingActorAPIInstance = new LivingActorAPI(getApplicationContext(), mLicenseFilename);
					if (mLivingActorAPIInstance != null) {
						// Only when loading succeeds are the sequence IDs parsed, the view sized
						// and the welcome sequence played. On failure the static IDs keep their
						// old values.
						if (mLivingActorAPIInstance.LoadInFrame(mAvatarBackgroundFilename, mAvatarPath, false)) {
							if (getPackageName().equals("com.lanlara.b2c.imperial")) {
								mWelcomeLogin_SequenceID = mLivingActorAPIInstance.ParseSequenceFromFile("avatar/sequences/FirstPageImperial.xml");
								mWelcomeMainMenu_SequenceID = mLivingActorAPIInstance.ParseSequenceFromFile("avatar/sequences/Main04.xml");
							} else {
								mWelcomeLogin_SequenceID = mLivingActorAPIInstance.ParseSequenceFromFile(SEQUENCE_LOCATION_INTERNAL + "av_seq_loginwelcome.xml");
								mWelcomeMainMenu_SequenceID = mLivingActorAPIInstance.ParseSequenceFromFile(SEQUENCE_LOCATION_INTERNAL + "av_seq_mainmenuwelcome.xml");
							}
							mLoginCheckInternet_SequenceID = mLivingActorAPIInstance.ParseSequenceFromFile(SEQUENCE_LOCATION_INTERNAL + "av_seq_login_checkinternet.xml");
							mLoginInvalidDetails_SequenceID = mLivingActorAPIInstance.ParseSequenceFromFile(SEQUENCE_LOCATION_INTERNAL + "av_seq_login_invaliddetails.xml");
							mQuestSubmission_Confirm_SequenceID = mLivingActorAPIInstance.ParseSequenceFromFile(SEQUENCE_LOCATION_INTERNAL + "av_seq_quest_subinfo.xml");
							mLoginEnterRef_SequenceID = mLivingActorAPIInstance.ParseSequenceFromFile(SEQUENCE_LOCATION_INTERNAL + "av_seq_login_enterref.xml");
							mLoginEnterPin_SequenceID = mLivingActorAPIInstance.ParseSequenceFromFile(SEQUENCE_LOCATION_INTERNAL + "av_seq_login_enterpin.xml");

							// Sizes the library's view to the frame's current pixel size.
							mLivingActorAPIInstance.resizeView(mAvatarFrame.getWidth(), mAvatarFrame.getHeight());

							// The avatar's size and position scale with the theme. For example,
							// with mScale 2 the avatar is resized to 968 by 1440 and placed at
							// 234, -844.
							mLivingActorAPIInstance.resizeAvatar((int) (484f * mThemePack.mScale), (int) (720 * mThemePack.mScale));
							mLivingActorAPIInstance.SetAvatarPosition(117f * mThemePack.mScale, -(422 * mThemePack.mScale));

							// idle is posted as a further GL runnable, queued ahead of the welcome
							// playSequence below. When that sequence runs it finds the avatar
							// idle, stops idling and plays.
							idle(null);

							// A start view that is neither LOGIN nor MAIN_MENU plays no welcome
							// sequence. It is left with only the idle started above.
							switch (mStartView) {
							case LOGIN:
								if (mWelcomeLogin_SequenceID >= 0)
									playSequence(mWelcomeLogin_SequenceID, true);
								break;
							case MAIN_MENU:
								if (mWelcomeMainMenu_SequenceID >= 0)
									playSequence(mWelcomeMainMenu_SequenceID, true);
								break;
							}
						}
					}
				} catch (LivingActorException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Steps through the test list one entry per call and shows the entry's name as a toast. For a
	 * list of 3 the indexes go 0, 1, 2, 0.
	 */
	public void runAnimTest(Context context) {
		runAnimation(AvatarHelper.ANIM_TEST_LIST[mCurrentTestAnim]);
		StaticPopups.showToastMessage(AvatarHelper.ANIM_TEST_LIST[mCurrentTestAnim].toString(), context, mThemePack, Toast.LENGTH_SHORT);
		mCurrentTestAnim++;
		if (mCurrentTestAnim >= AvatarHelper.ANIM_TEST_LIST.length)
			mCurrentTestAnim = 0;
	}

	/**
	 * Needs initializeAvatar to have run first, since it uses mAvatarFrame directly. It detaches
	 * the surface and attaches it again so the frame lays it out for the new configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Remove the GLSurfaceView
		mAvatarFrame.removeAllViews();

		// Add the GLSurfaceView
		mAvatarFrame.addView(mGLSurfaceView);
	}

	/**
	 * Stops any playing sequence, starts idle, then plays the one named animation that matches the
	 * enum. Any exception is printed and dropped.
	 */
	public void runAnimation(final AvatarHelper.AVATAR_ANIMS anim) {
		mGLSurfaceView.runOnGLThread(new Runnable() {

			@Override
			public void run() {
				try {
					if (mLivingActorAPIInstance.IsPlaying()) {
						mLivingActorAPIInstance.Stop();
					}
					mLivingActorAPIInstance.StartIdle();
					switch (anim) {
					case ACKNOWLEDGE:
						mLivingActorAPIInstance.PlayAnimation("Acknowledge");
						break;
					case ANGRY:
						mLivingActorAPIInstance.PlayAnimation("Angry");
						break;
					case ARGUE_01:
						mLivingActorAPIInstance.PlayAnimation("Argue_01");
						break;
					case ARGUE_02:
						mLivingActorAPIInstance.PlayAnimation("Argue_02");
						break;
					case ARGUE_03:
						mLivingActorAPIInstance.PlayAnimation("Argue_03");
						break;
					case CONGRATULATE:
						mLivingActorAPIInstance.PlayAnimation("Congratulate");
						break;
					case DECLINE:
						mLivingActorAPIInstance.PlayAnimation("Decline");
						break;
					case EXPLAIN_01:
						mLivingActorAPIInstance.PlayAnimation("Explain_01");
						break;
					case EXPLAIN_02:
						mLivingActorAPIInstance.PlayAnimation("Explain_02");
						break;
					case EXPLAIN_03:
						mLivingActorAPIInstance.PlayAnimation("Explain_03");
						break;
					case GESTURE_DOWN:
						mLivingActorAPIInstance.PlayAnimation("GestureDown");
						break;
					case GESTURE_LEFT:
						mLivingActorAPIInstance.PlayAnimation("GestureLeft");
						break;
					case GESTURE_ME:
						mLivingActorAPIInstance.PlayAnimation("GestureMe");
						break;
					case GESTURE_RIGHT:
						mLivingActorAPIInstance.PlayAnimation("GestureRight");
						break;
					case GESTURE_UP:
						mLivingActorAPIInstance.PlayAnimation("GestureUp");
						break;
					case GESTURE_USER:
						mLivingActorAPIInstance.PlayAnimation("GestureUser");
						break;
					case GREET:
						mLivingActorAPIInstance.PlayAnimation("Greet");
						break;
					case LOOK_DOWN:
						mLivingActorAPIInstance.PlayAnimation("LookDown");
						break;
					case LOOK_LEFT:
						mLivingActorAPIInstance.PlayAnimation("LookLeft");
						break;
					case LOOK_RIGHT:
						mLivingActorAPIInstance.PlayAnimation("LookRight");
						break;
					case LOOK_UP:
						mLivingActorAPIInstance.PlayAnimation("LookUp");
						break;
					case RESTPOSE:
						mLivingActorAPIInstance.PlayAnimation("Restpose");
						break;
					case SAD:
						mLivingActorAPIInstance.PlayAnimation("Sad");
						break;
					case SPEAK_01:
						mLivingActorAPIInstance.PlayAnimation("Speak_01");
						break;
					case SPEAK_02:
						mLivingActorAPIInstance.PlayAnimation("Speak_02");
						break;
					case SPEAK_03:
						mLivingActorAPIInstance.PlayAnimation("Speak_03");
						break;
					case SUGGEST:
						mLivingActorAPIInstance.PlayAnimation("Suggest");
						break;
					case SURPRISE:
						// The name passed here is not the enum name written in camel case, unlike
						// the other cases.
						mLivingActorAPIInstance.PlayAnimation("Surprised");
						break;
					case THINK:
						mLivingActorAPIInstance.PlayAnimation("Think");
						break;
					case WAIT_01:
						mLivingActorAPIInstance.PlayAnimation("Wait_01");
						break;
					case WAIT_02:
						mLivingActorAPIInstance.PlayAnimation("Wait_02");
						break;
					case WAIT_03:
						mLivingActorAPIInstance.PlayAnimation("Wait_03");
						break;
					case WAIT_04:
						mLivingActorAPIInstance.PlayAnimation("Wait_04");
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Three cases: when idle, idling stops and the sequence plays. When something is playing it is
	 * stopped, and the new sequence plays only if force is true. Otherwise it plays at once. A
	 * negative ID posts nothing.
	 */
	public void playSequence(final int sequenceID, final boolean force) {
		if (sequenceID >= 0) {
			mGLSurfaceView.runOnGLThread(new Runnable() {

				@Override
				public void run() {
					try {

						if (mLivingActorAPIInstance.IsIdle()) {
							mLivingActorAPIInstance.StopIdle();
							mLivingActorAPIInstance.PlaySequence(sequenceID, 0);
						} else if (mLivingActorAPIInstance.IsPlaying()) {
							mLivingActorAPIInstance.Stop();
							if (force) {
								mLivingActorAPIInstance.PlaySequence(sequenceID, 0);
							}
						} else {
							mLivingActorAPIInstance.PlaySequence(sequenceID, 0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * A cached GUID goes straight to playSequence(int). An unknown GUID is parsed from the
	 * external folder on the GL thread. A negative ID is not cached, so the next call tries to
	 * parse the file again.
	 */
	public void playSequence(final String guid, final boolean force) {
		Integer loadedSequenceID = mLoadedSequences.get(guid);
		if (loadedSequenceID != null) {
			// Sequence has already been loaded
			mQueuedSequenceID = loadedSequenceID;
			playSequence(mQueuedSequenceID, force);
		} else {
			// Sequence has not been loaded yet, load it now.
			mGLSurfaceView.runOnGLThread(new Runnable() {

				@Override
				public void run() {
					try {
						mQueuedSequenceID = mLivingActorAPIInstance.ParseSequenceFromFile(SEQUENCE_LOCATION_EXTERNAL + guid);
						if (mQueuedSequenceID >= 0) {
							mLoadedSequences.put(guid, mQueuedSequenceID);
							// Called from the GL thread, this posts yet another runnable, so the
							// play happens on a later GL pass, not inline.
							playSequence(mQueuedSequenceID, force);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Does nothing unless the library exists and data is non-null. Like playSequence(String), it
	 * caches by GUID, but it parses from the given data string, and a cached ID wins even if the
	 * data differs.
	 */
	public void playSequenceWithData(final String data, final String guid) {
		if (mLivingActorAPIInstance != null && data != null) {
			final Integer loadedSequenceID = mLoadedSequences.get(guid);
			if (loadedSequenceID != null) {
				// sequence has already been loaded, play it now
				mGLSurfaceView.runOnGLThread(new Runnable() {

					@Override
					public void run() {
						// The ID found when this call was made is played, whatever calls follow.
						if (loadedSequenceID >= 0) {
							try {// stop current anim (most likely idle)
								if (mLivingActorAPIInstance.IsPlaying())
									mLivingActorAPIInstance.Stop();
								// Passing false is enough here: after the Stop above, IsPlaying is
								// normally false, so playSequence plays the sequence on its last
								// branch.
								playSequence(loadedSequenceID, false);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
			} else {
				// sequence has not been loaded yet, load in it
				mGLSurfaceView.runOnGLThread(new Runnable() {

					@Override
					public void run() {
						try {
							// load in the sequence from the data
							mQueuedSequenceID = mLivingActorAPIInstance.ParseSequenceFromData(data, null);
							if (mQueuedSequenceID >= 0) {
								// keep track of the sequence id just loaded
								mLoadedSequences.put(guid, mQueuedSequenceID);
								// stop current anim (most likely idle)
								if (mLivingActorAPIInstance.IsPlaying())
									mLivingActorAPIInstance.Stop();
								playSequence(mQueuedSequenceID, false);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
	}

	public static int LoadSequenceData(String data) {
		return -1;
	}

	/**
	 * Sets the enabled state on every descendant, recursing into nested groups. The group passed
	 * in is itself left unchanged.
	 */
	public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
		int childCount = viewGroup.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View view = viewGroup.getChildAt(i);
			view.setEnabled(enabled);
			if (view instanceof ViewGroup) {
				enableDisableViewGroup((ViewGroup) view, enabled);
			}
		}
	}

	/**
	 * Starts idle only when the avatar is neither idle nor playing, so an avatar left stopped, for
	 * example after a non-forced playSequence, goes back to idling.
	 */
	@Override
	public void removeProgress() {
		if (mLivingActorAPIInstance != null && mGLSurfaceView != null) {
			mGLSurfaceView.runOnGLThread(new Runnable() {

				@Override
				public void run() {
					try {
						if (!mLivingActorAPIInstance.IsIdle() && !mLivingActorAPIInstance.IsPlaying()) {
							mLivingActorAPIInstance.StartIdle();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * The stop is queued to the GL thread before super.onPause, so it is already in the queue when
	 * the base class pauses.
	 */
	@Override
	public void onPause() {
		if (mLivingActorAPIInstance != null && mGLSurfaceView != null) {
			mGLSurfaceView.runOnGLThread(new Runnable() {

				@Override
				public void run() {
					try {
						if (mLivingActorAPIInstance.IsPlaying()) {
							mLivingActorAPIInstance.Stop();
						}
						if (mLivingActorAPIInstance.IsIdle()) {
							mLivingActorAPIInstance.StopIdle();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Posts a Stop before the base class is torn down. It does nothing if the library was
		// never created.
		stop(null);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mLivingActorAPIInstance != null) {
			mGLSurfaceView.runOnGLThread(new Runnable() {

				@Override
				public void run() {
					try {
						// A paused avatar is resumed first, then idle is started again, reversing
						// the StopIdle done in onPause.
						if (mLivingActorAPIInstance.IsPaused()) {
							mLivingActorAPIInstance.Resume();
						}
						mLivingActorAPIInstance.StartIdle();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	public void stop(View view) {
		if (mLivingActorAPIInstance != null) {
			mGLSurfaceView.runOnGLThread(new Runnable() {

				@Override
				public void run() {
					try {
						mLivingActorAPIInstance.Stop();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		}
	}

	/**
	 * Toggles idle: stops it if running, otherwise starts it. Calling it twice returns to the
	 * first state. The View parameter lets a layout use it as a click handler and is not read.
	 */
	public void idle(View view) {
		if (mLivingActorAPIInstance != null) {
			mGLSurfaceView.runOnGLThread(new Runnable() {

				@Override
				public void run() {
					try {
						if (mLivingActorAPIInstance.IsIdle()) {
							mLivingActorAPIInstance.StopIdle();
						} else {
							mLivingActorAPIInstance.StartIdle();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		}
	}
}
