package com.lanlara.b2c.Fragments.Quest.Quest;

import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanlara.b2c.Avatar.AvatarHelper;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Fragment_CallBack;
import com.lanlara.b2c.Fragments.Fragment_ForwardComms;
import com.lanlara.b2c.Fragments.Quest.Quest.SubManagers.Quest_SectionManager;
import com.lanlara.b2c.Theme.ThemePack;

import java.util.ArrayList;

/**
 * The questionnaire screen ("Your Claim"): a row of section tabs showing each section's status,
 * and below it the current section's elements, built by Quest_SectionManager. Answers are saved
 * before the section changes, on pause and before submission. Read-only once the questionnaire
 * has been submitted (quest_status 1).
 */
public class Fragment_Quest extends android.app.Fragment implements Fragment_ForwardComms
{
	// section_status 0 nothing required, 1 incomplete, 2 complete
	private static final String[] STATUS_TEXT   = { "Nothing required", "Incomplete", "Complete" };

	private static Fragment_CallBack mCallback;
	private static ThemePack         mThemePack;
	private static String            mClaimRef;

	private LinearLayout            mTabs;
	private ScrollView              mScroll;
	private Quest_SectionManager    mSectionManager;
	private boolean                 mReadOnly;
	private Boolean                 mSubmitShown;
	private int                     mCurrentSection = -1;
	private final ArrayList<String>  mSections   = new ArrayList<String>();
	private final ArrayList<Integer> mSectionIDs = new ArrayList<Integer>();

	/**
	 * Callback, theme and claim reference are kept in static fields, as in Fragment_Quest_Submission.
	 */
	public static Fragment_Quest createFragment( Fragment_CallBack callback_interface, ThemePack themePack, String claimRef )
	{
		mCallback  = callback_interface;
		mThemePack = themePack;
		mClaimRef  = claimRef;
		return new Fragment_Quest();
	}

	public Fragment_ForwardComms getForwardComms()
	{
		return this;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		LinearLayout root = new LinearLayout( inflater.getContext() );
		root.setOrientation( LinearLayout.VERTICAL );
		root.setPadding( mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding );

		HorizontalScrollView tabScroll = new HorizontalScrollView( root.getContext() );
		mTabs = new LinearLayout( root.getContext() );
		tabScroll.addView( mTabs );
		root.addView( tabScroll );

		mScroll = new ScrollView( root.getContext() );
		root.addView( mScroll, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f ) );

		// Read-only once the questionnaire has been submitted
		Db_Connector dbCon = new Db_Connector( root.getContext() );
		dbCon.open();
		Cursor quest = dbCon.getQuest( mClaimRef );
		mReadOnly = quest.moveToFirst() && quest.getInt( quest.getColumnIndex( "quest_status" ) ) == 1;
		quest.close();

		// One tab a section
		Cursor sections = dbCon.getAllQuest_Sections( mClaimRef );
		while ( sections.moveToNext() )
		{
			final int index = mSections.size();
			mSections.add( sections.getString( sections.getColumnIndex( "section" ) ) );
			mSectionIDs.add( sections.getInt( sections.getColumnIndex( "_id" ) ) );
			TextView tab = new TextView( root.getContext() );
			tab.setTag( sections.getString( sections.getColumnIndex( "section_name" ) ) );
			tab.setTypeface( mThemePack.mTypeFace );
			tab.setTextSize( TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall );
			tab.setTextColor( mThemePack.mTextColour );
			tab.setPadding( mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding );
			LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
			tabParams.setMargins( 0, 0, mThemePack.mElementMargin, mThemePack.mElementMargin );
			mTabs.addView( tab, tabParams );
			setTabStatus( index, sections.getInt( sections.getColumnIndex( "section_status" ) ) );
			tab.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View view )
				{
					showSection( index );
				}
			} );
		}
		sections.close();
		dbCon.close();

		if ( mReadOnly )
			mCallback.processNewEvent( Fragment_CallBack.EVENT.LOGO_BUTTON_SET_COMMAND_SUBMISSION_COMPLETE );
		else
			updateLogo();

		if ( mSections.size() > 0 )
			showSection( 0 );

		return root;
	}

	/**
	 * Saves the current section, then builds the chosen one and plays its sequence the first time.
	 */
	private void showSection( int index )
	{
		if ( index == mCurrentSection )
			return;
		saveSection();
		mCurrentSection = index;
		for ( int i = 0; i < mTabs.getChildCount(); i++ )
		{
			TextView tab = (TextView) mTabs.getChildAt( i );
			tab.setSelected( i == index );
			tab.setTypeface( mThemePack.mTypeFace, i == index ? Typeface.BOLD : Typeface.NORMAL );
		}

		mScroll.removeAllViews();
		mSectionManager = new Quest_SectionManager();
		mSectionManager.setupSectionElements( mScroll.getContext(), mReadOnly, mSections.get( index ),
				new Db_Connector( mScroll.getContext() ), mThemePack, new Quest_SectionManager.SectionCallBack()
				{
					@Override
					public void validationChanged( int ID, int value )
					{
						setTabStatus( mSectionIDs.indexOf( ID ), value );
						if ( !mReadOnly )
							updateLogo();
					}
				}, mClaimRef );
		mScroll.addView( mSectionManager.getLayout() );
		mScroll.scrollTo( 0, 0 );

		if ( mSectionManager.playSequence() )
			mCallback.Avatar_PlaySequence( mSectionManager.getAvatarSequenceFilename(), true );
	}

	private void saveSection()
	{
		if ( mSectionManager != null && !mReadOnly )
			mSectionManager.saveSectionDetails();
	}

	private void setTabStatus( int index, int status )
	{
		TextView tab = (TextView) mTabs.getChildAt( index );
		tab.setText( tab.getTag() + "\n" + STATUS_TEXT[status] );
		tab.setBackgroundColor( status == 0 ? mThemePack.mThemeColourLight : status == 1 ? 0xFFFFB74D : 0xFF81C784 );
	}

	/**
	 * The logo offers Submit once no required element is left open for the claim.
	 */
	private void updateLogo()
	{
		Db_Connector dbCon = new Db_Connector( mTabs.getContext() );
		dbCon.open();
		Cursor required = dbCon.getQuest_ElementsRequiredForClaim( mClaimRef );
		boolean submit = !required.moveToFirst();
		required.close();
		dbCon.close();

		if ( mSubmitShown == null || mSubmitShown != submit )
		{
			mSubmitShown = submit;
			mCallback.processNewEvent( submit ? Fragment_CallBack.EVENT.LOGO_BUTTON_SET_COMMAND_SUBMIT
			                                  : Fragment_CallBack.EVENT.LOGO_BUTTON_SET_COMMAND_DEFAULT );
		}
	}

	@Override
	public void processNewEvent( EVENT event )
	{
		switch ( event )
		{
			case LOGO_BUTTON_PRESSED:
				saveSection();
				mCallback.processNewEvent( Fragment_CallBack.EVENT.SWITCH_FRAGMENT_QUESTIONNAIRE_SUBMISSION );
				break;
			case WOMAN_BUTTON_PRESSED:
				if ( mSectionManager != null && mSectionManager.getAvatarSequenceFilename() != null )
					mCallback.Avatar_PlaySequence( mSectionManager.getAvatarSequenceFilename(), true );
				else
					mCallback.RunAnimation( AvatarHelper.AVATAR_ANIMS.UNCERTAIN );
				break;
			default:
				break;
		}
	}

	@Override
	public void onPause()
	{
		saveSection();
		super.onPause();
	}
}
