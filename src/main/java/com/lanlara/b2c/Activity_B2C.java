/*
 * Hosts the logged-in main screen. On creation it checks for a stored login with complete call
 * settings for the claim; if there is none it opens the login screen and closes. When logged in,
 * it sizes everything from the larger screen dimension, builds a toolbar, a logo slot and an
 * avatar panel, syncs the questionnaire if none is stored, and shows one of six content fragments.
 * Child fragments report events through processNewEvent, which switches fragments, changes what
 * the logo slot shows, starts calls or logs out. The current fragment, the help return target, the
 * brand and the call-start guard are static, so they outlast a single activity instance.
 */
package com.lanlara.b2c;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.splunk.mint.Mint;
import com.lanlara.b2c.Avatar.Activity_Avatar;
import com.lanlara.b2c.Avatar.AvatarHelper;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Fragment_CallBack;
import com.lanlara.b2c.Fragments.Fragment_ForwardComms;
import com.lanlara.b2c.Fragments.Help.Fragment_Help;
import com.lanlara.b2c.Fragments.Home.Fragment_Home;
import com.lanlara.b2c.Fragments.Messages.Fragment_Messages;
import com.lanlara.b2c.Fragments.Quest.Quest.DataManager.Quest_Callback_Interface;
import com.lanlara.b2c.Fragments.Quest.Quest.DataManager.Quest_Connector;
import com.lanlara.b2c.Fragments.Quest.Quest.Fragment_Quest;
import com.lanlara.b2c.Fragments.Quest.Quest_Submission.Fragment_Quest_Submission;
import com.lanlara.b2c.Fragments.Status.Fragment_Status;
import com.lanlara.b2c.Helpers.Logging;
import com.lanlara.b2c.Login.Activity_Avatar_Login;
import com.lanlara.b2c.Login.DataManager.Login_Processor;
import com.lanlara.b2c.SDK.WebRTC.Activity_WebRTC;
import com.lanlara.b2c.SDK.WebRTC.Activity_WebRTC_Mini;
import com.lanlara.b2c.Theme.ThemeManager;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.SVGButton;
import com.lanlara.b2c.Widgets.StaticPopups;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Fragment_CallBack so that the fragments created in setDisplay can send navigation
 * events, avatar requests and submit presses back to this activity.
 */
@SuppressWarnings("unused")
public class Activity_B2C extends Activity_Avatar implements Fragment_CallBack {

	// App Brand Selection
	private static ThemeManager.PRESET_BRAND				mPresetAppBrand;
	public boolean 											ENABLE_THEME_SETTINGS;
	public static final boolean 							BRAND_CRAWFORDS							= false;
	public static final boolean 							ENABLE_AVATAR 							= true;
	public static final boolean 							ENABLE_AVATAR_CLICK 					= true;
	public static final boolean 							DROP_DB_ON_LOGIN_LAUNCH 				= false;
	public static final boolean 							QUESTIONNAIRE_USE_TEST_FILE 			= false;
	public static final boolean 							QUESTIONNAIRE_ENABLE_UPLOAD 			= true;
	public static final boolean 							ADD_HELP_BUTTON 						= false;
	/**
	 * True only when width is strictly greater than height, so a square display is treated as
	 * portrait. It chooses margin layouts in addLogo and addAIWoman and is passed to the theme
	 * manager and the mini call screen.
	 */
	private boolean 										mLandscape;

	// Fragments
	private static int 										mCurrentFragment 					= -1;
	/**
	 * Fragment ids used by setDisplay, displayFragment, onBackPressed and the avatar tap handler.
	 * mCurrentFragment holds -1 until the first fragment is shown. Because it is static, a
	 * recreated activity reads it in initializeViews to restore the same screen.
	 */
	private static final byte 								FRAGMENT_HOME 						= 1;
	private static final byte 								FRAGMENT_QUESTIONNAIRE 				= 2;
	private static final byte 								FRAGMENT_QUESTIONNAIRE_SUBMISSION 	= 3;
	private static final byte 								FRAGMENT_MESSAGES 					= 4;
	private static final byte 								FRAGMENT_STATUS 					= 5;
	private static final byte 								FRAGMENT_HELP 						= 6;
	/**
	 * Fragment to return to when leaving help. setDisplay overwrites it with the current id each
	 * time help opens, and it is checked for a non-negative value before use.
	 */
	private static int 										mStoredHelpBackFragment 			= FRAGMENT_HOME;
	/**
	 * Set by setDisplay only for the questionnaire, submission and help fragments, and cleared for
	 * every other screen. The logo-slot buttons and the avatar tap use it to forward presses, and
	 * they check for null first.
	 */
	private Fragment_ForwardComms 							mFragmentForwardComms;

	// Layout
	private LinearLayout 									mMainLayout;
	private LinearLayout 									mLogoLayout;
	private LinearLayout 									mWomanLayout;
	private FrameLayout 									mAIWomanFrame;
	private FrameLayout 									mLogoFrame;
	private LinearLayout 									mWoman_logo_container;
	private FrameLayout 									mlogOut_Frame;
	private ImageView 										mLogoImage;
	private RelativeLayout 									vMainToolBar;

	// Theming
	private ThemeManager 									mThemeManager;
	private ThemePack 										mThemePack;
	private TextView 										mTitleTextViewLeft;
	private TextView 										mTitleTextViewRight;
	private SVGButton 										vButtonLogOut;
	private SVGButton 										mHelpButton;
	private SVGButton 										mLogo_Alt_Submit;
	private SVGButton 										mLogo_Alt_Back;
	private Animation 										mFlashingAnimation;

	// Sizing
	private int 											mMenuBarButtonSize;
	/**
	 * Side length of the avatar frame: 20.5% of the larger screen dimension, set in
	 * setupWomanLogo. It must be set before addAIWoman builds the frame and before
	 * initializeAvatar runs in onCreate.
	 */
	private int 											mAIWomanLogoSizeInPixels;
	/**
	 * Size of the Back and Submit buttons that can replace the logo, computed as 180 * mScale in
	 * onCreate. It must be set before setupLogoAlt_Submit and setupLogoAlt_Back build those
	 * buttons.
	 */
	private int 											mAIWomanLogoSizeInPixels_AltCommands;
	/**
	 * Ratio of the larger screen dimension to 1280 px. It scales button sizes, the theme manager's
	 * text and image sizes, and the call-screen rectangles.
	 */
	private float 											mScale;
	private int 											mScreenWidth;

	// WebRTC Pack
	//
	//		[0]		Claim Ref
	//		[1]		SDK Username
	//		[2]		SDK Password
	//		[3]		WebRTC Server Address
	//		[4]		Stun Server Address
	//		[5]		UserDisplayName
	private String[] 										mWebRTC_Pack 						= new String[6];
	/**
	 * Claim reference read from the login table. It keys every database lookup here and the
	 * first-run preference in onCreate.
	 */
	private String 											mClaimRef;

	// Main State Management
	private enum Logo_Alt_Commands {
		COMMAND_LOGO,
		COMMAND_BACK,
		COMMAND_SUBMIT,
		COMMAND_SUBMISSION_COMPLETE,

	}
	/**
	 * The content currently placed in mLogoFrame. It starts as COMMAND_LOGO, matching the image
	 * addLogo inserts, so setNewLogoCommand can skip requests that would not change anything.
	 */
	private Logo_Alt_Commands 								mCurrentLogoCommand;

	private Context 										mContext;
	private Db_Connector 									mDBCon;
	/**
	 * Static guard that allows only one live-assist call launch until onPause, onResume or a back
	 * press clears it.
	 */
	private static boolean									bAttemptingStartCall 				= false;
	private Activity 										mActivity;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps Screen on Whilst App On
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Starts the Mint crash-reporting session; initializeViews later leaves a breadcrumb with
		// the claim reference, server address and package.
		Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
		mActivity = this;
		// Init
		mContext = this;

		
		// Picks the preset brand from the installed package name. A name with no matching case
		// leaves the static field unchanged, so it keeps an earlier instance's value or stays
		// null.
		switch (getPackageName()) {
			case "com.lanlara.b2c":
				mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_LANLARA;
				break;
			case "com.lanlara.b2c.crawford":
				mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_CRAWFORDS;
				break;
			case "com.lanlara.b2c.crawfordiq":
				mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_CRAWFORDS_IQ;
				break;
			case "com.lanlara.b2c.broadspire":
				mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_BROADSPIRE;
				break;
			case "com.lanlara.b2c.tig":
				mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_TIG;
				break;
			case "com.lanlara.b2c.imperial":
				mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_IMPERIAL;
				break;
			case "com.lanlara.b2c.davies":
				mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_DAVIES;
				break;
		}
		// Matches the brand image that addLogo places in the logo frame, so the first
		// setNewLogoCommand call with a different command triggers a swap.
		mCurrentLogoCommand = Logo_Alt_Commands.COMMAND_LOGO;
		// Set Up Animators
		mFlashingAnimation = AnimationUtils.loadAnimation(mContext, R.anim.flashy_button_subtle);
		// Create DBConnector
		mDBCon = new Db_Connector(mContext);
		// Check if we are logged in
		if (!checkLoggedIn()) {
			// Kick off login activity
			launchLogin();
			// For a logged-out user the else branch never runs, so none of the view, theme or size
			// fields are set.
			finish();
		} else {
			// User is logged in - size for current orientation
			int iSizeAvailablePixels;
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// Use the larger screen dimension as the reference size
			if (metrics.widthPixels > metrics.heightPixels) {
				mLandscape = true;
				iSizeAvailablePixels = metrics.widthPixels;
			} else {
				mLandscape = false;
				iSizeAvailablePixels = metrics.heightPixels;
			}
			mScreenWidth = metrics.widthPixels;
			// Example: a 1920x1080 landscape screen gives 1920 / 1280 = 1.5, so the Back and
			// Submit buttons are 270 px. A 720x1280 portrait screen gives 1280 / 1280 = 1.0 and
			// 180 px buttons.
			mScale = ((float) iSizeAvailablePixels) / 1280.0f;
			mAIWomanLogoSizeInPixels_AltCommands = (int) (180 * mScale);
			// Initialise Theme Manager and pass in image / text size scale amount
			mThemeManager = new ThemeManager(mContext, mLandscape, this.mScale);
			// Must run before initializeAvatar, because setupWomanLogo inside it creates
			// mAIWomanFrame and sets mAIWomanLogoSizeInPixels, both of which are passed to the
			// avatar.
			initializeViews(iSizeAvailablePixels);
			// Runs after initializeViews because the sync spinner needs mThemePack and the
			// download callback updates mTitleTextViewLeft.
			checkQuestionnaire();

			// Set Avatar & license to use!
			String filename = "avatar/avatar_back.png";
			String filename_License = "license_lanlara_android.txt";

			initializeAvatar(mAIWomanFrame, mAIWomanLogoSizeInPixels, mThemePack, AvatarHelper.START_VIEW.MAIN_MENU, filename, filename_License);
			final SharedPreferences prefs = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);

			// The preference key is the claim reference itself, so the welcome sequence plays once
			// per claim on this device. mClaimRef is non-empty here because checkLoggedIn passed.
			if (!prefs.contains(mClaimRef)) {
				// first run
				// store some preference so we know we've been to the homescreen before
				prefs.edit().putString(mClaimRef, "firstime").apply();

				playSequence(mWelcomeMainMenu_SequenceID, false);
			}
		}
	}

	/**
	 * Inflates the layout and styles the toolbar and version label from the theme pack. It then
	 * shows or restores a fragment, builds the logo and avatar panel, and creates the Back and
	 * Submit buttons that can replace the logo. mThemeManager and mScale must already be set.
	 */
	private void initializeViews(final int iSizeAvailablePixels) {
		setContentView(R.layout.activity_b2c);
		mMenuBarButtonSize = (int) (80 * mScale);
		mThemePack = mThemeManager.getCurrentThemePack();
		mMainLayout = (LinearLayout) findViewById(R.id.frame_container_logo);
		// One preset brand gets a fixed background colour; every other brand uses the background
		// resource from the theme manager.
		if (mPresetAppBrand == ThemeManager.PRESET_BRAND.BRAND_TIG) {
			// TODO Move this into themepack
			mMainLayout.setBackgroundColor(0xff008b99);
		}
		else {
			mMainLayout.setBackgroundResource(mThemeManager.getCurrentBackgroundResourceID());
		}
		mWoman_logo_container = (LinearLayout) findViewById(R.id.woman_logo_container);

		TextView vVersionNo = null;
		// get versionNo
		try {
			// If the package lookup throws, vVersionNo stays null and the styling block below is
			// skipped.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			vVersionNo = (TextView) findViewById(R.id.versionNo);
			vVersionNo.setText(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (vVersionNo != null) {
			vVersionNo.setTypeface(mThemePack.mTypeFace);
			vVersionNo.setTextColor(mThemePack.mTextColourLight);
			vVersionNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeTiny);
		}

		// ActionBar Setup
		mTitleTextViewLeft = (TextView) findViewById(R.id.toolbar_label_left);
		mTitleTextViewRight = (TextView) findViewById(R.id.toolbar_label_right);

		// Set Up Typeface
		if (mThemePack.mTypeFace != null) {
			mTitleTextViewLeft.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
			mTitleTextViewRight.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
		}
		// Caps the user name at half the screen width on a single ellipsized line. On a 1080 px
		// wide screen that is 540 px.
		mTitleTextViewLeft.setMaxWidth((int) (mScreenWidth * 0.5f));
		mTitleTextViewLeft.setMaxLines(1);
		mTitleTextViewLeft.setSingleLine(true);
		mTitleTextViewLeft.setEllipsize(TextUtils.TruncateAt.END);
		mTitleTextViewLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
		mTitleTextViewRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
		mTitleTextViewLeft.setText(getUserDisplayName());

		vMainToolBar = (RelativeLayout) findViewById(R.id.toolbar);
		vMainToolBar.setBackgroundColor(mThemePack.mThemeColourDark);
		vMainToolBar.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);

		// A fresh start shows home. A restart calls setDisplay directly, because displayFragment
		// would skip an id that equals the stored static mCurrentFragment.
		if (mCurrentFragment == -1) {
			// First run so display Home Fragment by default
			displayFragment(FRAGMENT_HOME);
		}
		else {
			// We are reloading so reset display to current fragment
			setDisplay(mCurrentFragment, mClaimRef);
		}

		mWoman_logo_container.setGravity(Gravity.CENTER);

		// Adds the logo panel and then the avatar panel, and sets mAIWomanLogoSizeInPixels as a
		// side effect.
		setupWomanLogo(mWoman_logo_container, iSizeAvailablePixels, this, mLandscape);

		setupLogoAlt_Submit(mContext, this.mScale);

		setupLogoAlt_Back(mContext, this.mScale);

		if (mWebRTC_Pack.length >= 3) {
			Mint.leaveBreadcrumb("ClaimRef = " + mClaimRef + "serverAddress = " + mWebRTC_Pack[3] + "app = " + getPackageName());
		}
	}

	/**
	 * Uses its own connector to empty table_login, so checkLoggedIn returns false on the next
	 * start. Only that table is cleared here.
	 */
	private void logout() {
		Db_Connector dbConnector = new Db_Connector(mContext);
		dbConnector.open();
		dbConnector.clearTable("table_login");
		dbConnector.close();
	}

	/**
	 * Reads the first login row's claim_ref into mClaimRef. It returns false when there is no row
	 * or the reference is null or empty; otherwise the result of getServiceData decides.
	 */
	private boolean checkLoggedIn() {
		boolean bCheckLoggedIn = false;
		// Look in DB for valid credentials
		mDBCon.open();
		Cursor loginCursor = mDBCon.getCurrentLogin();
		if (loginCursor.moveToFirst()) {
			// Logged in user found from database
			mClaimRef = loginCursor.getString((loginCursor.getColumnIndex("claim_ref")));
			if (mClaimRef == null || mClaimRef.length() == 0) {
				loginCursor.close();
			}
			else {
				loginCursor.close();
				mDBCon.close();
				// The shared connection is closed first; getServiceData opens its own connector.
				bCheckLoggedIn = getServiceData();
			}
		}
		else {
			// No valid user available
			loginCursor.close();
			mDBCon.close();
		}
		return bCheckLoggedIn;
	}

	/**
	 * Fills mWebRTC_Pack from the service row for mClaimRef and returns true only when a row
	 * exists and all six slots are non-null. It returns false for a null or empty claim reference
	 * without touching the database.
	 */
	public boolean getServiceData() {
		boolean bGotValidServiceData = false;
		// Load Current Service Data
		if (mClaimRef != null && mClaimRef.length() > 0) {
			Db_Connector dbConnector = new Db_Connector(mContext);
			dbConnector.open();
			Cursor serviceCursor = dbConnector.getServiceData(mClaimRef);

			if (serviceCursor.moveToFirst()) {
				mWebRTC_Pack[0] = mClaimRef;
				mWebRTC_Pack[1] = serviceCursor.getString((serviceCursor.getColumnIndex("sdk_username")));
				mWebRTC_Pack[2] = serviceCursor.getString((serviceCursor.getColumnIndex("sdk_password")));
				mWebRTC_Pack[3] = serviceCursor.getString((serviceCursor.getColumnIndex("server")));
				mWebRTC_Pack[4] = serviceCursor.getString((serviceCursor.getColumnIndex("stun_server")));
				// getUserDisplayName returns "", a built name or "(Username)", so this slot is
				// never null.
				mWebRTC_Pack[5] = getUserDisplayName();

				// Validate the StringArray is full before we move on
				bGotValidServiceData = true;
				// Any null column from the service row, for example a missing stun_server, makes
				// the whole pack invalid.
				for (int i = 0; i < mWebRTC_Pack.length; i++) {
					if (mWebRTC_Pack[i] == null) {
						bGotValidServiceData = false;
						break;
					}
				}
				if (bGotValidServiceData) {
					serviceCursor.close();
				}
			} else {
				serviceCursor.close();
			}
			dbConnector.close();
		}
		return bGotValidServiceData;
	}

	/**
	 * The questionnaire is downloaded only when none is stored for the claim. Without an auth code
	 * row nothing is requested and the sync spinner is closed again.
	 */
	private void checkQuestionnaire() {
		if (!checkQuestDownloaded()) {

			// Show a busy spinner whilst syncing
			StaticPopups.showBusySpinner("Syncing Questionnaire..", false, mActivity, mThemePack);
			// get AuthCode

			mDBCon.open();
			Cursor authCursor = mDBCon.getAuth(mClaimRef);
			if (authCursor.moveToFirst()) {

				String authCode = authCursor.getString(authCursor.getColumnIndex("auth_code"));
				authCursor.close();
				mDBCon.close();
				Quest_Connector questConnector = new Quest_Connector(mContext);
				// The request completes through Quest_Interface, which cancels the spinner on both
				// success and error. The database is closed before the call.
				questConnector.getInitialQuestionnaire(new Quest_Interface(),new String[]{mClaimRef, authCode});
			} else {
				authCursor.close();
				mDBCon.close();
				StaticPopups.cancelBusySpinner();
			}
		}
		else {
			Log.i("LANLARA B2C","ALREADY GOT QA");
		}
	}

	/**
	 * Receives the result of the questionnaire download started in checkQuestionnaire. On success
	 * it may fill in the customer name; on error it forces a logout back to the login screen.
	 */
	private class Quest_Interface implements Quest_Callback_Interface {

		@Override
		public void questionAvailable(String guid) throws JSONException {
			// Fill in the user name from the questionnaire's personal details
			if (mTitleTextViewLeft.getText().length() <= 0) {
				mDBCon.open();
				// Reads the PersonalDetails elements with parent id 3 for the claim. Each row
				// carries an element name and its values.
				Cursor updateCustomerCursor = mDBCon.getQuest_ElementsForSectionWithParentId("PersonalDetails", mClaimRef, 3);
				if (updateCustomerCursor.moveToFirst()) {

					JSONArray resultSet = new JSONArray();
					JSONObject customerDetails = new JSONObject();

					do {
						if (updateCustomerCursor.getString(updateCustomerCursor.getColumnIndex("element")).equals("Title")) {
							JSONObject rowObject = new JSONObject();
							String usertitle = updateCustomerCursor.getString(updateCustomerCursor.getColumnIndex("element_values"));

							// A Title row is stored under Key "Handle". A title of "Mr" becomes
							// {"Key":"Handle","Label":"Title","Value":"Mr"} inside the "Elements"
							// array.
							rowObject.put("Key","Handle");
							rowObject.put("Label","Title");
							rowObject.put("Value",usertitle);
							resultSet.put(rowObject);
						}
						if (updateCustomerCursor.getString(updateCustomerCursor.getColumnIndex("element")).equals("Firstname")) {
							JSONObject rowObject = new JSONObject();
							String userfirstname = updateCustomerCursor.getString(updateCustomerCursor.getColumnIndex("element_values"));

							rowObject.put("Key","Firstname");
							rowObject.put("Label","Firstname");
							rowObject.put("Value",userfirstname);
							resultSet.put(rowObject);
						}
						if (updateCustomerCursor.getString(updateCustomerCursor.getColumnIndex("element")).equals("Surname")) {
							JSONObject rowObject = new JSONObject();
							String usersurname = updateCustomerCursor.getString(updateCustomerCursor.getColumnIndex("element_values"));

							rowObject.put("Key","Surname");
							rowObject.put("Label","Surname");
							rowObject.put("Value",usersurname);
							resultSet.put(rowObject);
						}
					} while (updateCustomerCursor.moveToNext());

					customerDetails.put("Elements",resultSet);

					updateCustomerCursor.close();
					mDBCon.close();

					// Hands the assembled {"Elements":[...]} object to
					// Login_Processor.parseCustomer for this claim. The next line then rebuilds
					// the toolbar name through getUserDisplayName, which reads the customer table.
					Login_Processor.parseCustomer(customerDetails, null, mContext, mClaimRef);

					mTitleTextViewLeft.setText(getUserDisplayName());

				}
				updateCustomerCursor.close();
				mDBCon.close();
			}

			// Reached on every successful callback, including when the name was already present.
			StaticPopups.cancelBusySpinner();
		}

		@Override
		public void error(String errorMessage) {
			StaticPopups.cancelBusySpinner();
			logout();
			launchLogin();
			StaticPopups.showToastMessage("(Auto Logout) "+errorMessage, mContext, mThemePack, Toast.LENGTH_LONG);
			finish();
		}
	}

	/**
	 * Returns true when at least one questionnaire row exists for mClaimRef. The connection is
	 * closed on both paths.
	 */
	private boolean checkQuestDownloaded() {
		mDBCon.open();
		Cursor questCursor = mDBCon.getQuest(mClaimRef);
		if (questCursor.moveToFirst()) {
			questCursor.close();
			mDBCon.close();
			return true;
		} else {
			questCursor.close();
			mDBCon.close();
			return false;
		}
	}

	/**
	 * Builds the Submit button once. setNewLogoCommand(COMMAND_SUBMIT) later places it in
	 * mLogoFrame. Taps do nothing unless the current fragment supplied forward comms.
	 */
	private void setupLogoAlt_Submit(final Context context, final float scale) {
		mLogo_Alt_Submit = new SVGButton(context, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_YOURCLAIM, mAIWomanLogoSizeInPixels_AltCommands, mThemePack.mSVGButtonBack, 0);
		mLogo_Alt_Submit.addLabel("Submit", mThemePack, 1.1f);
		mLogo_Alt_Submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mFragmentForwardComms != null) {
					// Press feedback: jumps to the theme's start alpha and scale, then animates
					// toward its end values.
					view.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
					view.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
					view.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom);
					view.animate().scaleX(mThemePack.mAnim_Buttons.mScaleTo)
								.scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount)
								.scaleY(mThemePack.mAnim_Buttons.mScaleTo)
								.scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount)
								.alpha(mThemePack.mAnim_Buttons.mAlphaTo)
								.alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount)
								.setDuration(mThemePack.mAnim_Buttons.mDuration)
								.setStartDelay(mThemePack.mAnim_Buttons.mStartOffset)
								.setInterpolator(mThemePack.mAnim_Buttons.mInterpolator)
								.start();
					submitButtonPressed();
				}
			}
		});
	}

	/**
	 * Tells the current fragment that the logo button was pressed, then plays the
	 * submission-confirm avatar sequence with early stop forced. mFragmentForwardComms must be
	 * non-null when this is called.
	 */
	public void submitButtonPressed() {
		mFragmentForwardComms.processNewEvent(Fragment_ForwardComms.EVENT.LOGO_BUTTON_PRESSED);
		playSequence(mQuestSubmission_Confirm_SequenceID, true);
	}

	/**
	 * Builds the Back button that setNewLogoCommand(COMMAND_BACK) places in mLogoFrame. Like
	 * Submit, it acts only while a fragment has supplied forward comms.
	 */
	private void setupLogoAlt_Back(final Context context, final float scale) {
		mLogo_Alt_Back = new SVGButton(context, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_YOURCLAIM, mAIWomanLogoSizeInPixels_AltCommands, mThemePack.mSVGButtonBack, 0);
		mLogo_Alt_Back.addLabel("Back", mThemePack, 1.1f);

		mLogo_Alt_Back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mFragmentForwardComms != null) {
					view.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
					view.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
					view.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom);
					view.animate().scaleX(mThemePack.mAnim_Buttons.mScaleTo)
								.scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount)
								.scaleY(mThemePack.mAnim_Buttons.mScaleTo)
								.scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount)
								.alpha(mThemePack.mAnim_Buttons.mAlphaTo)
								.alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount)
								.setDuration(mThemePack.mAnim_Buttons.mDuration)
								.setStartDelay(mThemePack.mAnim_Buttons.mStartOffset)
								.setInterpolator(mThemePack.mAnim_Buttons.mInterpolator)
								.start();
					mFragmentForwardComms.processNewEvent(Fragment_ForwardComms.EVENT.LOGO_BUTTON_PRESSED);
					// After forwarding the press, the avatar plays its greet animation.
					runAnimation(AvatarHelper.AVATAR_ANIMS.GREET);
				}
			}
		});

	}

	/**
	 * Returns a centred wrapper holding a menu-bar-sized Help button. A tap animates the button
	 * and opens the help fragment.
	 */
	private LinearLayout addHelpButton(final Context context, final float scale) {

		LinearLayout yourclaimLayout = new LinearLayout(context);
		yourclaimLayout.setGravity(Gravity.CENTER);
		yourclaimLayout.setClipChildren(false);
		mHelpButton = new SVGButton(context, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_YOURCLAIM, mMenuBarButtonSize, mThemePack.mSVGButtonBack, 0);
		mHelpButton.addLabel("Help", mThemePack, 0.7f);

		mHelpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
				view.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
				view.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom);
				view.animate().scaleX(mThemePack.mAnim_Buttons.mScaleTo)
							.scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount)
							.scaleY(mThemePack.mAnim_Buttons.mScaleTo)
							.scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount)
							.alpha(mThemePack.mAnim_Buttons.mAlphaTo)
							.alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount)
							.setDuration(mThemePack.mAnim_Buttons.mDuration)
							.setStartDelay(mThemePack.mAnim_Buttons.mStartOffset)
							.setInterpolator(mThemePack.mAnim_Buttons.mInterpolator)
							.start();
				// Together with the same check in displayFragment, this stops help from reopening
				// over itself, which would record help as its own return target.
				if (mCurrentFragment != FRAGMENT_HELP) {
					displayFragment(FRAGMENT_HELP);
				}
			}
		});
		yourclaimLayout.addView(mHelpButton);
		return yourclaimLayout;
	}

	/**
	 * Starts the login activity and closes this one.
	 */
	private void launchLogin() {
		startActivity(new Intent(this, Activity_Avatar_Login.class));
		finish();
	}

	/**
	 * Sizes the logo and the avatar frame at 20.5% of the reference dimension, with a 1% margin.
	 * For 1280 px: 262 px boxes, 12 px margins and 6 px padding (half the margin, via the right
	 * shift).
	 */
	private void setupWomanLogo(final LinearLayout container, final int sizeAvailablePixels, final Context context, final boolean landscape) {
		int iSizeInPixels = (int) (sizeAvailablePixels * 0.205f);
		mAIWomanLogoSizeInPixels = (int) (sizeAvailablePixels * 0.205f);
		int iMarginInPixels = (int) (sizeAvailablePixels * 0.01f);
		container.addView(addLogo(context, iSizeInPixels, iMarginInPixels >> 1, iMarginInPixels, iMarginInPixels, landscape));
		container.addView(addAIWoman(context, iMarginInPixels >> 1, iMarginInPixels, iMarginInPixels, landscape));
	}

	/**
	 * Static accessor for the brand chosen in the most recent onCreate; it can be null before any
	 * package name has matched.
	 */
	public static ThemeManager.PRESET_BRAND getPresetBrand() {
		return mPresetAppBrand;
	}

	/**
	 * Builds "title initial surname" from the customer row for mClaimRef, skipping empty parts.
	 * For example "Mr", "Abc", "Xyz" gives "Mr A Xyz". Null columns count as empty. With no
	 * customer row it returns "(Username)".
	 */
	private String getUserDisplayName() {
		String username = "";
		// Get DBCursor
		mDBCon.open();
		Cursor customerCursor = mDBCon.getCustomer(mClaimRef);

		if (customerCursor.moveToFirst()) {
			// Get Display Name
			String sCustomerTitle = customerCursor.getString(customerCursor.getColumnIndex("customer_title"));
			String sCustomerFirstname = customerCursor.getString(customerCursor.getColumnIndex("customer_firstname"));
			String sCustomerSurname = customerCursor.getString(customerCursor.getColumnIndex("customer_surname"));
			if (sCustomerTitle == null) sCustomerTitle = "";
			if (sCustomerFirstname == null) sCustomerFirstname = "";
			if (sCustomerSurname == null) sCustomerSurname = "";
			if (sCustomerTitle != null && sCustomerTitle.length() > 0) username += sCustomerTitle;
			if (sCustomerFirstname != null && sCustomerFirstname.length() > 0) {
				if (username.length() > 0) username += " ";
				// Only the first letter of the first name is used.
				username += sCustomerFirstname.substring(0, 1);
			}
			if (sCustomerSurname != null && sCustomerSurname.length() > 0) {
				if (username.length() > 0) username += " ";
				username += sCustomerSurname;
			}
			// Collapses one run of two spaces, such as a double space carried in from a stored
			// title or surname.
			username = username.replace("  ", " ");
		} else {
			username = "(Username)";
		}
		customerCursor.close();
		mDBCon.close();
		return username;
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPause() {
		// Clearing the guard here lets a new live-assist call start after the user returns.
		bAttemptingStartCall = false;
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Leave the help screen: a recreated activity returns to the fragment it was opened from
		if (mCurrentFragment == FRAGMENT_HELP && mStoredHelpBackFragment >= 0) {
			mCurrentFragment = mStoredHelpBackFragment;
		}
		super.onDestroy();
		stop(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		bAttemptingStartCall = false;
		// Lets the screen follow the device sensor's orientation each time the activity resumes.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

	}

	/**
	 * Switches screens only when the id differs from the one shown, which avoids rebuilding the
	 * same fragment and re-recording the help return target.
	 */
	private void displayFragment(int position) {
		if (position != mCurrentFragment) {
			// Change Screen
			setDisplay(position, mClaimRef);
		}
	}

	@Override
	public void processNewEvent(Fragment_CallBack.EVENT event) {
		// Received New Event From Children
		switch (event) {
			case SWITCH_FRAGMENT_QUESTIONNAIRE:
				// Unlike the other switches, this calls setDisplay directly, so the questionnaire
				// is rebuilt even when it is already showing.
				setDisplay(FRAGMENT_QUESTIONNAIRE, mClaimRef);
				break;
			case SWITCH_FRAGMENT_HOME:
				// Restores the brand image in the logo slot before returning home.
				setNewLogoCommand(Logo_Alt_Commands.COMMAND_LOGO);
				displayFragment(FRAGMENT_HOME);
				break;
			case SWITCH_FRAGMENT_QUESTIONNAIRE_SUBMISSION:
				displayFragment(FRAGMENT_QUESTIONNAIRE_SUBMISSION);
				break;
			case SWITCH_FRAGMENT_MESSAGES:
				displayFragment(FRAGMENT_MESSAGES);
				break;
			case SWITCH_FRAGMENT_STATUS:
				displayFragment(FRAGMENT_STATUS);
				break;
			case SWITCH_FRAGMENT_HELP:
				displayFragment(FRAGMENT_HELP);
				break;
			case SWITCH_FRAGMENT_HELP_BACK:
				// Ignored when no valid return fragment was recorded.
				if (mStoredHelpBackFragment >= 0) {
					displayFragment(mStoredHelpBackFragment);
				}
				break;
			case LOGO_BUTTON_SET_COMMAND_SUBMIT:
				// For one specific package the submit action moves to a layout button, which is
				// shown and wired to submitButtonPressedCallBack. For every other package the logo
				// slot switches to the Submit button.
				switch (getPackageName()) {
					case "com.lanlara.b2c.imperial":
						Button submitButton = (Button) findViewById(R.id.submitButton);
						if (submitButton != null) {
							submitButton.setVisibility(View.VISIBLE);

							submitButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									submitButtonPressedCallBack();
								}
							});
						}
						break;

					default:
						setNewLogoCommand(Logo_Alt_Commands.COMMAND_SUBMIT);
						break;
				}
				break;
			case LOGO_BUTTON_SET_COMMAND_SUBMISSION_COMPLETE:
				setNewLogoCommand(Logo_Alt_Commands.COMMAND_SUBMISSION_COMPLETE);
				break;
			case LOGO_BUTTON_SET_COMMAND_BACK:
				setNewLogoCommand(Logo_Alt_Commands.COMMAND_BACK);
				break;
			case LOGO_BUTTON_SET_COMMAND_DEFAULT:
				// Returns the submit control to its resting state. The layout button is hidden in
				// both branches, and packages other than the special one also restore the brand
				// image in the logo slot.
				Button submitButton = (Button) findViewById(R.id.submitButton);
				switch (getPackageName()) {
					case "com.lanlara.b2c.imperial":
						if (submitButton != null) {
							submitButton.setVisibility(View.INVISIBLE);

							submitButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									submitButtonPressedCallBack();
								}
							});
						}
						break;

					default:
						setNewLogoCommand(Logo_Alt_Commands.COMMAND_LOGO);

						if (submitButton != null) {
							submitButton.setVisibility(View.INVISIBLE);

							submitButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									submitButtonPressedCallBack();
								}
							});
						}
						break;
				}

				break;
			case LAUNCH_LIVE_ASSIST:
				// The call itself is started from processNewEvent(EVENT, Rect), which carries the screen co-ordinates
				Logging.Log("Live Assist pressed", mContext);
				break;
			case LAUNCH_VIRTUAL_VISIT:
				Logging.Log("Virtual Visit button pressed", mContext);
				// The full-screen call has no start guard, unlike the live-assist overload below.
				Activity_WebRTC.launch(mActivity, mThemePack, mWebRTC_Pack);
				break;
			case LOG_OUT:
				Logging.Log("Logout pressed", mContext);
				logout();
				launchLogin();
				// Reset so the next instance starts on home rather than restoring this screen.
				mCurrentFragment = -1;
				finish();
			default:
		}

	}

	@Override
	public void processNewEvent(Fragment_CallBack.EVENT event, Rect data) {
		switch (event) {
			case LAUNCH_LIVE_ASSIST:
				if (!bAttemptingStartCall) {
					bAttemptingStartCall = true;
					// Get our fullscreen Rects
					int[] offsetLocationWoman = new int[2];
					int[] offsetLocationLogo = new int[2];
					// Absolute screen positions of both panels. The views must already be laid
					// out, or the positions and sizes are zero.
					mAIWomanFrame.getLocationOnScreen(offsetLocationWoman);
					mLogoFrame.getLocationOnScreen(offsetLocationLogo);
					Rect rAvatarFrameFullScreen = new Rect();
					Rect rLogoFrameFullScreen = new Rect();
					if (mLandscape) {
						rAvatarFrameFullScreen.set(
								offsetLocationLogo[0],
								offsetLocationLogo[1],
								offsetLocationLogo[0] + (int) (mLogoLayout.getWidth() * mScale),
								offsetLocationLogo[1] + (int) (mLogoLayout.getHeight() * mScale));
						rLogoFrameFullScreen.set(
								offsetLocationWoman[0],
								offsetLocationWoman[1],
								offsetLocationWoman[0] + (int) (mLogoLayout.getWidth() * mScale),
								offsetLocationLogo[1] + (int) (mLogoLayout.getHeight() * mScale));

					} else {
						rAvatarFrameFullScreen.set(
								offsetLocationLogo[0],
								offsetLocationLogo[1],
								offsetLocationLogo[0] + (int) (mLogoLayout.getWidth() * mScale),
								offsetLocationLogo[1] + (int) (mLogoLayout.getHeight() * mScale));
						rLogoFrameFullScreen.set(
								offsetLocationWoman[0],
								offsetLocationWoman[1],
								offsetLocationWoman[0] + (int) (mLogoLayout.getWidth() * mScale),
								offsetLocationLogo[1] + (int) (mLogoLayout.getHeight() * mScale));
					}
					// Passes both screen rectangles, the tapped rectangle and the orientation to
					// the mini call activity, together with the call settings pack.
					Activity_WebRTC_Mini.launch(this, mThemePack, mWebRTC_Pack, rAvatarFrameFullScreen, rLogoFrameFullScreen, data, mLandscape);
				}
		}

	}

	@Override
	public void submitButtonPressedCallBack() {
		submitButtonPressed();
	}

	/**
	 * Replaces the logo slot's content when the command changes, fading the new view in over one
	 * second. COMMAND_SUBMIT also starts the flashing outer animation, and
	 * COMMAND_SUBMISSION_COMPLETE shows a text label on the dark theme colour.
	 */
	private void setNewLogoCommand(final Logo_Alt_Commands command) {
		if (mCurrentLogoCommand != command) {
			mCurrentLogoCommand = command;
			// Emptying the frame first detaches the reused views; Android refuses to add a view
			// that still has a parent.
			mLogoFrame.removeAllViews();

			switch (mCurrentLogoCommand) {
				case COMMAND_LOGO:
					FrameLayout.LayoutParams layoutParamsLogo = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
					layoutParamsLogo.gravity = Gravity.CENTER;
					// Starts from fully transparent so the fade below is visible.
					mLogoImage.setAlpha(0);
					mLogoFrame.addView(mLogoImage, layoutParamsLogo);
					mLogoImage.animate()
							.setDuration(1000)
							.setStartDelay(0)
							.alpha(1.0f)
							.alphaBy(1.0f)
							.setInterpolator(new DecelerateInterpolator())
							.start();
					mLogoLayout.setBackgroundColor(Color.TRANSPARENT);
					break;
				case COMMAND_BACK:
					FrameLayout.LayoutParams layoutParamsBack = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					layoutParamsBack.gravity = Gravity.CENTER;
					mFlashingAnimation.reset();
					mLogo_Alt_Back.setAlpha(0);
					mLogoFrame.addView(mLogo_Alt_Back, layoutParamsBack);
					mLogo_Alt_Back.animate()
							.setDuration(1000)
							.alpha(1.0f)
							.alphaBy(1.0f)
							.setInterpolator(new DecelerateInterpolator())
							.start();
					mLogoLayout.setBackgroundColor(Color.TRANSPARENT);
					break;
				case COMMAND_SUBMIT:
					FrameLayout.LayoutParams layoutParamsSubmit = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					layoutParamsSubmit.gravity = Gravity.CENTER;
					mLogo_Alt_Submit.setAlpha(0);
					mLogoFrame.addView(mLogo_Alt_Submit, layoutParamsSubmit);
					mLogo_Alt_Submit.animate()
							.setDuration(1000)
							.alpha(1.0f)
							.alphaBy(1.0f)
							.setInterpolator(new DecelerateInterpolator())
							.start();

					// Reset so the flashing effect restarts from its beginning each time Submit
					// appears.
					mFlashingAnimation.reset();
					mLogo_Alt_Submit.startOuterAnimation(mFlashingAnimation);
					mLogoLayout.setBackgroundColor(Color.TRANSPARENT);
					break;
				case COMMAND_SUBMISSION_COMPLETE:
					// Shows the "Submission Complete" label and gives the logo panel the dark
					// theme background, which the other commands reset to transparent.
					FrameLayout.LayoutParams layoutParamsComplete = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
					layoutParamsComplete.gravity = Gravity.CENTER;
					mLogoImage.setAlpha(0);
					TextView vComplete = new TextView(mContext);
					vComplete.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
					vComplete.setText("Submission\nComplete");
					vComplete.setTextColor(mThemePack.mTextColourSilver);
					vComplete.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
					vComplete.setGravity(Gravity.CENTER);
					mLogoFrame.addView(vComplete, layoutParamsComplete);
					mLogoImage.animate()
							.setDuration(1000)
							.setStartDelay(0)
							.alpha(1.0f)
							.alphaBy(1.0f)
							.setInterpolator(new DecelerateInterpolator())
							.start();
					mLogoLayout.setBackgroundColor(mThemePack.mThemeColourDark);
					break;

			}
		}
	}

	@Override
	public void Avatar_PlaySequence(String guid, boolean forceEarlyStop) {
		playSequence(guid, forceEarlyStop);
	}

	@Override
	public void RunAnimation(AvatarHelper.AVATAR_ANIMS animCode) {
		runAnimation(animCode);
	}

	@Override
	public void Avatar_PlaySequenceData(String atomID, String dataString) {
		playSequenceWithData(dataString, atomID);
	}

	/**
	 * Builds the fragment for the given id, sets the right-hand toolbar title and swaps the
	 * fragment into frame_container. The title is hidden first and then animated in with the
	 * theme's text animation.
	 */
	private void setDisplay(final int position, final String data) {
		// update the main content by replacing fragments
		Fragment fragment = null;
		// Cleared first so that only the screens that supply forward comms leave it set.
		mFragmentForwardComms = null;

		mTitleTextViewRight.setAlpha(0.0f);

		switch (position) {
			case FRAGMENT_HOME:
				fragment = Fragment_Home.createFragment(this, mThemePack, data);
				// Home shows a brand-specific title. A brand with no case here leaves the previous
				// text.
				switch (mPresetAppBrand) {
					case BRAND_LANLARA:
						mTitleTextViewRight.setText("LanlaRa");
						break;
					case BRAND_CRAWFORDS:
						mTitleTextViewRight.setText("Crawford Live");
						break;
					case BRAND_CRAWFORDS_IQ:
						mTitleTextViewRight.setText("Crawford IQ Live");
						break;
					case BRAND_BROADSPIRE:
						mTitleTextViewRight.setText("Broadspire Live");
						break;
					case BRAND_IMPERIAL:
						mTitleTextViewRight.setText("Imperial EVA");
						break;
					case BRAND_TIG:
						mTitleTextViewRight.setText("MyProperty Live");
						break;
					case BRAND_DAVIES:
						mTitleTextViewRight.setText("My Claim");
						break;
				}
				break;
			case FRAGMENT_QUESTIONNAIRE:
				fragment = Fragment_Quest.createFragment(this, mThemePack, data);
				mFragmentForwardComms = ((Fragment_Quest) fragment).getForwardComms();
				mTitleTextViewRight.setText("Your Claim");
				break;
			case FRAGMENT_QUESTIONNAIRE_SUBMISSION:
				fragment = Fragment_Quest_Submission.createFragment(this, mThemePack, data);
				mFragmentForwardComms = ((Fragment_Quest_Submission) fragment).getForwardComms();
				mTitleTextViewRight.setText("Submission");
				break;
			case FRAGMENT_MESSAGES:
				fragment = Fragment_Messages.createFragment(this, mThemePack, data);
				mTitleTextViewRight.setText("Messages");
				break;
			case FRAGMENT_STATUS:
				fragment = Fragment_Status.createFragment(this, mThemePack, data);
				mTitleTextViewRight.setText("Status");
				break;
			case FRAGMENT_HELP:
				// Records the screen shown before help, read by back, SWITCH_FRAGMENT_HELP_BACK
				// and onDestroy.
				mStoredHelpBackFragment = mCurrentFragment;
				fragment = Fragment_Help.createFragment(this, mThemePack, data);
				mFragmentForwardComms = ((Fragment_Help) fragment).getForwardComms();
				mTitleTextViewRight.setText("Help");
				break;
			default:
				break;
		}
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		// The first fragment of a session appears without the enter and exit animations.
		if (mCurrentFragment != -1) {
			// Don't Animate If We Haven't Got A Previous Fragment
			// Set Animations Before Change Fragment
			transaction.setCustomAnimations(R.animator.fragment_enter, R.animator.fragment_exit);
		}
		// Stored before the commit. Because the field is static, a recreated activity restores
		// this screen.
		mCurrentFragment = position;
		// Change Fragment
		transaction.replace(R.id.frame_container, fragment);
		// Complete Transaction
		transaction.commit();

		mTitleTextViewRight.setAlpha(mThemePack.mAnim_TextViews.mAlphaFrom);
		mTitleTextViewRight.setScaleX(mThemePack.mAnim_TextViews.mScaleFrom);
		mTitleTextViewRight.setScaleY(mThemePack.mAnim_TextViews.mScaleFrom);
		mTitleTextViewRight.animate()
				.scaleX(mThemePack.mAnim_TextViews.mScaleTo)
				.scaleXBy(mThemePack.mAnim_TextViews.mScaleAmount)
				.scaleY(mThemePack.mAnim_TextViews.mScaleTo)
				.scaleYBy(mThemePack.mAnim_TextViews.mScaleAmount)
				.alpha(mThemePack.mAnim_TextViews.mAlphaTo)
				.alphaBy(mThemePack.mAnim_TextViews.mAlphaAmount)
				.setDuration(mThemePack.mAnim_TextViews.mDuration)
				.setStartDelay(mThemePack.mAnim_TextViews.mStartOffset)
				.setInterpolator(mThemePack.mAnim_TextViews.mInterpolator)
				.start();
	}

	/**
	 * Without the super call the framework stores no view or fragment state. A recreated activity
	 * rebuilds its screen from the static mCurrentFragment instead.
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// Intentionally saves no state
	}

	@Override
	public void onBackPressed() {
		switch (mCurrentFragment) {
			case FRAGMENT_HOME:
				// On the homescreen going back logs out and closes the activity
				super.onBackPressed();
				stop(null);
				logout();
				finish();
				break;

			case FRAGMENT_QUESTIONNAIRE:
				setNewLogoCommand(Logo_Alt_Commands.COMMAND_LOGO);
				displayFragment(FRAGMENT_HOME);
				break;
			case FRAGMENT_QUESTIONNAIRE_SUBMISSION:
				displayFragment(FRAGMENT_QUESTIONNAIRE);
				break;
			case FRAGMENT_MESSAGES:
				displayFragment(FRAGMENT_HOME);
				break;
			case FRAGMENT_STATUS:
				displayFragment(FRAGMENT_HOME);
				break;
			case FRAGMENT_HELP:
				if (mStoredHelpBackFragment >= 0) {
					displayFragment(mStoredHelpBackFragment);
				} else {
					displayFragment(FRAGMENT_HOME);
				}
				break;
			default:
				super.onBackPressed();
				stop(null);
				logout();
				finish();
				break;
		}
		// Any back press also clears the call guard.
		bAttemptingStartCall = false;
	}

	/**
	 * Builds the dark avatar panel: a RelativeLayout holding the avatar frame with a transparent
	 * tap-catching layer on top, and a hint label below. With a 12 px margin, portrait margins are
	 * 12, 12, 12, 6 and landscape margins are 24, 12, 12, 12.
	 */
	private LinearLayout addAIWoman(final Context context, final int iAIWomanLogoPaddingInPixels, final int iMarginHorizontalInPixels, final int iMarginVerticalInPixels, final boolean landscape) {
		// Hold the woman in a frame so we can overlay below the tap to talk element
		mWomanLayout = new LinearLayout(context);
		mWomanLayout.setBackgroundColor(mThemePack.mThemeColourDark);
		mWomanLayout.setPadding(iAIWomanLogoPaddingInPixels, iAIWomanLogoPaddingInPixels, iAIWomanLogoPaddingInPixels, iAIWomanLogoPaddingInPixels);
		mWomanLayout.setGravity(Gravity.CENTER);
		mWomanLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		if (!landscape) params.setMargins(iMarginHorizontalInPixels, iMarginVerticalInPixels, iMarginHorizontalInPixels, iMarginVerticalInPixels >> 1);
		else params.setMargins(iMarginHorizontalInPixels << 1, iMarginVerticalInPixels, iMarginVerticalInPixels, iMarginVerticalInPixels);
		mWomanLayout.setLayoutParams(params);

		mAIWomanFrame = new FrameLayout(context);
		RelativeLayout.LayoutParams womanparams = new RelativeLayout.LayoutParams(mAIWomanLogoSizeInPixels, mAIWomanLogoSizeInPixels);
		mAIWomanFrame.setLayoutParams(womanparams);
		mAIWomanFrame.requestDisallowInterceptTouchEvent(true);

		// This Frame will let us have two simultaneous objects that can be clicked through on, and we can set different onClick events
		final RelativeLayout avatarLayout = new RelativeLayout(context);
		avatarLayout.setLayoutParams(womanparams);

		LinearLayout invisibleAvatarFrame = new LinearLayout(context);
		invisibleAvatarFrame.setOrientation(LinearLayout.VERTICAL);
		invisibleAvatarFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));			// Invisible layout catching taps on the avatar
		invisibleAvatarFrame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				v.setAlpha(mThemePack.mAnim_AvatarClick.mAlphaFrom);
				v.setScaleX(mThemePack.mAnim_AvatarClick.mScaleFrom);
				v.setScaleY(mThemePack.mAnim_AvatarClick.mScaleFrom);
				v.animate().scaleX(mThemePack.mAnim_AvatarClick.mScaleTo)
							.scaleXBy(mThemePack.mAnim_AvatarClick.mScaleAmount)
							.scaleY(mThemePack.mAnim_AvatarClick.mScaleTo)
							.scaleYBy(mThemePack.mAnim_AvatarClick.mScaleAmount)
							.alpha(mThemePack.mAnim_AvatarClick.mAlphaTo)
							.alphaBy(mThemePack.mAnim_AvatarClick.mAlphaAmount)
							.setDuration(mThemePack.mAnim_AvatarClick.mDuration)
							.setStartDelay(mThemePack.mAnim_AvatarClick.mStartOffset)
							.setInterpolator(mThemePack.mAnim_AvatarClick.mInterpolator)
							.start();

				// The reaction depends on the screen. Home replays the welcome sequence, the
				// questionnaire is told about the tap, submission plays the confirm sequence, and
				// the other screens play the uncertain animation.
				switch (mCurrentFragment) {
					case FRAGMENT_HOME:
						// clicking the Avatar on the Main Menu page triggers welcome Audio Message
						playSequence(mWelcomeMainMenu_SequenceID, false);
						break;
					case FRAGMENT_QUESTIONNAIRE:
						// clicking the Avatar on the Questionnaire page is forwarded to the questionnaire
						if (mFragmentForwardComms != null)
							mFragmentForwardComms.processNewEvent(Fragment_ForwardComms.EVENT.WOMAN_BUTTON_PRESSED);
						break;
					case FRAGMENT_QUESTIONNAIRE_SUBMISSION:
						// clicking the Avatar on the Submission page asks for confirmation to submit the questionnaire
						playSequence(mQuestSubmission_Confirm_SequenceID, false);
						break;
					case FRAGMENT_MESSAGES:
						runAnimation(AvatarHelper.AVATAR_ANIMS.UNCERTAIN);
						break;
					case FRAGMENT_STATUS:
						runAnimation(AvatarHelper.AVATAR_ANIMS.UNCERTAIN);
						break;
					case FRAGMENT_HELP:
						runAnimation(AvatarHelper.AVATAR_ANIMS.UNCERTAIN);
						break;
				}
			}
		});
		TextView helpTextView = new TextView(this);
		helpTextView.setText("Tap Me To Talk Again");
		helpTextView.setTextColor(Color.WHITE);
		// The hint text is 10 px larger than the theme's tiny font size.
		helpTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeTiny + 10.0f);
		helpTextView.setGravity(Gravity.BOTTOM);

		avatarLayout.addView(mAIWomanFrame);
		avatarLayout.addView(invisibleAvatarFrame);

		mWomanLayout.addView(avatarLayout);
		mWomanLayout.addView(helpTextView);

		mWomanLayout.setFocusableInTouchMode(true);
		mWomanLayout.requestFocus();

		return mWomanLayout;
	}

	/**
	 * Reapplies the panel, toolbar and background colours from mThemePack. The theme pack must
	 * already hold the new theme when this is called.
	 */
	private void updateThemedViews() {
		mWomanLayout.setBackgroundColor(mThemePack.mThemeColourDark);
		vMainToolBar.setBackgroundColor(mThemePack.mThemeColourDark);
		mLogoLayout.setBackgroundColor(Color.TRANSPARENT);
		mMainLayout.setBackgroundResource(mThemeManager.getCurrentBackgroundResourceID());
	}

	/**
	 * Builds the transparent logo panel around mLogoFrame, the slot that setNewLogoCommand swaps.
	 * It starts with the brand image at the given square size.
	 */
	private LinearLayout addLogo(final Context context, final int iAIWomanLogoSizeInPixels, final int iAIWomanLogoPaddingInPixels, final int iMarginHorizontalInPixels, final int iMarginVerticalInPixels, boolean landscape) {
		// Create the brand logo and button
		mLogoLayout = new LinearLayout(context);
		mLogoLayout.setBackgroundColor(Color.TRANSPARENT);
		mLogoLayout.setPadding(iAIWomanLogoPaddingInPixels, iAIWomanLogoPaddingInPixels, iAIWomanLogoPaddingInPixels, iAIWomanLogoPaddingInPixels);
		mLogoLayout.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams logoLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		if (!landscape) logoLayoutParams.setMargins(iMarginHorizontalInPixels, iMarginVerticalInPixels, iMarginHorizontalInPixels, iMarginVerticalInPixels >> 1);
		else logoLayoutParams.setMargins(iMarginHorizontalInPixels << 1, iMarginVerticalInPixels, iMarginVerticalInPixels, iMarginVerticalInPixels);
		mLogoLayout.setLayoutParams(logoLayoutParams);

		mLogoFrame = new FrameLayout(context);

		mLogoImage = new ImageView(context);

		mLogoImage.setAdjustViewBounds(true);
		mLogoImage.setLayoutParams(new LinearLayout.LayoutParams(iAIWomanLogoSizeInPixels, iAIWomanLogoSizeInPixels));
		mLogoImage.setImageResource(mThemePack.mBrandResourceID);
		mLogoFrame.addView(mLogoImage);

		LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(iAIWomanLogoSizeInPixels, iAIWomanLogoSizeInPixels);
		mLogoLayout.addView(mLogoFrame, logoParams);

		// Registering an empty listener makes the frame clickable, so taps on it are consumed
		// without any action.
		mLogoFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {}
		});
		// The brand image fades in over 1.7 s after a 1 s delay.
		mLogoImage.setAlpha(0);
		mLogoImage.animate()
				.setDuration(1700)
				.setStartDelay(1000)
				.setInterpolator(new DecelerateInterpolator())
				.alpha(1.0f)
				.alphaBy(1.0f)
				.start();

		return mLogoLayout;
	}

}
