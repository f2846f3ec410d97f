/*
 * Builds the home menu: four themed SVGButtons in a 2×2 arrangement plus a larger "Your Claim"
 * button, sized as fractions of the screen's longer side. All of these buttons share one click
 * listener. It plays the theme's press animation and then, depending on the button's command,
 * forwards an event to the static callback or starts an activity. Commands that need location
 * first check the GPS and network providers. The live-assist command flashes its button, fades the
 * others and reports the button's screen rectangle; onResume undoes that fade. createFragment must
 * run before the view is built, because the callback and theme are read from static fields.
 */
package com.lanlara.b2c.Fragments.Home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.lanlara.b2c.Capture.CaptureActivity.Capture;
import com.lanlara.b2c.Capture.CaptureActivity.CaptureActivity;
import com.lanlara.b2c.Capture.MediaLibrary.LibraryActivity;
import com.lanlara.b2c.Fragments.Fragment_CallBack;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.SVGButton;
import com.lanlara.b2c.Widgets.StaticPopups;

import java.util.ArrayList;

public class Fragment_Home extends Fragment
{
	//Data
	public static final String	YOUR_CLAIM_SVG	= "svg_inner_yourclaim.svg";
	/**
	 * The three arrays are parallel. Index iRow * 2 + iCol picks the SVG, the label and the
	 * command of one button, so all three must keep the same order and hold four entries.
	 */
	public static final String	mInnerSVGs[]				= {"svg_inner_virtualvisit.svg", "svg_inner_liveassist.svg", "svg_inner_help.svg", "svg_inner_logout.svg"};
	public static final String	mInnerLabels[]				= {"Live View", "Live Assist", "Help", "Logout"};
	public static SVGButton.MENU_BUTTON_COMMANDS		mButtonCommands[]			= {SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_VIRTUALVISIT, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_LIVEASSIST, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_HELP, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_LOGOUT};
	/**
	 * Static, so the values stored by the last createFragment call are shared by every instance,
	 * including one the system recreates through the no-argument constructor.
	 */
	private static	Fragment_CallBack mCallback;
	private static	ThemePack mThemePack;
	private static String mClaimRef;
	private boolean bLandscape;
	/**
	 * Every SVGButton built for the current view, the Your Claim button included, so the
	 * live-assist fade and the onResume restore can reach them all.
	 */
	private ArrayList<SVGButton> mButtonLayouts;
	private Context				mContext;
	private Activity			mActivity;
	private Animation			mFlashingAnimation;
	/**
	 * Set by a live-assist click and cleared by the next onResume; while it is non-null, onResume
	 * knows the other buttons are faded.
	 */
	private SVGButton			mFlashingSVG;
	private Rect				mLiveAssistRect;
	/**
	 * Written by checkIfLocationIsAvailable and read by the click handler straight after each
	 * call.
	 */
	private boolean mLocationisEnabled;
	private LinearLayout		mRootView;

	//Construction
	public Fragment_Home()
	{
		mButtonLayouts = new ArrayList<SVGButton>();
	}

	public static Fragment_Home createFragment(Fragment_CallBack callback_interface, ThemePack themePack, String claimRef)
	{
		mClaimRef = claimRef;
		mCallback = callback_interface;
		mThemePack = themePack;
		return new Fragment_Home();
	}

	/**
	 * Sets mLocationisEnabled true if either provider is enabled. A provider check that throws
	 * counts as disabled. If both providers are off, it stores false and shows a dialog offering
	 * the system location settings. Turning location on there does not repeat the tapped action;
	 * the user has to tap again.
	 */
	private void checkIfLocationIsAvailable()
	{
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		boolean network_enabled = false;

		try
		{
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		catch (Exception ex)
		{
		}
		try
		{
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		catch (Exception ex)
		{
		}

		if (!gps_enabled && !network_enabled)
		// notify user
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
			dialog.setMessage("Location Not Enabled");
			dialog.setPositiveButton("Open Location Settings", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int which)
				{
					Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					mContext.startActivity(myIntent);
				}
			});
			dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int which)
				{
				}
			});
			// The flag is stored before show() because show() returns at once, and the caller
			// tests the flag immediately.
			mLocationisEnabled = false;
			dialog.show();
		}
		else
		{
			mLocationisEnabled = true;
		}
	}

	//Interface
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mRootView = (LinearLayout) inflater.inflate(R.layout.fragment_home, container, false);
		// Unclipped parents let the scale-up press animation draw past a button's container.
		mRootView.setClipChildren(false);
		// Clearing stops a rebuilt view from keeping the previous view's buttons in the list used
		// by the fade loops.
		mButtonLayouts.clear();
		mActivity = getActivity();
		mContext = mRootView.getContext();
		
		mFlashingAnimation = AnimationUtils.loadAnimation(mContext, R.anim.flashy_button);

		//Compute sizes
		int iSizeInPixels;
		int iClaimButtonSize;
		int iMarginInPixels;
		int iSizeAvailablePixels;
		int iRowCount, iColumnCount;

		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		
		// Both orientations use two rows and two columns; only the base length changes, and it is
		// always the longer side. On a 1080×1920 portrait screen the base is 1920, giving buttons
		// of 360 px (360.96 truncated), a claim button of 412 px and a margin of 19 px.
		if (metrics.widthPixels > metrics.heightPixels)
		{
			iRowCount = 2;
			iColumnCount = 2;
			bLandscape = true;
			iSizeAvailablePixels = metrics.widthPixels;
		}
		else
		{
			iRowCount = 2;
			iColumnCount = 2;
			bLandscape = false;
			iSizeAvailablePixels = metrics.heightPixels;
			
		}

		// Portrait adds horizontal rows to the root. The claim layout is added just before row 1,
		// so the root holds row 0, the claim button, then row 1.
		if (false == bLandscape)
		{
			iSizeInPixels = (int) (((float)iSizeAvailablePixels) * 0.188f);
			iClaimButtonSize = (int) (((float)iSizeAvailablePixels) * 0.215f);
			iMarginInPixels	= (int) (((float)iSizeAvailablePixels) * 0.01f);
			
			// Nested layouts
			for (int iRow = 0; iRow < iRowCount; iRow++)
			{
				LinearLayout rowLayout = new LinearLayout(mContext);
				LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				rowLayout.setLayoutParams(rowParams);
				rowLayout.setOrientation(LinearLayout.HORIZONTAL);
				rowLayout.setGravity(Gravity.TOP | Gravity.CENTER);
				rowLayout.setClipChildren(false);
				for (int iCol = 0; iCol < iColumnCount; iCol++)
				{
					if (1 == iRow)
					{
						if (0 == iCol)
						{
							mRootView.addView(addYourClaimButton(mContext, iClaimButtonSize, iMarginInPixels, iMarginInPixels));
						}
					}

					// Row 0 takes indices 0 and 1 (Live View, Live Assist); row 1 takes 2 and 3
					// (Help, Logout).
					SVGButton svgButton = new SVGButton(mContext, mButtonCommands[iRow * 2 + iCol], iSizeInPixels, mThemePack.mSVGButtonBack, mInnerSVGs[iRow * 2 + iCol]);
					svgButton.addLabel(mInnerLabels[iRow * 2 + iCol], mThemePack, 0.9f);

					if (0 == iCol)
					{
						// The left button gets four margins on its right and the right button four
						// on its left, giving an eight-margin gap; top and bottom get half a
						// margin. With a 19 px margin that is 76 px per side and 9 px vertically.
						svgButton.setPadding(0, iMarginInPixels >> 1, iMarginInPixels << 2, iMarginInPixels >> 1);
					}
					else
					{
						svgButton.setPadding(iMarginInPixels << 2, iMarginInPixels >> 1, 0, iMarginInPixels >> 1);
					}

					mButtonLayouts.add(svgButton);
					rowLayout.addView(svgButton, rowParams);
					svgButton.setOnClickListener(mViewOnClickListener);
				}
				mRootView.addView(rowLayout);
			}
		}
		else
		{
			iSizeInPixels = (int) (((float)iSizeAvailablePixels) * 0.189f);
			iClaimButtonSize = (int) (((float)iSizeAvailablePixels) * 0.22f);
			iMarginInPixels = (int) (((float)iSizeAvailablePixels) * 0.016f);
			
			// Landscape builds vertical columns and adds the claim layout just before column 1.
			// Column 0 holds indices 0 and 2 (Live View, Help); column 1 holds 1 and 3 (Live
			// Assist, Logout).
			for (int iCol = 0; iCol < iColumnCount; iCol++)
			{
				LinearLayout rowLayout = new LinearLayout(mContext);
				LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				rowParams.setMargins(0,0,0,0);
				rowLayout.setLayoutParams(rowParams);
				rowLayout.setOrientation(LinearLayout.VERTICAL);
				rowLayout.setGravity(Gravity.CENTER);
				rowLayout.setClipChildren(false);

				for (int iRow = 0; iRow < iRowCount; iRow++)
				{
					if (0 == iRow)
					{
						if (1 == iCol)
						{
							mRootView.addView(addYourClaimButton(mContext, iClaimButtonSize, iMarginInPixels, iMarginInPixels));
						}
					}

					SVGButton svgButton = new SVGButton(mContext, mButtonCommands[iRow * 2 + iCol], iSizeInPixels, mThemePack.mSVGButtonBack, mInnerSVGs[iRow * 2 + iCol]);
					svgButton.addLabel(mInnerLabels[iRow * 2 + iCol], mThemePack, 0.9f);

					if (0 == iRow)
					{
						// The top button's doubled bottom padding plus the lower button's doubled
						// top padding leave a four-margin gap between them.
						svgButton.setPadding(iMarginInPixels, 0, iMarginInPixels, iMarginInPixels << 1);
					}
					else
					{
						svgButton.setPadding(iMarginInPixels, iMarginInPixels << 1, iMarginInPixels, 0);
					}

					mButtonLayouts.add(svgButton);
					rowLayout.addView(svgButton, rowParams);
					rowLayout.setClipChildren(false);
					svgButton.setOnClickListener(mViewOnClickListener);
				}
				mRootView.addView(rowLayout);
			}
		}
		
		return mRootView;
	}

	private View.OnClickListener mViewOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The view jumps to the theme's start alpha and scale, then animates toward the end
			// values. The animation runs on its own while the command is dispatched below.
			v.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
			v.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
			v.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom);

			v.animate().scaleX(mThemePack.mAnim_Buttons.mScaleTo).scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount).scaleY(mThemePack.mAnim_Buttons.mScaleTo).scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount).alpha(mThemePack.mAnim_Buttons.mAlphaTo).alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount).setDuration(mThemePack.mAnim_Buttons.mDuration).setStartDelay(mThemePack.mAnim_Buttons.mStartOffset).setInterpolator(mThemePack.mAnim_Buttons.mInterpolator).start();

			// The cast holds because this listener is only attached to SVGButtons created in this
			// class.
			switch (((SVGButton) v).getCommand())
			{
			case SVG_BUTTON_COMMAND_LOGOUT:
				mCallback.processNewEvent(Fragment_CallBack.EVENT.LOG_OUT);
				break;
			case SVG_BUTTON_COMMAND_MESSAGES:
				mCallback.processNewEvent(Fragment_CallBack.EVENT.SWITCH_FRAGMENT_MESSAGES);
				break;
			case SVG_BUTTON_COMMAND_LIVEASSIST:
				checkIfLocationIsAvailable();
				if (mLocationisEnabled)
				{
					mFlashingSVG = (SVGButton) v;
					
					// Screen-absolute coordinates of the top-left corner; adding width and height
					// gives the rectangle sent with LAUNCH_LIVE_ASSIST.
					int[] buttonOffsets=new int[2];
					mFlashingSVG.getLocationOnScreen(buttonOffsets);
	
					mLiveAssistRect = new Rect(buttonOffsets[0],
									   buttonOffsets[1],
									   buttonOffsets[0] + mFlashingSVG.getWidth(),
									   buttonOffsets[1] + mFlashingSVG.getHeight());
					
					// The same Animation object is reused on every live-assist tap, so it is reset
					// to play from its start.
					mFlashingAnimation.reset();
					mFlashingSVG.startOuterAnimation(mFlashingAnimation);
					for (SVGButton button : mButtonLayouts)
					{
						if (button != mFlashingSVG)
						{
							button.setAlpha(1.0f);
							button.setScaleX(1.0f);
							button.setScaleY(1.0f);
							
							// Each button was just set to 1.0, so scaleX(0.9f) and scaleXBy(-0.1f)
							// both aim at 0.9, and alpha(0.5f) and alphaBy(-0.5f) both aim at 0.5.
							// After a 2000 ms delay, the other buttons shrink and dim over 750 ms.
							button.animate().setDuration(750).setInterpolator(new DecelerateInterpolator()).setStartDelay(2000).scaleX(0.9f).scaleXBy(-0.1f).scaleY(0.9f).scaleYBy(-0.1f).alpha(0.5f).alphaBy(-0.5f).start();
						}
					}
						
					mCallback.processNewEvent(Fragment_CallBack.EVENT.LAUNCH_LIVE_ASSIST,mLiveAssistRect);
				}
				break;
			case SVG_BUTTON_COMMAND_YOURCLAIM:
				checkIfLocationIsAvailable();
				if (mLocationisEnabled)
				{
					mCallback.processNewEvent(Fragment_CallBack.EVENT.SWITCH_FRAGMENT_QUESTIONNAIRE);
				}
				break;
			case SVG_BUTTON_COMMAND_STATUS:
				mCallback.processNewEvent(Fragment_CallBack.EVENT.SWITCH_FRAGMENT_STATUS);
				break;

			case SVG_BUTTON_COMMAND_VIDEO:
				checkIfLocationIsAvailable();
				if (mLocationisEnabled)
				{
					StaticPopups.showBusySpinner("Launching Video Mode..",false,mActivity,mThemePack);
					Intent intent = new Intent(getActivity(), CaptureActivity.class);
					Bundle bundle = new Bundle();
					// The capture mode travels as an enum ordinal, so the receiving activity must
					// map the int back through the same CaptureMode order.
					bundle.putInt("com.lanlara.CAPTURE_MODE", Capture.CaptureMode.MOVIE_FILE.ordinal());
					intent.putExtras(bundle);
					startActivity(intent);
				}
				break;
			case SVG_BUTTON_COMMAND_LIBRARY:
				StaticPopups.showBusySpinner("Launching Library..",false,mActivity,mThemePack);
				Intent intent = new Intent(getActivity(), LibraryActivity.class);
				startActivity(intent);
				break;
			case SVG_BUTTON_COMMAND_PHOTO:
				checkIfLocationIsAvailable();
				if (mLocationisEnabled)
				{
					StaticPopups.showBusySpinner("Launching Photo Mode..",false,mActivity,mThemePack);
					Intent intentPhoto = new Intent(getActivity(), CaptureActivity.class);
					Bundle bundlePhoto = new Bundle();
					bundlePhoto.putInt("com.lanlara.CAPTURE_MODE", Capture.CaptureMode.STILL_PHOTO.ordinal());
					intentPhoto.putExtras(bundlePhoto);
					startActivity(intentPhoto);
				}
				break;
			case SVG_BUTTON_COMMAND_VIRTUALVISIT:
				checkIfLocationIsAvailable();
				if (mLocationisEnabled)
				{
					mCallback.processNewEvent(Fragment_CallBack.EVENT.LAUNCH_VIRTUAL_VISIT);
				}
				break;
			case SVG_BUTTON_COMMAND_HELP:
				mCallback.processNewEvent(Fragment_CallBack.EVENT.SWITCH_FRAGMENT_HELP);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Wraps the Your Claim button in an inner centred row and an outer layout with equal margins
	 * on all sides. The button joins mButtonLayouts and uses the shared listener, so it takes part
	 * in the live-assist fade like the grid buttons.
	 */
	private LinearLayout addYourClaimButton(Context context, int iClaimButtonSizeInPixels, int iHorizontalMarginInPixels, int iVerticalMarginInPixels)
	{
		LinearLayout yourclaimLayout = new LinearLayout(context);
		yourclaimLayout.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(iHorizontalMarginInPixels, iVerticalMarginInPixels, iHorizontalMarginInPixels, iVerticalMarginInPixels);
		yourclaimLayout.setClipChildren(false);

		yourclaimLayout.setLayoutParams(params);

		SVGButton svgButton = new SVGButton(context, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_YOURCLAIM, iClaimButtonSizeInPixels, mThemePack.mSVGButtonBack, YOUR_CLAIM_SVG);
		mButtonLayouts.add(svgButton);
		svgButton.setOnClickListener(mViewOnClickListener);
		svgButton.addLabel("Your Claim", mThemePack, 1.0f);

		// These params fix the inner row to a square of the claim size, e.g. 412×412 px in the
		// portrait example.
		LinearLayout.LayoutParams yourClaimParams = new LinearLayout.LayoutParams(iClaimButtonSizeInPixels, iClaimButtonSizeInPixels);

		LinearLayout rowSubButtonContainer = new LinearLayout(context);
		LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		rowSubButtonContainer.setOrientation(LinearLayout.HORIZONTAL);
		rowSubButtonContainer.setGravity(Gravity.CENTER);
		rowSubButtonContainer.addView(svgButton, subParams);

		yourclaimLayout.addView(rowSubButtonContainer, yourClaimParams);

		return yourclaimLayout;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState)
	{
		super.onViewCreated(v, savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPause()
	{
		super.onPause();

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Returning after live assist restores the other buttons. They go from 0.5 alpha and 0.9
		// scale back to 1.0 over 750 ms, after 1200 ms. The flashing button is then stopped and
		// cleared, so the restore runs once per live-assist launch.
		if (mFlashingSVG != null)
		{
			for (SVGButton button : mButtonLayouts)
			{
				if (button!= mFlashingSVG)
				{
					button.setAlpha(0.5f);
					button.setScaleX(0.9f);
					button.setScaleY(0.9f);
					button.animate().setDuration(750).setStartDelay(1200).scaleX(1.0f).scaleXBy(0.1f).scaleY(1.0f).scaleYBy(0.1f).setInterpolator(new AccelerateInterpolator()).alpha(1.0f).alphaBy(0.5f).start();
				}
			}
			mFlashingSVG.stopAnimation();
			mFlashingSVG = null;
		}
	}
}
