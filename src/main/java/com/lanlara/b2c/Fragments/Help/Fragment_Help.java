/*
 * A help screen whose text depends on which application package is running. createFragment stores
 * the callback, theme and claim reference in static fields, and onCreateView then builds the view
 * from them. onCreateView styles the message, picks the help text and version label from the
 * package name and, for most packages, calls getClaimHandlerDetails. That method reads the claim's
 * handler from the database and inserts a block of contact lines into the root layout. Any event
 * forwarded to the fragment is turned into a request to go back from help.
 */
package com.lanlara.b2c.Fragments.Help;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Fragment_CallBack;
import com.lanlara.b2c.Fragments.Fragment_ForwardComms;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;

public class Fragment_Help extends Fragment implements Fragment_ForwardComms {

    private LinearLayout mRootView;
    private TextView mTextMessage;
    private TextView mTextBottomInfo;

    /**
     * Set from the screen width in onCreateView; no other code in this class reads it.
     */
    private float mScale;
    /**
     * These three are static, so they are shared by every instance, and the most recent
     * createFragment call wins for all of them.
     */
    private static ThemePack mThemePack;
    private static Fragment_CallBack mCallback;
    private static String mClaimRef;

    /**
     * Must run before the fragment's view is created, because onCreateView and
     * getClaimHandlerDetails dereference mThemePack and read mClaimRef.
     */
    static public Fragment_Help createFragment(Fragment_CallBack callback_interface, ThemePack themePack, String claimRef) {

        mClaimRef = claimRef;

        Fragment_Help newFragment = new Fragment_Help();
        mCallback = callback_interface;
        mThemePack = themePack;

        return newFragment;
    }

    /*
    **  CREATEVIEW_METHOD
    */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with attachToRoot false, because the fragment framework attaches the returned
        // view to the container itself.
        mRootView = (LinearLayout) inflater.inflate(R.layout.fragment_help, container, false);
        mTextMessage = (TextView)mRootView.findViewById(R.id.txtHelpMessage);
        mTextBottomInfo = (TextView)mRootView.findViewById(R.id.txtBottomInfo);

        PackageInfo pInfo;
        final Context context = mRootView.getContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width in pixels divided by 1280; for example, a screen 1920 pixels wide gives 1.5.
        mScale = metrics.widthPixels / 1280.0f;

        mRootView.setBackgroundColor(Color.TRANSPARENT);

        // Every text element takes its colour, pixel font size and typeface from the theme pack,
        // so a null theme here throws before anything is shown.
        mTextMessage.setBackgroundColor(mThemePack.mThemeColourLight);
        mTextMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX,mThemePack.mFontSizeSmall);
        mTextMessage.setTypeface(mThemePack.mTypeFace);
        mTextMessage.setTextColor(mThemePack.mTextColourLight);
        mTextMessage.setSingleLine(false);

        try {
            // Reads this app's own package info for its versionName, which is appended to each
            // package's bottom label below.
            pInfo = context.getPackageManager().getPackageInfo( context.getPackageName(), 0);

            // Help text and version label depend on the branded build
            switch(mRootView.getContext().getPackageName()){
                // Four named packages and the default show a generic message and then append the
                // claim handler's contact block. The two cases that skip it put contact details
                // directly in the message instead.
                case "com.lanlara.b2c":
                    mTextMessage.setText("Please click the Avatar for help using the application. If you wish to get in touch, please use the Live Assist button. You can also contact your claims handler directly using the following information.");
                    mTextBottomInfo.setText("Claims Portal : " + pInfo.versionName);
                    getClaimHandlerDetails(context);
                    break;

                case "com.lanlara.b2c.crawford":
                    mTextMessage.setText("Please click the Avatar for help using the application. If you wish to get in touch, please use the Live Assist button. You can also contact your claims handler directly using the following information.");
                    mTextBottomInfo.setText("Northfield Connect : " + pInfo.versionName);
                    getClaimHandlerDetails(context);
                    break;

                case "com.lanlara.b2c.crawfordiq":
                    mTextMessage.setText("Please click the Avatar for help using the application. If you wish to get in touch, please use the Live Assist button. You can also contact your claims handler directly using the following information.");
                    mTextBottomInfo.setText("Northfield Plus Connect : " + pInfo.versionName);
                    getClaimHandlerDetails(context);
                    break;

                case "com.lanlara.b2c.broadspire":
                    mTextMessage.setText("Please click the Avatar for help using the application. If you wish to get in touch, please use the Live Assist button. You can also contact your claims handler directly using the following information.");
                    mTextBottomInfo.setText("Eastgate Connect : " + pInfo.versionName);
                    getClaimHandlerDetails(context);
                    break;

                case "com.lanlara.b2c.tig":
                    // The auto-link mask is applied when text is set, so it has to come before
                    // setText for the numbers and addresses in the message to become links.
                    mTextMessage.setAutoLinkMask(Linkify.ALL);
                    mTextMessage.setText("Click on the Avatar to repeat the instructions on how to use the App. " +
                                         "If you need further help to complete the information we require, contact us directly on 0100 000 0000. " +
                                         "\n\nOn occasion it may be necessary to schedule a \'Live Assist\' call with you which will involve live streaming of the call and video via the App. This will be organized with you by our engineer.");
                    // The two leading newlines push the version label further below the message in
                    // this case only.
                    mTextBottomInfo.setText("\n\nHomeDesk Connect : " + pInfo.versionName);
                    break;

                case "com.lanlara.b2c.imperial":
                    mTextMessage.setAutoLinkMask(Linkify.ALL);
                    mTextMessage.setText("Click on the Avatar face to repeat instructions on how to use the application. If you wish to contact us directly then you can do so by using the following details:\n\n Telephone: 0100 000 0001\n\n Email: support@helpdesk.example");
                    mTextBottomInfo.setText("Claims Portal : " + pInfo.versionName);
                    break;

                default:
                    mTextMessage.setText("Click on the Avatar to repeat instructions on how to use the app. If you wish to contact us then please use the 'Live Assist' button to speak to someone direct. You can also contact your claims handler directly using the following details:");
                    mTextBottomInfo.setText("Claims Portal : " + pInfo.versionName);
                    getClaimHandlerDetails(context);
                    break;
            }

            // The bottom label is styled inside the try, so if the package lookup fails, this
            // styling and the help text are both skipped. The view is still returned.
            mTextBottomInfo.setBackgroundColor(mThemePack.mThemeColourLight);
            mTextBottomInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
            mTextBottomInfo.setTypeface(mThemePack.mTypeFace);
            mTextBottomInfo.setTextColor(mThemePack.mTextColourLight);
            mTextBottomInfo.setAlpha(0.8f);
            mTextBottomInfo.setSingleLine(false);

        } catch (PackageManager.NameNotFoundException e) {
            // On failure the exception is only printed, and the fragment shows the layout's
            // default text.
            e.printStackTrace();
        }

        return mRootView;
    }

    /**
     * Opens a database connection, queries the handler for the static claim reference, and turns
     * the first row into four styled lines: name, mobile, telephone and email. When the query
     * returns no rows, nothing is added to the view. In both cases the cursor and connection are
     * closed before returning.
     */
    private void getClaimHandlerDetails(Context context){

        // Get claim handler details

        Db_Connector dbConnector = new Db_Connector(context );
        // The connector must be opened before getClaimHandler is queried, and it is closed at the
        // end of this method.
        dbConnector.open();

        Cursor cursorClaimHandler = dbConnector.getClaimHandler(mClaimRef);

        LinearLayout layoutClaimHandler = new LinearLayout(context);
        layoutClaimHandler.setGravity(Gravity.CENTER);
        layoutClaimHandler.setOrientation(LinearLayout.VERTICAL);
        // Shifting left by one doubles the theme's element padding for the top and bottom only;
        // for example, a padding of 8 gives 16 above and 16 below.
        layoutClaimHandler.setPadding(0, mThemePack.mElementPadding<<1,0, mThemePack.mElementPadding<<1);

        // Only the first row is read; any further rows for the same claim are ignored.
        if ( cursorClaimHandler.moveToFirst() ) {

            // Prepare label text views

            TextView textHandler_Name = new TextView(context);
            TextView textHandler_Mobile = new TextView(context);
            TextView textHandler_Tele = new TextView(context);
            TextView textHandler_Email = new TextView(context);

            // All four lines share one wrap-content params object, so each line is only as wide as
            // its own text.
            LinearLayout.LayoutParams textParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Set text view properties

            textHandler_Name.setText("Claim Handler: " + cursorClaimHandler.getString(cursorClaimHandler.getColumnIndex("handler_name")));
            textHandler_Name.setBackgroundColor(mThemePack.mThemeColourLight);
            textHandler_Name.setTextColor(mThemePack.mTextColourLight);
            textHandler_Name.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
            textHandler_Name.setTypeface(mThemePack.mTypeFace);
            textHandler_Name.setGravity(Gravity.CENTER);
            textHandler_Name.setPadding(mThemePack.mElementPadding,mThemePack.mElementPadding,mThemePack.mElementPadding,mThemePack.mElementPadding);
            textHandler_Name.setLayoutParams(textParams);

            textHandler_Mobile.setBackgroundColor(mThemePack.mThemeColourLight);
            textHandler_Mobile.setTextColor(mThemePack.mTextColourLight);
            textHandler_Mobile.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
            textHandler_Mobile.setTypeface(mThemePack.mTypeFace);
            textHandler_Mobile.setGravity(Gravity.CENTER);
            textHandler_Mobile.setPadding(mThemePack.mElementPadding,mThemePack.mElementPadding,mThemePack.mElementPadding,mThemePack.mElementPadding);
            textHandler_Mobile.setLayoutParams(textParams);
            // As with the message, the phone mask is set before setText so the number is linked.
            textHandler_Mobile.setAutoLinkMask(Linkify.PHONE_NUMBERS);
            textHandler_Mobile.setText("Mobile: " + cursorClaimHandler.getString(cursorClaimHandler.getColumnIndex("handler_mobile")));

            textHandler_Tele.setBackgroundColor(mThemePack.mThemeColourLight);
            textHandler_Tele.setTextColor(mThemePack.mTextColourLight);
            textHandler_Tele.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
            textHandler_Tele.setTypeface(mThemePack.mTypeFace);
            textHandler_Tele.setGravity(Gravity.CENTER);
            textHandler_Tele.setPadding(mThemePack.mElementPadding,mThemePack.mElementPadding,mThemePack.mElementPadding,mThemePack.mElementPadding);
            textHandler_Tele.setLayoutParams(textParams);
            textHandler_Tele.setAutoLinkMask(Linkify.PHONE_NUMBERS);

            textHandler_Email.setBackgroundColor(mThemePack.mThemeColourLight);
            textHandler_Email.setTextColor(mThemePack.mTextColourLight);
            textHandler_Email.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
            textHandler_Email.setTypeface(mThemePack.mTypeFace);
            textHandler_Email.setGravity(Gravity.CENTER);
            textHandler_Email.setPadding(mThemePack.mElementPadding,mThemePack.mElementPadding,mThemePack.mElementPadding,mThemePack.mElementPadding);
            textHandler_Email.setLayoutParams(textParams);
            textHandler_Email.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
            textHandler_Email.setText("Email: " + cursorClaimHandler.getString(cursorClaimHandler.getColumnIndex("handler_email")));

            // The telephone text is set last, but display order follows the addView calls below,
            // so it still appears between mobile and email.
            textHandler_Tele.setText("Telephone: " + cursorClaimHandler.getString(cursorClaimHandler.getColumnIndex("handler_tele")));
            layoutClaimHandler.addView(textHandler_Name);
            layoutClaimHandler.addView(textHandler_Mobile);
            layoutClaimHandler.addView(textHandler_Tele);
            layoutClaimHandler.addView(textHandler_Email);

            // Inserted at child index 1, which places the block directly after the first view of
            // the inflated layout rather than at the end.
            mRootView.addView(layoutClaimHandler, 1);
        }

        // Both are closed whether or not a row was found.
        cursorClaimHandler.close();
        dbConnector.close();
    }

    /**
     * These lifecycle overrides only delegate to the superclass and add no behaviour.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void processNewEvent(EVENT anEvent) {
        // The incoming event is ignored; every call asks the host to leave help and go back.
        mCallback.processNewEvent(Fragment_CallBack.EVENT.SWITCH_FRAGMENT_HELP_BACK);
    }

    /**
     * Returns this fragment seen only through its Fragment_ForwardComms interface, so callers can
     * forward events without depending on the fragment class.
     */
    public Fragment_ForwardComms getForwardComms(){
        return this;
    }

}
