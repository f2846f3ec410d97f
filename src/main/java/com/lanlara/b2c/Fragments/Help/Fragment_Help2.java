/*
 * Shows a help screen as an Activity, styled from the current theme and worded by which package
 * the app runs as. onCreate works out orientation and a scale from the display, loads the theme,
 * then reads the logged-in claim reference from the local database. It then styles the message and
 * footer text and, for most packages, adds a block of claim handler contact details. The claim
 * reference and theme pack are static fields, so every instance shares them. checkLoggedIn must
 * run before getClaimHandlerDetails, which queries by mClaimRef and inserts its views into
 * mRootView.
 */
package com.lanlara.b2c.Fragments.Help;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Fragment_CallBack;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemeManager;
import com.lanlara.b2c.Theme.ThemePack;

/**
 * createFragment builds an instance with new, which does not run onCreate; the layout work here
 * happens only when the platform starts it as an Activity.
 */
public class Fragment_Help2 extends Activity {
    //-----------------------------------------------------------------------
	//	Global Object
	//-----------------------------------------------------------------------
    private static ThemePack mThemePack;
    /**
     * Static, set only by createFragment, so the latest callback passed in is shared by every
     * instance.
     */
    private static Fragment_CallBack mCallback;
    
    /**
     * True when the display is wider than it is tall; passed to ThemeManager with mScale.
     */
    private boolean mLandscape;
    /**
     * Longer display side divided by 1280 pixels, so 1920x1080 gives 1.5 and 720x1280 gives 1.0.
     */
    private float mScale;
    
    /**
     * Static; createFragment sets it, and checkLoggedIn overwrites it whenever a login row exists,
     * even with a null or empty value.
     */
    private static String mClaimRef;
    
	//-----------------------------------------------------------------------
	//	Global Layouts
	//-----------------------------------------------------------------------
	private LinearLayout mRootView;
    /**
     * Holds the fixed help wording picked by package name in onCreate.
     */
    private TextView mTextMessage;
    /**
     * Footer line showing the app label and versionName.
     */
    private TextView mTextBottomInfo;

    // Factory method
    public static Fragment_Help2 createFragment(Fragment_CallBack callback_interface, ThemePack themePack, String claimRef) {
    	
        // Initialize variables
    	mClaimRef = claimRef;
    	mCallback = callback_interface;
        mThemePack = themePack;
    	
        // Return a new Fragment_Help2 object
        return new Fragment_Help2();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls below, which return views from this layout.
        setContentView(R.layout.fragment_help);
        
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        int iSizeAvailablePixels;
        
        //Set the screen parameters in terms of percentage of scale. This should allow for any device width
        if(metrics.widthPixels > metrics.heightPixels)
        {
            // Ties go to portrait: on a square display height is used, which equals width anyway.
            mLandscape = true;
            iSizeAvailablePixels = metrics.widthPixels;
        }
        else
        {
            mLandscape = false;
            iSizeAvailablePixels = metrics.heightPixels;
        }

        // Integer pixels are cast to float first so the division keeps its fraction.
        mScale = (float)iSizeAvailablePixels / 1280;
        
        // Set and get the current Theme
        ThemeManager themeManager = new ThemeManager(this, mLandscape, mScale);
        // Overrides whatever theme createFragment stored, so the factory's theme never reaches the
        // views.
        mThemePack = themeManager.getCurrentThemePack();
        
        //Check if the user is still logged in and gets the Claim Ref
        checkLoggedIn();

        // Find views and set the Theming
        mRootView = (LinearLayout) findViewById(R.id.contentsContainer);
        mTextMessage = (TextView) findViewById(R.id.txtHelpMessage);
        mTextBottomInfo = (TextView) findViewById(R.id.txtBottomInfo);

        // Used for the package name, package info and the database connector in
        // getClaimHandlerDetails.
        Context context = getBaseContext();

        // A fixed colour, not taken from mThemePack like the other views.
        mRootView.setBackgroundColor(0xFF00587C);

        mTextMessage.setBackgroundColor(mThemePack.mThemeColourLight);
        mTextMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
        mTextMessage.setTypeface(mThemePack.mTypeFace);
        mTextMessage.setTextColor(mThemePack.mTextColourLight);
        // Allows the message to wrap across several lines.
        mTextMessage.setSingleLine(false);

        // getPackageInfo can throw NameNotFoundException; then none of the wording, the handler
        // block or the footer styling below is applied.
        try
        {
            // Obtain Build info from package manager
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            //See which application is used to show the required text
            String package_name = context.getPackageName();

            // A String switch compares by equals, so only an exact package name matches a case;
            // any other name falls to default.
            switch(package_name)
            {
                case "com.lanlara.b2c":
                    mTextMessage.setText("Please click the Avatar for help using the application. If you wish to get in touch, please use the Live Assist button. You can also contact your claims handler directly using the following information.");
                    mTextBottomInfo.setText("LanlaRa B2C : " + pInfo.versionName);

                    // Queries by mClaimRef, set by checkLoggedIn just before, and adds the handler
                    // block only if a matching row exists.
                    getClaimHandlerDetails(context);

                    break;
                case "com.lanlara.b2c.crawford":
                    mTextMessage.setText("Please click the Avatar for help using the application. If you wish to get in touch, please use the Live Assist button. You can also contact your claims handler directly using the following information.");
                    mTextBottomInfo.setText("Crawford Live : " + pInfo.versionName);

                    getClaimHandlerDetails(context);

                    break;
                case "com.lanlara.b2c.crawfordiq":
                    mTextMessage.setText("Please click the Avatar for help using the application. If you wish to get in touch, please use the Live Assist button. You can also contact your claims handler directly using the following information.");
                    mTextBottomInfo.setText("Crawford IQ Live : " + pInfo.versionName);

                    getClaimHandlerDetails(context);

                    break;
                case "com.lanlara.b2c.broadspire":
                    mTextMessage.setText("Please click the Avatar for help using the application. If you wish to get in touch, please use the Live Assist button. You can also contact your claims handler directly using the following information.");
                    mTextBottomInfo.setText("Broadspire Live : " + pInfo.versionName);

                    getClaimHandlerDetails(context);

                    break;
                case "com.lanlara.b2c.tig":
                    // This case shows its own contact wording and, unlike the other cases, never
                    // calls getClaimHandlerDetails.
                    mTextMessage.setText("Click on the Avatar to repeat the instructions on how to use the App. If you need further help to complete the information we require, contact us directly on 0300 0000000. \n\nOn occasion it may be necessary to schedule a 'Live Assist' call with you which will involve live streaming of the call and video via the App. This will be organized with you by our engineer.");
                    // Two leading newlines push the footer text down inside its view.
                    mTextBottomInfo.setText("\n\nmyProperty Live : " + pInfo.versionName);
                    break;
                default:
                    // The fallback for unmatched package names still adds the handler block.
                    mTextMessage.setText("Click on the Avatar to repeat instructions on how to use the app. If you wish to contact us then please use the 'Live Assist' button to speak to someone direct. You can also contact your claims handler directly using the following details:");
                    mTextBottomInfo.setText("LanlaRa B2C : " + pInfo.versionName);

                    getClaimHandlerDetails(context);

                    break;
            }

            // Runs after the switch so every matched case gets the same footer styling, drawn at
            // 80 percent opacity.
            mTextBottomInfo.setBackgroundColor(mThemePack.mThemeColourLight);
            mTextBottomInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
            mTextBottomInfo.setTypeface(mThemePack.mTypeFace);
            mTextBottomInfo.setTextColor(mThemePack.mTextColourLight);
            mTextBottomInfo.setAlpha(0.8f);
            mTextBottomInfo.setSingleLine(false);

        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Only logged; the Activity stays open with the partly styled layout.
            e.printStackTrace();
        }

    }

    /**
     * Opens the database, reads the first row of the current login and copies its claim_ref into
     * mClaimRef. With no row, mClaimRef keeps whatever it held before, possibly the factory's
     * value. Both branches close the cursor and the connector.
     */
    private void checkLoggedIn()
    {
        //Check if a current user is logged in and get the claim ref
        Db_Connector dbConnector = new Db_Connector(this);

        dbConnector.open();

        // Only the first row is read, so if several login rows come back the rest are ignored.
        Cursor serviceCursor = dbConnector.getCurrentLogin();

        //Check if user is still logged in
        if(serviceCursor.moveToFirst())
        {
            //Get the claim ref from the database
            mClaimRef = serviceCursor.getString(serviceCursor.getColumnIndex("claim_ref"));
            
            //Check if the result is empty (user is not logged in)
            if(mClaimRef == null || mClaimRef.length() == 0)
            {
                serviceCursor.close();
            }

            //Clean Up
            serviceCursor.close();
            dbConnector.close();
        }
        else
        {
            //Clean Up
            serviceCursor.close();
            dbConnector.close();
        }

    }

    /**
     * Builds a vertical block of four themed text views (name, mobile, telephone, email) from the
     * first handler row for mClaimRef and inserts it into mRootView. If the query returns no rows,
     * no views are added and the screen shows only the message and footer.
     */
    private void getClaimHandlerDetails(Context context)
    {
        //Get the Claim Handlers Details from database
        Db_Connector dbConnector = new Db_Connector(context);

        dbConnector.open();

        // A null or empty mClaimRef is passed through unchanged; the result then depends on
        // getClaimHandler's query.
        Cursor cursorClaimHandler = dbConnector.getClaimHandler(mClaimRef);

        //Create the views programmatically
        LinearLayout layoutClaimHandler = new LinearLayout(context);
        LinearLayout.LayoutParams linParams;
        layoutClaimHandler.setGravity(Gravity.LEFT);
        layoutClaimHandler.setOrientation(LinearLayout.VERTICAL);
        // The shift doubles the theme padding for the top and bottom edges, e.g. mElementPadding 8
        // gives 16 pixels.
        layoutClaimHandler.setPadding(0, mThemePack.mElementPadding << 1, 0, mThemePack.mElementPadding << 1);

        //Check if claim handler details exist
        if(cursorClaimHandler.moveToFirst())
        {
            TextView textHandler_Name = new TextView(context);
            TextView textHandler_Mobile = new TextView(context);
            TextView textHandler_Tele = new TextView(context);
            TextView textHandler_Email = new TextView(context);

            // One LayoutParams object is shared by all four text views, each sized to wrap its
            // content.
            linParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            //Name
            textHandler_Name.setText("Claim Handler: " + cursorClaimHandler.getString(cursorClaimHandler.getColumnIndex("handler_name")));
            textHandler_Name.setBackgroundColor(mThemePack.mThemeColourLight);
            textHandler_Name.setTextColor(mThemePack.mTextColourLight);
            textHandler_Name.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
            textHandler_Name.setTypeface(mThemePack.mTypeFace);
            textHandler_Name.setGravity(Gravity.LEFT);
            textHandler_Name.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);
            textHandler_Name.setLayoutParams(linParams);

            //Mobile
            textHandler_Mobile.setBackgroundColor(mThemePack.mThemeColourLight);
            textHandler_Mobile.setTextColor(mThemePack.mTextColourLight);
            textHandler_Mobile.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
            textHandler_Mobile.setTypeface(mThemePack.mTypeFace);
            textHandler_Mobile.setGravity(Gravity.LEFT);
            textHandler_Mobile.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);
            textHandler_Mobile.setLayoutParams(linParams);
            // The auto-link mask is set before setText because it is applied when text is set; the
            // mobile number becomes tappable.
            textHandler_Mobile.setAutoLinkMask(Linkify.PHONE_NUMBERS);
            textHandler_Mobile.setText("Mobile: " + cursorClaimHandler.getString(cursorClaimHandler.getColumnIndex("handler_mobile")));

            //Tele
            textHandler_Tele.setBackgroundColor(mThemePack.mThemeColourLight);
            textHandler_Tele.setTextColor(mThemePack.mTextColourLight);
            textHandler_Tele.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
            textHandler_Tele.setTypeface(mThemePack.mTypeFace);
            textHandler_Tele.setGravity(Gravity.LEFT);
            textHandler_Tele.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);
            textHandler_Tele.setLayoutParams(linParams);
            textHandler_Tele.setAutoLinkMask(Linkify.PHONE_NUMBERS);

            //Email
            textHandler_Email.setBackgroundColor(mThemePack.mThemeColourLight);
            textHandler_Email.setTextColor(mThemePack.mTextColourLight);
            textHandler_Email.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
            textHandler_Email.setTypeface(mThemePack.mTypeFace);
            textHandler_Email.setGravity(Gravity.LEFT);
            textHandler_Email.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);
            textHandler_Email.setLayoutParams(linParams);
            // Email addresses become tappable links once setText below runs.
            textHandler_Email.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
            textHandler_Email.setText("Email: " + cursorClaimHandler.getString(cursorClaimHandler.getColumnIndex("handler_email")));

            textHandler_Tele.setText("Telephone: " + cursorClaimHandler.getString(cursorClaimHandler.getColumnIndex("handler_tele")));

            //Add the views
            layoutClaimHandler.addView(textHandler_Name);
            layoutClaimHandler.addView(textHandler_Mobile);
            layoutClaimHandler.addView(textHandler_Tele);
            layoutClaimHandler.addView(textHandler_Email);

            //Add layout to root position 2
            mRootView.addView(layoutClaimHandler, 2);
            
        }

        //Clean Up
        cursorClaimHandler.close();
        // Closed only after the cursor is read and the views are built, since the cursor data
        // comes through this connection.
        dbConnector.close();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Nothing extra is stored, so after recreation onCreate recomputes orientation, scale and
        // theme and reads the database again.
        super.onSaveInstanceState(savedInstanceState);
        
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Adds no handling; mLandscape, mScale and the styling from onCreate are not recomputed
        // here.
        super.onConfigurationChanged(newConfig);
        
    }

    @Override
    public void onPause()
    {
        // Only calls the superclass; no state is released when the screen pauses.
        super.onPause();
    }
    
    @Override
    public void onDestroy()
    {
        // The static fields survive destruction and keep their last claim ref, theme and callback.
        super.onDestroy();
    }
    
    @Override
    public void onResume()
    {
        // Nothing is refreshed on resume; the handler details stay as read in onCreate.
        super.onResume();
    }
}
