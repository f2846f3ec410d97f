/*
 * Runs the login screen: it lays out a themed form for a claim reference and PIN, with a brand
 * logo and an optional animated avatar, all sized against the display's longest side. A settings
 * dialog holds the server address and a secure toggle that picks the protocol. Tapping Login
 * checks the fields in turn, shows a spinner and hands the reference, PIN and assembled server URL
 * to Login_Connector. Its callbacks clear the shared busy flag and either open the main activity,
 * ask for terms acceptance or play a retry sequence. The theme pack must exist before the settings
 * dialog is built, and the dialog before any login tap, because the login reads its fields.
 */
package com.lanlara.b2c.Login;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlara.b2c.Activity_B2C;
import com.lanlara.b2c.Avatar.Activity_Avatar;
import com.lanlara.b2c.Avatar.AvatarHelper;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Login.DataManager.Login_Connector;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Security.SecurePreferences;
import com.lanlara.b2c.Security.Sha1Hash;
import com.lanlara.b2c.Theme.ThemeManager;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.SVGButton;
import com.lanlara.b2c.Widgets.StaticPopups;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Inherits from Activity_Avatar, which supplies the playSequence, runAnimation, stop and
 * initializeAvatar calls and the m*_SequenceID values used here.
 */
public class Activity_Avatar_Login extends Activity_Avatar
{
    /**
     * Ratio of the display's longest side to 1280 px, recomputed on every view rebuild; it sizes
     * the login button (120 * scale), the settings cog (80 * scale), the spinner (32 * scale) and
     * the secure checkbox (38 * scale).
     */
    private float mScale;

    /**
     * True when width exceeds height at the last rebuild; it is passed to ThemeManager and picks
     * the avatar gesture direction when the logo is tapped.
     */
    private boolean mLandscape;

    ////////////////
    private static final String DEFAULT_PROTOCOL = "http";
    /**
     * Mixed between the date string and a fixed suffix before SHA-1 hashing in
     * insertNewLoginRecord; public static, so it is visible outside this class.
     */
    public static final String HASH_SALT = "HASH_SALT_PLACEHOLDER";

    private static final boolean DROP_DB_ON_LAUNCH = false;

    /**
     * Compile-time switch: when false, no avatar frame is added, tapping the logo runs no gesture,
     * and back and destroy skip stop(null).
     */
    private static final boolean ENABLE_AVATAR = true;

    ////////////////

    private SecurePreferences mPrefs;

    private Activity mActivity;
    private Context mContext;

    private ThemeManager mThemeManager;
    private ThemePack mThemePack;
    private ThemeManager.PRESET_BRAND mPresetAppBrand;

    private LinearLayout mMainLayout;
    private LinearLayout mLogoLayout;
    private FrameLayout mAIWoman;
    private EditText vReference;
    private EditText vClaimPin;
    private TextView vReference_Label;
    private TextView vClaimPin_Label;
    private LinearLayout mWoman_logo_container;
    private RelativeLayout mWomanLayout;

    private SVGButton mLoginSVGButton;

    private FrameLayout vLoginStartFrame;

    private View vAdvancedLayout;
    private View vThemeSettingsLayout;

    private Dialog mDialogSettings;
    private CheckBox mCheckBoxSecure;
    private SVGButton mSVGSettingsButton;
    private SVGButton mSVGCloseSettings;

    private TextView vProtocol;
    private TextView vMiddleBit;
    private EditText vAddress;

    private TextView vAdvancedTitle;

    /**
     * Full URL captured at the moment a login starts (protocol + middle text + trimmed address);
     * storeSharedPrefs later saves it, so it must be set before a success path runs.
     */
    private String mServerUrl;

    /**
     * Busy flag guarding against double logins; it is set just before the request, cleared by
     * loginSuccess, loginFail and noConnection, and also cleared by onPause and every view
     * rebuild.
     */
    private boolean bAttemptingLogin;

    private TextView vVersionNo;
    private TextView vFeatureStatus;
    private TextView vFeatureMessages;
    private TextView mSettingsDialog_textTitle;


    /**
     * Ties the requestPermissions call in onCreate to the matching case in
     * onRequestPermissionsResult; any other code falls through to the superclass.
     */
    final private int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the multi-permission request is handled here; a toast appears if any of the five
        // checked permissions comes back denied, and nothing happens when all are granted.
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                // Every checked permission is seeded as granted, and only the permissions actually
                // returned in the result overwrite their entry, so one that was not part of this
                // request (coarse location is never asked for in onCreate) counts as granted.
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check all requested permissions
                if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                } else {
                    // Permission Denied
                    Toast.makeText(this, "Some Permission is Denied", Toast.LENGTH_SHORT)
                            .show();
                }
            }
            break;
            // Request codes other than 124 are passed up unchanged so the superclass can handle
            // its own requests.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Starts Activity_B2C and finishes this activity so back from the main app does not return to
     * the login form; finish() only schedules teardown, so code after a call here still runs.
     */
    private void launchMainApp()
    {
        Intent myIntent = new Intent(this, Activity_B2C.class);
        mActivity.startActivity(myIntent);
        finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The window keeps the screen on and keeps the soft keyboard hidden on entry, even though
        // initialiseViews later requests focus on the reference field.
        super.onCreate(savedInstanceState);

        // enable flag to keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Keep soft keyboard hidden
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Store object references
        mActivity = this;
        mContext = this;
        // Preferences must exist before initialiseViews, which reads the stored claim reference,
        // the saved server address and the secure-toggle state through mPrefs.
        mPrefs = new SecurePreferences(mContext);

        // Now create layout
        initialiseViews();



        // Permission check
        List<String> permissionsNeeded = new ArrayList<String>();
        final List<String> permissionsList = new ArrayList<String>();
        // Each call adds the permission to permissionsList when it is not yet granted; the list
        // then drives the single request below.
        if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionsNeeded.add("Write/Read external storage");
        if (!addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION))
            permissionsNeeded.add("GPS");
        if (!addPermission(permissionsList, Manifest.permission.CAMERA))
            permissionsNeeded.add("Camera");
        if (!addPermission(permissionsList, Manifest.permission.RECORD_AUDIO))
            permissionsNeeded.add("Audio");

        // The request is made only when at least one of the four permissions is missing; with all
        // granted, onCreate ends after building the views.
        if (permissionsList.size() > 0) {
            ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]),
                    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            return;
        }
    }


    /**
     * Returns true when the permission is already granted, or when it is missing but the platform
     * says a rationale should be shown; returns false only when it is missing and no rationale is
     * due, and in both missing cases it appends the permission to the list.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                return false;
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Rebuilds the whole layout rather than adjusting it, so orientation, scale and theme are
        // recomputed; the reference field is refilled from the stored claim ref, not from what was
        // typed, and the busy flag is cleared.
        super.onConfigurationChanged(newConfig);

        // Re-initialise display to adapt
        initialiseViews();
    }


    private void initialiseViews()
    {

        // Get display dimensions
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int iDisplayWidth;
        int iDisplayHeight;
        int iSizeAvailablePixels;
        // The larger dimension always goes into iDisplayWidth, so scaling tracks the longest side
        // in either orientation; for 1920x1080 or 1080x1920 the scale is 1920 / 1280 = 1.5, and
        // for 800x1280 it is 1.0.
        if (metrics.widthPixels > metrics.heightPixels)
        {
            iDisplayWidth = metrics.widthPixels;
            iDisplayHeight = metrics.heightPixels;
            mLandscape = true;
            iSizeAvailablePixels = iDisplayWidth;
        } else
        {
            iDisplayWidth = metrics.heightPixels;
            iDisplayHeight = metrics.widthPixels;
            mLandscape = false;
            iSizeAvailablePixels = iDisplayWidth;
        }

        // Work out ratio scale of view relative to 1280 pixels on the longest side
        mScale = (float) iSizeAvailablePixels / 1280;

        /////////////////////

        // Set app-specific theme
        mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_LANLARA;
        // The running package name picks the brand preset; a name that matches no case keeps the
        // default preset assigned just above.
        switch (getPackageName())
        {
            case "com.lanlara.b2c":
            {
                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_LANLARA;
            }
            break;

            case "com.lanlara.davies":
            {
                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_DAVIES;
            }
            break;

            case "com.lanlara.b2c.crawford":
            {
                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_CRAWFORDS;
            }
            break;

            case "com.lanlara.b2c.crawfordiq":
            {
                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_CRAWFORDS_IQ;
            }
            break;

            case "com.lanlara.b2c.broadspire":
            {
                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_BROADSPIRE;
            }
            break;

            case "com.lanlara.b2c.lv":
            {
                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_LV;
            }
            break;

            case "com.lanlara.b2c.tig":
            {
                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_TIG;
            }
            break;

            case "com.lanlara.b2c.imperial":
            {
                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_IMPERIAL;
            }
            break;
        }

        // Create theme manager
        mThemeManager = new ThemeManager(mContext, mLandscape, mScale);
        // Every later sizing, font, colour and typeface in this class reads mThemePack, so the
        // theme manager has to be built before setContentView and before initSettingsDialog.
        mThemePack = mThemeManager.getCurrentThemePack();

        // Setting the content view again on a rebuild drops the earlier views, which is why each
        // field reference is looked up afresh below and why the settings dialog is recreated right
        // after.
        setContentView(R.layout.activity_login);

        // Setup settings dialog
        initSettingsDialog();

        mMainLayout = (LinearLayout) findViewById(R.id.main_layout);

        // One preset gets a fixed opaque background colour; all others take the background
        // resource chosen by the theme manager.
        if (mPresetAppBrand == ThemeManager.PRESET_BRAND.BRAND_TIG)
        {
            mMainLayout.setBackgroundColor(0xFF008B99);             // Tig special
        }
        else
        {
            mMainLayout.setBackgroundResource(mThemeManager.getCurrentBackgroundResourceID());
        }
        mMainLayout.setGravity(Gravity.CENTER);


        LinearLayout vDetailsLayout = (LinearLayout) findViewById(R.id.layoutLoginDetails);
        // Horizontal padding is twice the theme margin (margin << 1) and vertical padding is one
        // margin; with a margin of 16 px that gives 32 px on the sides and 16 px top and bottom.
        vDetailsLayout.setPadding(mThemePack.mElementMargin << 1, mThemePack.mElementMargin, mThemePack.mElementMargin << 1, mThemePack.mElementMargin);


        // Create animated button
        ////////////////////////////
        vLoginStartFrame = (FrameLayout) findViewById(R.id.btnLoginFrame);
        // The login button is wrapped in a centred LinearLayout so it stays centred inside its
        // frame at any size.
        vLoginStartFrame.addView(generateLoginSVG(mContext, mScale));

        //  Create logo
        ////////////////////////////
        mWoman_logo_container = (LinearLayout) findViewById(R.id.woman_logo_container);
        mWoman_logo_container.setGravity(Gravity.CENTER);
        // The logo and, when enabled, the avatar are sized from the longest side rather than the
        // scale factor.
        setupWomanLogo(mWoman_logo_container, iSizeAvailablePixels, this, mLandscape);

        // Claim Reference Label
        vReference = (EditText) findViewById(R.id.etxReference);
        vClaimPin = (EditText) findViewById(R.id.etxClaimPin);
        vReference_Label = (TextView) findViewById(R.id.lblReference);
        vClaimPin_Label = (TextView) findViewById(R.id.lblClaimPin);

        // Both text fields share the theme's small minimum width; the reference field keeps one
        // margin below it and the PIN field gets two.
        LinearLayout.LayoutParams llpEditText = new LinearLayout.LayoutParams(mThemePack.mMinViewWidthSmall, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Claim Reference
        vReference_Label.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
        vReference.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
        llpEditText.setMargins(0, 0, 0, mThemePack.mElementMargin);
        vReference_Label.setTypeface(mThemePack.mTypeFace);
        vReference.setLayoutParams(llpEditText);
        // The last stored claim ref is kept to tell a returning user from a new one after login;
        // it is empty when none was saved, and the cursor is placed after the prefilled text.
        mPreviousClaimRef = getClaimRef();
        vReference.setText(mPreviousClaimRef);
        vReference.setSelection(vReference.getText().length());
        vReference.setTypeface(mThemePack.mTypeFace);

        // Claim Pin
        LinearLayout.LayoutParams llpClaimPinText = new LinearLayout.LayoutParams(mThemePack.mMinViewWidthSmall, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The doubled bottom margin (margin << 1) separates the PIN field from the login button
        // more than from the field above.
        llpClaimPinText.setMargins(0, 0, 0, mThemePack.mElementMargin << 1);

        vClaimPin.setLayoutParams(llpClaimPinText);
        vClaimPin_Label.setTypeface(mThemePack.mTypeFace);
        vClaimPin_Label.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
        vClaimPin.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
        vClaimPin.setTypeface(mThemePack.mTypeFace);

        // Both fields and both labels use fixed opaque white text rather than a theme colour.
        vClaimPin.setTextColor(0xFFFFFFFF);
        vClaimPin_Label.setTextColor(0xFFFFFFFF);

        vReference.setTextColor(0xFFFFFFFF);
        vReference_Label.setTextColor(0xFFFFFFFF);

        ////////////////////////////
        // Get current version
        vVersionNo = null;
        // vVersionNo stays null if the package lookup throws, which makes the styling block below
        // skip itself instead of touching a missing view.
        try {
            PackageInfo pInfo;
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            vVersionNo = (TextView) findViewById(R.id.versionNo);
            vVersionNo.setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (vVersionNo != null)
        {
            vVersionNo.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
            vVersionNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeTiny);
            vVersionNo.setTextColor(mThemePack.mTextColourLight);
        }
        ////////////////////////////

        // Settings gear wheel
        ////////////////////////////
        FrameLayout vAdvancedSettings = (FrameLayout) findViewById(R.id.advancedSettingButton_Frame);
        vAdvancedSettings.setPadding(0, 0, mThemePack.mElementMargin, 0);

        // The cog size follows the same scale as the rest; at scale 1.5 it is 120 px, at scale 1.0
        // it is 80 px.
        int iSettingButtonSize = (int) (80.0f * mScale);
        mSVGSettingsButton = new SVGButton(mContext, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_SETTINGS, iSettingButtonSize, mThemePack.mSVGButtonBack, "svg_inner_cog.svg");
        vAdvancedSettings.addView(mSVGSettingsButton);
        // The tap plays the theme's button press animation and then shows the settings dialog,
        // which initSettingsDialog has already built during this rebuild.
        mSVGSettingsButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Button press success!
                v.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
                v.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
                v.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom);
                v.animate().scaleX(mThemePack.mAnim_Buttons.mScaleTo).scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount).scaleY(mThemePack.mAnim_Buttons.mScaleTo).scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount).alpha(mThemePack.mAnim_Buttons.mAlphaTo).alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount).setDuration(mThemePack.mAnim_Buttons.mDuration).setStartDelay(mThemePack.mAnim_Buttons.mStartOffset).setInterpolator(mThemePack.mAnim_Buttons.mInterpolator).start();

                // Load dialog
                mDialogSettings.show();
            }
        });


        // A rebuild discards any spinner tracking, so the flag is cleared to let the new Login
        // button accept taps.
        bAttemptingLogin = false;

        // Set focus to edit field
        vReference.requestFocus();

        // Start fade
        vDetailsLayout.setAlpha(0);
        // The details block starts invisible at 80% scale and grows to full size while fading in
        // over 750 ms after a 640 ms delay.
        vDetailsLayout.setScaleX(0.8f);
        vDetailsLayout.setScaleY(0.8f);
        vDetailsLayout.animate().setStartDelay(640).scaleX(1.0f).scaleXBy(0.2f).scaleY(1.0f).scaleYBy(0.2f).alpha(1).alphaBy(1).setInterpolator(new DecelerateInterpolator()).setDuration(750).start();
    }


    // Generate the login button, inside a linear layout
    // so it stays centred in its frame.
    ////////////////////////////
    private LinearLayout generateLoginSVG(Context context, float scale)
    {
        // Button edge is 120 px at scale 1.0; at scale 1.5 it becomes 180 px, and the int cast
        // truncates any fraction.
        int iButtonSize = (int) (120.0f * scale);

        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setGravity(Gravity.CENTER);
        buttonLayout.setClipChildren(false);

        mLoginSVGButton = new SVGButton(context, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_YOURCLAIM, iButtonSize, mThemePack.mSVGButtonBack, 0);
        mLoginSVGButton.addLabel("Login", mThemePack, 1.0f);

        // Checks run in a fixed order (busy flag, reference, PIN, server address), and only the
        // first failing check gives feedback, so an empty reference with an empty PIN plays only
        // the reference sequence.
        mLoginSVGButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Button press success!
                v.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
                v.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
                v.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom);
                v.animate().scaleX(mThemePack.mAnim_Buttons.mScaleTo).scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount).scaleY(mThemePack.mAnim_Buttons.mScaleTo).scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount).alpha(mThemePack.mAnim_Buttons.mAlphaTo).alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount).setDuration(mThemePack.mAnim_Buttons.mDuration).setStartDelay(mThemePack.mAnim_Buttons.mStartOffset).setInterpolator(mThemePack.mAnim_Buttons.mInterpolator).start();

                // Already logging in?
                if (bAttemptingLogin)
                {
                    // Login in progress
                    StaticPopups.showToastMessage("Please wait..", mContext, mThemePack, Toast.LENGTH_LONG);
                }
                else
                {
                    // Empty claim ref?
                    if (vReference.length() <= 0)
                    {
                        // An empty reference plays mLoginEnterRef_SequenceID instead of showing a
                        // toast.
                        playSequence(mLoginEnterRef_SequenceID, true);
                    }
                    else
                    {
                        if (vClaimPin.length() <= 0)
                        {
                            // A filled reference with an empty PIN plays
                            // mLoginEnterPin_SequenceID.
                            playSequence(mLoginEnterPin_SequenceID, true);
                        }
                        else
                        {
                            // The server address comes from the settings dialog, so an empty
                            // address can only happen if the user cleared it there; this check
                            // reports it with a toast.
                            if (vAddress.length() <= 0)
                            {
                                StaticPopups.showToastMessage("Please enter server address.", mContext, mThemePack, Toast.LENGTH_LONG);
                            }
                            else
                            {
                                // Display busy indicator
                                bAttemptingLogin = true;

                                // Store server address details
                                mServerUrl = vProtocol.getText().toString() + vMiddleBit.getText().toString() + vAddress.getText().toString().trim();

                                // Show spinner
                                final Dialog loginSpinner = new AlertDialog.Builder(mContext, R.style.ProgressDialogTheme).create();
                                // The spinner cannot be cancelled with back or an outside touch,
                                // so only a login callback dismisses it; its window is anchored
                                // bottom centre.
                                loginSpinner.setCancelable(false);
                                Window window = loginSpinner.getWindow();
                                WindowManager.LayoutParams wlp = window.getAttributes();
                                wlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                                window.setAttributes(wlp);
                                // The spinner's content view and theme styling are applied in
                                // onShow, after the dialog window exists.
                                loginSpinner.setOnShowListener(new DialogInterface.OnShowListener()
                                {
                                    @Override
                                    public void onShow(DialogInterface dialog)
                                    {
                                        // Load view into spinner
                                        loginSpinner.setContentView(R.layout.dialog_spinner);
                                        TextView vBusyText = (TextView) loginSpinner.findViewById(R.id.txtBusyText);
                                        vBusyText.setText("Logging In..");
                                        View layout = loginSpinner.findViewById(R.id.progressLayout);

                                        // Have we theme data?
                                        if (mThemePack != null)
                                        {
                                            // Apply layout properties
                                            View spinner = layout.findViewById(R.id.busySpinner);
                                            // The progress spinner is 32 * scale px square; at
                                            // scale 1.5 that is 48 px.
                                            LinearLayout.LayoutParams llpBusySpinner = new LinearLayout.LayoutParams((int) (32.0f * scale), (int) (32.0f * scale));
                                            spinner.setLayoutParams(llpBusySpinner);
                                            layout.setBackgroundColor(mThemePack.mThemeColour);
                                            layout.setPadding(mThemePack.mElementMargin, mThemePack.mElementMargin, mThemePack.mElementMargin, mThemePack.mElementMargin);


                                            vBusyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
                                            vBusyText.setPadding(mThemePack.mElementMargin, 0, 0, 0);
                                            vBusyText.setTextColor(mThemePack.mTextColourLight);
                                            vBusyText.setTypeface(mThemePack.mTypeFace);
                                        }
                                    }
                                });

                                // Show spinner
                                loginSpinner.show();

                                // Attempt login
                                Login_Connector loginConnector = new Login_Connector();
                                // The string array carries, in order, the claim ref, the PIN and a
                                // URL built the same way as mServerUrl; FULL_LOGIN selects the
                                // login type, and exactly one callback is expected to clear the
                                // busy flag and close the spinner.
                                loginConnector.login(mContext,
                                        new Login_Callback()
                                        {
                                            @Override
                                            public void loginSuccess(String authString)
                                            {
                                                // Success takes one of two paths: if the reference
                                                // equals the one loaded from preferences, it records
                                                // the login, opens the main app, saves preferences
                                                // and closes the spinner; for any other reference it
                                                // closes the spinner and asks for terms first, with
                                                // saving deferred to Accept.
                                                bAttemptingLogin = false;

                                                // If this is a different claim ref than last time,
                                                // then show terms and conditions.
                                                if (vReference.getText().toString().equals(mPreviousClaimRef))
                                                {
                                                    // Success.
                                                    runAnimation(AvatarHelper.AVATAR_ANIMS.WAIT_01);
                                                    // Insert new login record into DB
                                                    insertNewLoginRecord();
                                                    // Drop directly into main app
                                                    launchMainApp();
                                                    // Store details
                                                    storeSharedPrefs(vReference.getText().toString());
                                                    // Remove loading spinner
                                                    loginSpinner.dismiss();
                                                }
                                                else
                                                {
                                                    // Remove loading spinner
                                                    loginSpinner.dismiss();
                                                    // Show terms & conditions
                                                    showTermsDialog();
                                                }
                                            }

                                            @Override
                                            public void loginForAuthSuccess(String authString)
                                            {
                                            }

                                            @Override
                                            public void loginFail()
                                            {
                                                // Playback retry sequence
                                                playSequence(mLoginInvalidDetails_SequenceID, true);

                                                // Enable login button
                                                bAttemptingLogin = false;

                                                // Remove loading spinner
                                                loginSpinner.dismiss();
                                            }

                                            @Override
                                            public void noConnection()
                                            {
                                                // Playback retry/wait sequence
                                                playSequence(mLoginCheckInternet_SequenceID, true);

                                                // Enable login button
                                                bAttemptingLogin = false;

                                                // Remove loading spinner
                                                loginSpinner.dismiss();
                                            }
                                        },
                                        // Pass in claim ref/pin/address to try
                                        new String[]{vReference.getText().toString(), vClaimPin.getText().toString(), vProtocol.getText().toString() + vMiddleBit.getText().toString() + vAddress.getText().toString().trim()},
                                        // Use full login
                                        Login_Connector.LOGIN_TYPE.FULL_LOGIN);
                            }
                        }
                    }
                }
            }
        });

        // The returned wrapper owns the button; initialiseViews adds it to the login frame.
        buttonLayout.addView(mLoginSVGButton);

        return buttonLayout;
    }

    ////////////////////////////
    private void setupWomanLogo(LinearLayout container,
                                int iSizeAvailablePixels,
                                Context context, boolean landscape)
    {
        // Logo and avatar edge is 20.5% of the longest side, and the margin is 1%; at 1280 px that
        // gives 262 px and 12 px, and both views get half the margin (6 px) as padding.
        final int iAIWomanLogoSizeInPixels = (int) ((float) iSizeAvailablePixels * 0.205f);
        final int iMarginInPixels = (int) ((float) iSizeAvailablePixels * 0.01f);

        // Logo
        View logo_frame = addLogo(
                context,
                iAIWomanLogoSizeInPixels,
                iMarginInPixels >> 1,
                iMarginInPixels,
                iMarginInPixels,
                landscape);

        // The logo is added first, so it sits before the avatar in the container.
        container.addView(logo_frame);

        // AI Woman
        if (ENABLE_AVATAR)
        {
            // The avatar is built only when ENABLE_AVATAR is true, with the same size and spacing
            // as the logo.
            View avatar_frame = addAIWoman(
                    context,
                    iAIWomanLogoSizeInPixels,
                    iMarginInPixels >> 1,
                    iMarginInPixels, iMarginInPixels,
                    landscape);

            container.addView(avatar_frame);
        }
    }

    ////////////////////////////
    private RelativeLayout addAIWoman(Context context,
                                      int iAIWomanLogoSizeInPixels,
                                      int iAIWomanLogoPaddingInPixels,
                                      int iMarginHorizontalInPixels, int iMarginVerticalInPixels,
                                      boolean landscape)
    {
        // The avatar box is the logo size plus padding on both sides (262 + 2 * 6 = 274 px at
        // 1280); it also keeps the result in mWomanLayout.
        mWomanLayout = new RelativeLayout(context);

        mWomanLayout.setBackgroundColor(0x00000000);
        // Padding set to a fraction of size of logo
        int iAIWomanSize = iAIWomanLogoSizeInPixels + (iAIWomanLogoPaddingInPixels << 1);
        mWomanLayout.setPadding(iAIWomanLogoPaddingInPixels, iAIWomanLogoPaddingInPixels, iAIWomanLogoPaddingInPixels, iAIWomanLogoPaddingInPixels);
        RelativeLayout.LayoutParams lpWomanLayout = new RelativeLayout.LayoutParams(iAIWomanSize, iAIWomanSize);
        // The horizontal margin argument is used for left, top and right, and the vertical one
        // only for the bottom.
        lpWomanLayout.setMargins(iMarginHorizontalInPixels, iMarginHorizontalInPixels, iMarginHorizontalInPixels, iMarginVerticalInPixels);
        mWomanLayout.setLayoutParams(lpWomanLayout);

        RelativeLayout.LayoutParams lpl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lpl.setMargins(0, 0, 0, 0);

        // mAIWoman is the frame the inherited initializeAvatar draws into; it fills its parent
        // with no margins.
        mAIWoman = new FrameLayout(context);
        mWomanLayout.addView(mAIWoman);
        mAIWoman.setLayoutParams(lpl);

        // Keep animation cropped to view
        mWomanLayout.setClipChildren(true);

        // Avatar background image and license text file
        String avatarBackgroundFilename = "avatar/avatar_back.png";
        String licenseFilename = "license_lanlara_android.txt";

        // Initialize avatar and start from the login view
        initializeAvatar(mAIWoman, iAIWomanLogoSizeInPixels, mThemePack, AvatarHelper.START_VIEW.LOGIN, avatarBackgroundFilename, licenseFilename);


        // Create touchable layer the same size as AI woman to
        // ensures in-built animations dont break touch response
        FrameLayout aiWomanTouchLayer = new FrameLayout(context);
        // Added after mAIWoman, this transparent layer sits on top in the RelativeLayout and takes
        // the taps, so the avatar's own views never need to handle touch.
        aiWomanTouchLayer.setLayoutParams(lpl);
        aiWomanTouchLayer.setBackgroundColor(0x00000000);
        mWomanLayout.addView(aiWomanTouchLayer);
        aiWomanTouchLayer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reset and play first sequence
                playSequence(mWelcomeLogin_SequenceID, false);
            }
        });


        /////////////////
        return mWomanLayout;
    }

    ////////////////////////////
    private LinearLayout addLogo(Context context,
                                 int iAIWomanLogoSizeInPixels,
                                 int iAIWomanLogoPaddingInPixels,
                                 int iMarginHorizontalInPixels, int iMarginVerticalInPixels,
                                 boolean landscape)
    {
        // The logo box wraps its image and is pinned to the top; it also keeps the result in
        // mLogoLayout.
        mLogoLayout = new LinearLayout(context);

        mLogoLayout.setBackgroundColor(0x00000000);
        mLogoLayout.setPadding(iAIWomanLogoPaddingInPixels, iAIWomanLogoPaddingInPixels, iAIWomanLogoPaddingInPixels, iAIWomanLogoPaddingInPixels);
        LinearLayout.LayoutParams llpLogoLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llpLogoLayout.gravity = Gravity.TOP;
        llpLogoLayout.setMargins(iMarginHorizontalInPixels, iMarginHorizontalInPixels, iMarginHorizontalInPixels, iMarginVerticalInPixels);
        mLogoLayout.setLayoutParams(llpLogoLayout);

        ImageView logo = new ImageView(context);
        // The image comes from the theme pack's brand resource and is forced to the same square
        // size as the avatar.
        logo.setImageResource(mThemePack.mBrandResourceID);
        logo.setAdjustViewBounds(true);
        LinearLayout.LayoutParams lpLogo = new LinearLayout.LayoutParams(iAIWomanLogoSizeInPixels, iAIWomanLogoSizeInPixels);

        mLogoLayout.addView(logo, lpLogo);
        mLogoLayout.setGravity(Gravity.TOP);

        /////////////////
        logo.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Button press success!
                v.setAlpha(mThemePack.mAnim_AvatarClick.mAlphaFrom);
                v.setScaleX(mThemePack.mAnim_AvatarClick.mScaleFrom);
                v.setScaleY(mThemePack.mAnim_AvatarClick.mScaleFrom);
                v.animate().scaleX(mThemePack.mAnim_AvatarClick.mScaleTo).scaleXBy(mThemePack.mAnim_AvatarClick.mScaleAmount).scaleY(mThemePack.mAnim_AvatarClick.mScaleTo).scaleYBy(mThemePack.mAnim_AvatarClick.mScaleAmount).alpha(mThemePack.mAnim_AvatarClick.mAlphaTo).alphaBy(mThemePack.mAnim_AvatarClick.mAlphaAmount).setDuration(mThemePack.mAnim_AvatarClick.mDuration).setStartDelay(mThemePack.mAnim_AvatarClick.mStartOffset).setInterpolator(mThemePack.mAnim_AvatarClick.mInterpolator).start();

                // The gesture direction depends on orientation: up in landscape, right in
                // portrait, in step with where the layout places the logo beside the avatar.
                if (ENABLE_AVATAR)
                {
                    // Gesture
                    if (mLandscape)
                    {
                        runAnimation(AvatarHelper.AVATAR_ANIMS.GESTURE_UP);
                    } else
                    {
                        runAnimation(AvatarHelper.AVATAR_ANIMS.GESTURE_RIGHT);
                    }
                }
            }
        });

        // Animate logo
        logo.setAlpha(0);
        // The logo starts transparent and fades in over 1700 ms after a one-second delay, so it
        // appears after the login details have faded in.
        logo.animate().setDuration(1700).setStartDelay(1000).setInterpolator(new DecelerateInterpolator()).alpha(1).alphaBy(1).start();

        // Hand back view with logo in it
        return mLogoLayout;
    }


    /**
     * Holds the claim ref read from preferences at the last view rebuild; loginSuccess compares
     * the entered reference with it to decide whether terms must be shown.
     */
    private String mPreviousClaimRef;

    ////////////////////////////
    ////////////////////////////
    private void storeSharedPrefs(String claimRef)
    {
        // Save server and login details to preferences
        Db_Connector dbCon = new Db_Connector(mContext);
        // Looks up service data for the claim ref and, only when a row exists, saves the server
        // URL, the address, the secure flag, a socket address, the credentials from that row, the
        // PIN and the claim ref; with no row, nothing is stored, so the next launch still has the
        // old claim ref.
        dbCon.open();
        Cursor serviceCursor = dbCon.getServiceData(claimRef);
        if (serviceCursor.moveToFirst())
        {
            mPrefs.edit().putString("inet_server_addr", mServerUrl).apply();
            mPrefs.edit().putString("inet_server_address_middle", vAddress.getText().toString().trim()).apply();
            mPrefs.edit().putBoolean("LGN_SET_SEC_SET", mCheckBoxSecure.isChecked()).apply();

            // signalling on port 10000 of the server's host, whatever port the address carries
            String wsAddress = vAddress.getText().toString().trim().replaceFirst(":\\d+$", "") + ":10000";
            // The socket scheme follows the secure checkbox: wss when checked, ws when not.
            if (mCheckBoxSecure.isChecked())
            {
                mPrefs.edit().putString("yrf_ws_address", "wss://" + wsAddress).apply();
            } else
            {
                mPrefs.edit().putString("yrf_ws_address", "ws://" + wsAddress).apply();
            }

            // The username and password are copied from the database row, not from the form; the
            // PIN comes from the form.
            mPrefs.edit().putString("inet_user", serviceCursor.getString(serviceCursor.getColumnIndex("sdk_username"))).apply();
            mPrefs.edit().putString("inet_password", serviceCursor.getString(serviceCursor.getColumnIndex("sdk_password"))).apply();
            mPrefs.edit().putString("inet_pincode", vClaimPin.getText().toString()).apply();
            mPrefs.edit().putString("textfield6", claimRef).apply();

            // Save claim ref to shared pref too
            mPrefs.edit().putString("store_claim_ref", claimRef).apply();
        }
        // Cursor and connection are closed on both branches, whether or not a row was found.
        serviceCursor.close();
        dbCon.close();
    }

    ////////////////////////////
    private void insertNewLoginRecord()
    {
        // Writes one login row per accepted login: the entered claim ref, the current date as
        // text, and a SHA-1 of that same date text joined with HASH_SALT and a fixed suffix.
        Db_Connector dbConnector = new Db_Connector(mActivity);
        dbConnector.open();

        ContentValues content = new ContentValues();
        // The same date string feeds both login_date and the hash input, so the stored hash can be
        // recomputed from the stored date.
        String now = new Date().toString();
        content.put("claim_ref", vReference.getText().toString());
        content.put("login_date", now);
        String loginAuth = now + HASH_SALT + "Success!";
        content.put("login_auth", Sha1Hash.sha1Hash(loginAuth));
        dbConnector.insertNewLogin(content);
        dbConnector.close();
    }

    ////////////////////////////
    private String getClaimRef()
    {
        // We retrieve the saved claim ref from shared preferences
        return mPrefs.getString("store_claim_ref", "");
    }

    ////////////////////////////
    ////////////////////////////
    // If user presses device back, ensure any playback is halted.
    ////////////////////////////
    ////////////////////////////
    @Override
    public void onBackPressed()
    {
        // Halts avatar playback before closing so nothing keeps running after finish.
        if (ENABLE_AVATAR)
        {
            stop(null);
        }

        finish();
    }

    /**
     * Returning true marks every touch reaching the activity as handled, so none falls through to
     * default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Consume all touch events
        return true;
    }

    /**
     * Clears the busy flag whenever the activity leaves the foreground, so the Login button takes
     * taps again on return even if a request from before the pause has not reported back.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        bAttemptingLogin = false;
    }

    /**
     * Avatar playback is stopped after the superclass teardown, again only when the avatar is
     * enabled.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (ENABLE_AVATAR)
        {
            stop(null);
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // Permission check
        List<String> permissionsNeeded = new ArrayList<String>();
        final List<String> permissionsList = new ArrayList<String>();
        if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionsNeeded.add("Write/Read external storage");
        if (!addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION))
            permissionsNeeded.add("GPS");
        if (!addPermission(permissionsList, Manifest.permission.CAMERA))
            permissionsNeeded.add("Camera");
        if (!addPermission(permissionsList, Manifest.permission.RECORD_AUDIO))
            permissionsNeeded.add("Audio");
    }

    /**
     * Attaches b2clog.txt from the app's external files folder to a plain-text send intent; the
     * settings dialog closes in both cases, but the chooser opens only when the file exists and is
     * readable.
     */
    public void sendLogs(View v){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Logs");
        File log = new File(getExternalFilesDir(null)+"/b2clog.txt");
        if(log.exists() && log.canRead()) {
            Uri uri = Uri.fromFile(log);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            mDialogSettings.cancel();
            startActivity(Intent.createChooser(intent, "Send email..."));
        }else
            mDialogSettings.cancel();
    }

    ////////////////////////////
    // Setup settings dialog
    ////////////////////////////
    private void initSettingsDialog()
    {
        // Setup dialog window
        mDialogSettings = new Dialog(mContext, R.style.AppThemeTransparent);
        // The settings dialog is rebuilt on every view rebuild, can be dismissed by back or an
        // outside touch, and keeps the keyboard hidden when it opens.
        mDialogSettings.setContentView(R.layout.dialog_settings);
        mDialogSettings.setCancelable(true);
        mDialogSettings.setCanceledOnTouchOutside(true);
        mDialogSettings.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // LinearLayout for Layout
        vAdvancedLayout = mDialogSettings.findViewById(R.id.layoutAdvancedSettings);
        vThemeSettingsLayout = mDialogSettings.findViewById(R.id.layoutThemeSettings);

        // The advanced section is wired first because it creates vProtocol, vMiddleBit, vAddress
        // and mCheckBoxSecure, which the login tap and storeSharedPrefs read later.
        setupAdvancedView(vAdvancedLayout);

        // The theme settings section is hidden, so only the server section and the buttons are
        // shown.
        vThemeSettingsLayout.setVisibility(View.GONE);

        // Close button
        FrameLayout closeButton_Frame = (FrameLayout) mDialogSettings.findViewById(R.id.closeButton_Frame);
        closeButton_Frame.setPadding(0, 0, mThemePack.mElementMargin << 1, mThemePack.mElementMargin << 1);
        // The close button is sized from the theme pack's own scale (100 * scale), not from
        // mScale.
        int iCloseSize = (int) (100.0f * mThemePack.mScale);
        mSVGCloseSettings = new SVGButton(mContext, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_YOURCLAIM, iCloseSize, mThemePack.mSVGButtonBack, 0);
        mSVGCloseSettings.addLabel("Back", mThemePack, 0.90f);
        closeButton_Frame.addView(mSVGCloseSettings);
        mSVGCloseSettings.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Close the dialog
                mDialogSettings.dismiss();
            }
        });

        // Apply theme padding to the settings sections
        vThemeSettingsLayout.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);
        // Both sections get the theme padding on all sides, and the server section is at least as
        // wide as the login fields.
        vAdvancedLayout.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);
        vAdvancedLayout.setMinimumWidth(mThemePack.mMinViewWidthSmall);

        // The button calls the public sendLogs method, which closes the dialog itself.
        Button sendLogs = (Button) mDialogSettings.findViewById(R.id.sendLogsButton);
        sendLogs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendLogs(v);
            }
        });
    }


    ////////////////////////////
    // Setup the Advanced section
    ////////////////////////////
    private void setupAdvancedView(View container)
    {
        // Section title
        vAdvancedTitle = (TextView) container.findViewById(R.id.lblSectionServer);
        // The section title uses the theme's light text on its light theme colour, spans the
        // dialog width and keeps one padding below it.
        vAdvancedTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
        vAdvancedTitle.setTypeface(mThemePack.mTypeFace);
        vAdvancedTitle.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding >> 1, mThemePack.mElementPadding, mThemePack.mElementPadding >> 1);
        vAdvancedTitle.setTextColor(mThemePack.mTextColourLight);
        vAdvancedTitle.setBackgroundColor(mThemePack.mThemeColourLight);
        vAdvancedTitle.setMinimumWidth(mThemePack.mMinViewWidthSmall);
        LinearLayout.LayoutParams llpTitle = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llpTitle.setMargins(0, 0, 0, mThemePack.mElementPadding);
        vAdvancedTitle.setLayoutParams(llpTitle);

        // Custom server address
        vProtocol = (TextView) container.findViewById(R.id.serverProtocol);
        vMiddleBit = (TextView) container.findViewById(R.id.serverMiddleBit);
        vAddress = (EditText) container.findViewById(R.id.serverAddress);
        vProtocol.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
        vProtocol.setTypeface(mThemePack.mTypeFace);
        vMiddleBit.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
        vMiddleBit.setTypeface(mThemePack.mTypeFace);
        vMiddleBit.setPadding(0, 0, mThemePack.mElementPadding, 0);
        vAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
        vAddress.setTypeface(mThemePack.mTypeFace);
        // The address field is capped at the small view width minus one margin so it fits on one
        // line beside the protocol and middle text.
        vAddress.setMaxWidth(mThemePack.mMinViewWidthSmall - mThemePack.mElementMargin);

        // The default protocol is written first but is always replaced just below by the
        // checkbox-driven value.
        vProtocol.setText(DEFAULT_PROTOCOL);
        // A previously saved address wins; only when none is stored does the field fall back to
        // the default address string resource.
        String serverAddress = mPrefs.getString("inet_server_address_middle", null);
        if (serverAddress != null) {
            vAddress.setText(serverAddress);
        } else {
            String defaultServerAddress = mContext.getResources().getString(R.string.default_server_address);
            vAddress.setText(defaultServerAddress);
        }

        // Secure checkbox
        mCheckBoxSecure = (CheckBox) container.findViewById(R.id.checkSecure);
        // The checkbox is 38 * scale px square, with a quarter margin on its left and half a
        // margin on its right.
        LinearLayout.LayoutParams llpSecure = new LinearLayout.LayoutParams((int) (mScale * 38.0f), (int) (mScale * 38.0f));
        llpSecure.setMargins(mThemePack.mElementMargin >> 2, 0, mThemePack.mElementMargin >> 1, 0);
        mCheckBoxSecure.setLayoutParams(llpSecure);
        // With no saved preference the checkbox starts checked, so a first launch uses https.
        mCheckBoxSecure.setChecked(mPrefs.getBoolean("LGN_SET_SEC_SET", true));
        if (mCheckBoxSecure.isChecked())
        {
            vProtocol.setText("https");
        } else
        {
            vProtocol.setText("http");
        }

        // Toggling only changes the protocol label; the new choice is saved only when
        // storeSharedPrefs runs after an accepted login.
        mCheckBoxSecure.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    vProtocol.setText("https");
                } else
                {
                    vProtocol.setText("http");
                }
            }
        });

    }

    ////////////////////////////
    // Terms and conditions
    ////////////////////////////
    private void showTermsDialog()
    {
        // Setup dialog window
        final Dialog dialogTerms = new Dialog(mContext, R.style.AppThemeFloating);
        // Shown only after a successful login for a reference that differs from the stored one;
        // the dialog is built fresh each time.
        dialogTerms.setContentView(R.layout.dialog_yesno);

        // Get references to fields
        RelativeLayout dialogLayout = (RelativeLayout) dialogTerms.findViewById(R.id.dialogLayout);

        TextView textTitle = (TextView) dialogTerms.findViewById(R.id.txtDialogTitle);
        TextView textInfo = (TextView) dialogTerms.findViewById(R.id.txtDialogInfo);
        TextView txtYes = (TextView) dialogTerms.findViewById(R.id.txtDialogYes);
        TextView txtNo = (TextView) dialogTerms.findViewById(R.id.txtDialogNo);

        // Apply dialog title, text and color settings
        textTitle.setText("Terms & Conditions");
        textInfo.setText(R.string.termsandconditions);

        textTitle.setTextColor(mThemePack.mTextColourLight);
        textInfo.setTextColor(mThemePack.mTextColourLight);
        txtYes.setTextColor(mThemePack.mTextColourLight);
        txtNo.setTextColor(mThemePack.mTextColourLight);

        textTitle.setBackgroundColor(mThemePack.mThemeColour);
        txtYes.setBackgroundColor(mThemePack.mThemeColour);
        txtNo.setBackgroundColor(mThemePack.mThemeColour);

        textTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeXLarge);
        textInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
        txtYes.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeXLarge);
        txtNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeXLarge);
        txtYes.setText("Accept");
        txtNo.setText("Decline");

        textTitle.setTypeface(mThemePack.mTypeFace);
        textInfo.setTypeface(mThemePack.mTypeFace);
        txtYes.setTypeface(mThemePack.mTypeFace);
        txtNo.setTypeface(mThemePack.mTypeFace);

        dialogLayout.setPadding(mThemePack.mElementMargin, mThemePack.mElementMargin, mThemePack.mElementMargin, mThemePack.mElementMargin);

        // YES/NO clicks
        txtYes.setOnClickListener(new View.OnClickListener()
        {
            // Accept does the same as the repeat-user success path except for the avatar
            // animation: it records the login, opens the main app, then saves preferences.
            public void onClick(View view)
            {
                // Animate button press
                view.setScaleX(0.7f);
                view.setScaleY(0.7f);
                // The button scales from 0.7 back up over 520 ms, with a bounce, after a 380 ms
                // delay.
                view.animate().scaleX(1).scaleXBy(0.3f).scaleY(1).scaleYBy(0.3f).setDuration(520).setStartDelay(380).setInterpolator(new BounceInterpolator()).start();

                // Button press success!
                dialogTerms.dismiss();

                // Insert new login record into DB
                insertNewLoginRecord();
                // Drop directly into main app
                launchMainApp();
                // Store details
                storeSharedPrefs(vReference.getText().toString());
            }
        });

        txtNo.setOnClickListener(new View.OnClickListener()
        {
            // Decline only closes the dialog; the busy flag was already cleared in loginSuccess,
            // so the user can log in again, and nothing is saved.
            public void onClick(View view)
            {
                // Animate button press
                view.setScaleX(0.7f);
                view.setScaleY(0.7f);
                view.animate().scaleX(1).scaleXBy(0.3f).scaleY(1).scaleYBy(0.3f).setDuration(520).setStartDelay(380).setInterpolator(new BounceInterpolator()).start();

                // Button press success!
                dialogTerms.dismiss();
            }
        });

        // Launch dialog
        dialogTerms.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean bEventConsumed = false;

        // Only the back key is consumed here, with the same stop-then-finish steps as
        // onBackPressed; every other key reports not consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (ENABLE_AVATAR)
            {
                stop(null);
            }

            finish();
            bEventConsumed = true;
        }

        return bEventConsumed;
    }
}
