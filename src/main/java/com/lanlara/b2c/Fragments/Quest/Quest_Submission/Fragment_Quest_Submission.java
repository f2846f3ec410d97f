/*
 * Shows the final claim-submission screen: a wrapping notice that scales and fades in, and a
 * flashing submit button that is held down to start the upload. createFragment must be called
 * before the fragment is shown, because onCreateView and every listener read the callback, theme
 * and claim reference from static fields that it sets. A long press hands the claim reference to
 * Activity_Quest_Uploader, whose state callbacks restore the button on any failure or cancel. On
 * completion the claim's database record is marked with status 1. Logo presses and the uploader's
 * close event both ask the host to switch back to the questionnaire fragment.
 */
package com.lanlara.b2c.Fragments.Quest.Quest_Submission;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Fragment_CallBack;
import com.lanlara.b2c.Fragments.Fragment_ForwardComms;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.SVGButton;
import com.lanlara.b2c.Widgets.StaticPopups;

public class Fragment_Quest_Submission extends android.app.Fragment implements Fragment_ForwardComms
{
	public static final String CLAIM_REF = "LANLARA_B2C_CR";

	private static final boolean ENABLE_UPLOAD = true;

	private LinearLayout           mRootView;
	private TextView               mSubmissionTitle;
	private SVGButton              mSVGSubmitButton;

	private float mScale;
	private boolean bLandscape;

	private Context                mContext;
	private Animation			   mFlashingAnimation;

	/**
	 * Static, so every instance shares the values from the latest createFragment call.
	 */
	private static Fragment_CallBack mCallback;
	private static ThemePack        mThemePack;

	private static String            mClaimRef;

	public static Fragment_Quest_Submission createFragment(   Fragment_CallBack callback_interface,
	                                                          ThemePack themePack,
	                                                          String claimRef )
	{
		// Stored statically rather than in arguments, so a later createFragment call replaces
		// these for any instance still on screen.
		mClaimRef    = claimRef;
		mCallback  = callback_interface;				//Save the callback Interface
		mThemePack = themePack;							//Save the theme info

		// create fragment
		return new Fragment_Quest_Submission();
	}

	/**
	 * Lets the host route its own events into processNewEvent below.
	 */
	public Fragment_ForwardComms getForwardComms()
	{
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout from xml
		mRootView = (LinearLayout)inflater.inflate( R.layout.fragment_questionnaire_submission, container, false);

		// save context for later usage
		mContext = mRootView.getContext();

		//Center the contents
		mRootView.setGravity( Gravity.CENTER );

		//set root view margins
		mRootView.setPadding( mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding );

		// Loaded once per view; the button and every uploader state reuse this one Animation
		// object.
		mFlashingAnimation = AnimationUtils.loadAnimation( mContext, R.anim.flashy_button_subtle );

		// Submission Title Text
		mSubmissionTitle = (TextView)mRootView.findViewById(R.id.txtSubmissionTitle);
		mSubmissionTitle.setText( "Please check you have included all the relevant information, photos and videos to support " +
				                "your claim. Once submitted we will review the information and contact you. Please note no " +
								"further changes can be made on the app." );

		//Set the fonts and styles for each item in the Quest
		mSubmissionTitle.setBackgroundColor(mThemePack.mThemeColourLight);
		mSubmissionTitle.setTextSize       (TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall );
		mSubmissionTitle.setTypeface       (mThemePack.mTypeFace       );
		// Lets the long notice wrap over several lines.
		mSubmissionTitle.setSingleLine     ( false );

		//Find the screen dimensions
		Resources resources = mContext.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();

		// The longer screen side is divided by 1280. For example, a 1920x1080 display gives 1.5 in
		// either orientation, so the 140 unit button below becomes 210 px.
		if( metrics.widthPixels > metrics.heightPixels )
		{
			mScale = metrics.widthPixels/(float)1280;
			bLandscape = true;
		}
		else
		{
			mScale = metrics.heightPixels/(float)1280;
			bLandscape = false;
		}

		// set callbacks for logo clicks
		mCallback.processNewEvent(Fragment_CallBack.EVENT.LOGO_BUTTON_SET_COMMAND_BACK);

		//Generate SVG Button and add to layout
		mRootView.addView( generateSubmitSVGButton( mContext ), 1 );

		//hide the title before animating it in
		mSubmissionTitle.setAlpha ( 0 );
		mSubmissionTitle.setScaleX( 0 );
		mSubmissionTitle.setScaleY( 0 );

		//set Animation parameters
		mSubmissionTitle.animate().setDuration      (  1000 )
		              .setStartDelay     (  500 )
		              .alpha             (    1 ).alphaBy   (        1 )
		              .scaleX            (    1 ).scaleXBy  (        1 )
		              .scaleY            (    1 ).scaleYBy  (        1 )
		              .setInterpolator   ( new DecelerateInterpolator() )
		              .start             (      )
		;

		return mRootView;
	}

	/**
	 * Generate the SVG submit button
	 */
	private View generateSubmitSVGButton( final Context context )
	{
		// Wraps the button so it can be centred and given vertical theme margins apart from the
		// button itself.
		LinearLayout svgButtonHolder;                         // Used to position the SVG button

		/** Create base layout holder for the button elements and to position button centrally **/
		svgButtonHolder = new LinearLayout( context );
		svgButtonHolder.setGravity(Gravity.CENTER);
		svgButtonHolder.setOrientation(LinearLayout.VERTICAL);

		//Set margin parameters
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, mThemePack.mElementMargin, 0, mThemePack.mElementMargin);
		svgButtonHolder.setLayoutParams( layoutParams );

		/** Position the SVG button **/
		mSVGSubmitButton = new SVGButton( context, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_YOURCLAIM, (int)(140 * mScale), mThemePack.mSVGButtonBack, 0);
		mSVGSubmitButton.addLabel( "Submit\n(Hold)", mThemePack, 0.9f );
		mSVGSubmitButton.setGravity(Gravity.CENTER);

		// Only a long press starts submission, which matches the "(Hold)" label and guards against
		// an accidental tap.
		mSVGSubmitButton.setOnLongClickListener( new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick( View view )
			{
				//Animate the button
				view.setAlpha ( mThemePack.mAnim_Buttons.mAlphaFrom );
				// The button is snapped to the theme's start alpha and scale before animating to
				// the target values, so a repeat press replays the full animation.
				view.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom );
				view.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom  );
				view.animate().scaleX         (mThemePack.mAnim_Buttons.mScaleTo   ).scaleXBy  (mThemePack.mAnim_Buttons.mScaleAmount )
				              .scaleY         (mThemePack.mAnim_Buttons.mScaleTo   ).scaleYBy  (mThemePack.mAnim_Buttons.mScaleAmount )
				              .alpha          (mThemePack.mAnim_Buttons.mAlphaTo   ).alphaBy   (mThemePack.mAnim_Buttons.mAlphaAmount )
				              .setDuration    (mThemePack.mAnim_Buttons.mDuration  )
				              .setStartDelay  (mThemePack.mAnim_Buttons.mStartOffset)
				              .setInterpolator(mThemePack.mAnim_Buttons.mInterpolator)
				              .start          (    )
				;

				// Flashing stops and the button is set inactive while the upload runs. Each
				// failure, cancel and completion case below turns both back on.
				mSVGSubmitButton.stopAnimation();
				mSVGSubmitButton.setStateActive(false);

				//Start the media uploader
				Activity_Quest_Uploader.launch(mContext, mClaimRef, mThemePack, new Activity_Quest_Uploader.Uploader_CallBack() {
					@Override
					public void uploadStateChanged( Activity_Quest_Uploader.UPLOADER_STATES newState ) {
						// Error, failed-validation, media-fail and cancel states all restore the
						// flashing button so the user can hold it again. Each one shows its own
						// toast.
						switch( newState )
						{
							case STATE_NETWORK_ERROR:
								StaticPopups.showToastMessage( "Network Error. Please check connection.", mContext, mThemePack, Toast.LENGTH_LONG );

								//reset the animation
								mFlashingAnimation.reset();
								mFlashingAnimation.setStartOffset(1000);
								mSVGSubmitButton.startOuterAnimation( mFlashingAnimation );
								mSVGSubmitButton.setStateActive(true);

								break;
							case STATE_SUBMISSION_FAILED:
								StaticPopups.showToastMessage( "Questionnaire Validation Failed.", mContext, mThemePack, Toast.LENGTH_LONG );

								//reset the animation
								mFlashingAnimation.reset();
								mFlashingAnimation.setStartOffset(1000);
								mSVGSubmitButton.startOuterAnimation( mFlashingAnimation );
								mSVGSubmitButton.setStateActive(true);

								break;
							case STATE_MEDIA_ITEM_FAIL:
								//reset the animation
								mFlashingAnimation.reset();
								mFlashingAnimation.setStartOffset(1000);
								mSVGSubmitButton.startOuterAnimation( mFlashingAnimation );
								mSVGSubmitButton.setStateActive( true );

								StaticPopups.showToastMessage( "Failed to upload media. Please check connection.", mContext, mThemePack, Toast.LENGTH_LONG );

								break;
							case STATE_USER_STOP_REQUEST:

								//reset the animation
								mFlashingAnimation.reset();
								mFlashingAnimation.setStartOffset(1000);
								mSVGSubmitButton.startOuterAnimation( mFlashingAnimation );
								mSVGSubmitButton.setStateActive( true );

								StaticPopups.showToastMessage( "Upload cancelled.", mContext, mThemePack, Toast.LENGTH_LONG );

								break;

							// The record is updated before the toast, so the status is already
							// saved once the user sees the success message.
							case STATE_COMPLETE:

								//reset the animation
								mFlashingAnimation.reset();
								mFlashingAnimation.setStartOffset(1000);
								mSVGSubmitButton.startOuterAnimation(mFlashingAnimation);
								mSVGSubmitButton.setStateActive(true);

								//Update Database
								completeQuestionnaireRecord();

								//show message
								StaticPopups.showToastMessage( "Questionnaire Submission Complete.", mContext, mThemePack, Toast.LENGTH_LONG );
								break;

							//Closing the completion screen heads back to the Questionnaire main page

							case STATE_COMPLETE_CLOSE_CLICKED:
								// Sent when the uploader's completion screen is closed, returning
								// to the questionnaire page.
								mCallback.processNewEvent( Fragment_CallBack.EVENT.SWITCH_FRAGMENT_QUESTIONNAIRE );
								break;

							// Any other uploader state leaves the button and screen unchanged.
							default:
								break;
						}
					}
				} );

				// Returning true consumes the long press, so no ordinary click follows it.
				return true;
			}
		} );

		//reset the animation
		mFlashingAnimation.reset();
		mFlashingAnimation.setStartOffset(1000);
		mSVGSubmitButton.startOuterAnimation( mFlashingAnimation );

		/** Add the SVG to the layout **/
		svgButtonHolder.addView( mSVGSubmitButton );

		return svgButtonHolder;
	}

	/**
	 * Opens a fresh connection, sets quest_status to 1 on the row for the current claim reference,
	 * then closes it. It runs only from the STATE_COMPLETE callback.
	 */
	private void completeQuestionnaireRecord()
	{
		Db_Connector dbCon;

		/** Connect to the database **/
		dbCon = new Db_Connector( mContext );
		dbCon.open();

		/** Set the new values **/
		ContentValues values = new ContentValues();
		values.put( "quest_status", 1 );

		/** Update the database **/
		dbCon.updateQuest(values, mClaimRef );
		// The values are emptied once the update has been issued, since they are not used again.
		values.clear();

		/** Close the database connector **/
		dbCon.close();
	}

	@Override
	public void processNewEvent( EVENT event )
	{
		// Only LOGO_BUTTON_PRESSED is handled; every other forwarded event is ignored.
		switch( event )
		{
			case LOGO_BUTTON_PRESSED:
				//Switch back to the questionnaire
				mCallback.processNewEvent( Fragment_CallBack.EVENT.SWITCH_FRAGMENT_QUESTIONNAIRE );
				break;
			default:
				break;
		}
	}

	/**
	 * These lifecycle overrides only call the base class. Nothing is written to the bundle, so the
	 * claim reference and theme come only from the static fields.
	 */
	@Override
	public void onSaveInstanceState( Bundle savedInstanceState ) {
		super.onSaveInstanceState( savedInstanceState );
	}

	@Override
	public void onViewCreated( View v, Bundle savedInstanceState ) {
		super.onViewCreated(v, savedInstanceState);
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
	}

	/**
	 * Set fragment onPause Behaviour
	 */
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
}
