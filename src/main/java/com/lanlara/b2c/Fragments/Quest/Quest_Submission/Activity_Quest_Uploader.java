/*
 * Runs the claim submission screen. It logs in with the claim reference to get an auth code,
 * uploads each media file stored for the claim one at a time, then saves the questionnaire and
 * deletes the uploaded media rows once the server accepts it. The flow runs through callbacks: a
 * login callback starts startUploadingMedia, each upload completion calls nextFile again, and an
 * empty queue calls saveQuestionnaire. Every outcome goes through changeUploaderState, which
 * updates the single button and the labels on the UI thread and records mUploadState. The button
 * and back handlers read that state. The static callback and theme must be set by launch before
 * onCreate runs.
 */
package com.lanlara.b2c.Fragments.Quest.Quest_Submission;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Quest.Quest_Submission.DataManager.Quest_Callback_Interface;
import com.lanlara.b2c.Fragments.Quest.Quest_Submission.DataManager.Quest_Connector;
import com.lanlara.b2c.Fragments.Quest.Quest_Submission.DataManager.Quest_FileUploader;
import com.lanlara.b2c.Login.DataManager.Login_Connector;
import com.lanlara.b2c.Login.Login_Callback;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Security.SecurePreferences;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.SVGButton;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Quest_Uploader extends Activity
{
	
	private static final boolean RUN_OFFLINE_TEST=false;
	/**
	 * When true, complete() sets the row's media_uploadstate to 1 before the next file starts;
	 * when false the item only leaves the queue.
	 */
	private static final boolean DELETE_MEDIA_AFTER_UPLOAD=true;
	
	
	/**
	 * Intent extra key for the claim reference; onCreate reads it back and finishes at once if it
	 * is absent.
	 */
	public static final String CLAIM_REF="claim_ref";
	
	private Activity mActivity;
	private Context mContext;
	
	/**
	 * Static so the instance created from launch's intent can reach it; changeUploaderState and
	 * the button dereference it, so the activity must be started through launch.
	 */
	private static Uploader_CallBack mCallBack;
	
	private static ThemePack mThemePack;
	
	/**
	 * Last state applied by changeUploaderState; null until the first posted update runs.
	 */
	private UPLOADER_STATES mUploadState;
	
	
	private TextView mBusyText;
	private TextView mTotalProgressText;
	private TextView mCurrentProgressText;
	
	
	private ProgressBar mProgressSpinner;
	
	private View mFrameTotalProgressOuterLayout;
	private View mFrameCurrentProgressOuterLayout;
	
	private String mClaimRef;
	private String mAuthCode;
	
	private FrameLayout mFrameProgressTotal;
	private FrameLayout mFrameProgressCurrent;
	
	/**
	 * Bar height and full bar width in pixels, scaled by the theme; with mScale 2 they are 14 and
	 * 500.
	 */
	private int mFrameProgressHeight;
	private int mFrameProgressTargetWidth;
	
	
	private RelativeLayout.LayoutParams mFrameProgressTotalParams;
	private RelativeLayout.LayoutParams mFrameProgressCurrentParams;
	
	private SVGButton mSVGMultiCommandButton;
	
	private String mSDKUserName;
	private String mSDKPassword;
	
	private String mCurrentFileString;
	
	/**
	 * Upload queue, always consumed from index 0; the copy keeps every queued item so the rows can
	 * be deleted after a successful save.
	 */
	private List<MediaInfo> mFilesToUpload=new ArrayList<MediaInfo>();
	private List<MediaInfo> mFilesToUploadCopy=new ArrayList<MediaInfo>();
	
	/**
	 * Queue size when uploading began, used as the denominator for "Item n of m" and the total
	 * bar.
	 */
	private int mFileUploadCount;
	
	/**
	 * Kept so a stop request can call onCancel on the upload in progress.
	 */
	private Quest_FileUploader mFileUploadWorker;
	
	
	// Entry point
	public static void launch(Context context, String claim_ref,ThemePack theme,Uploader_CallBack callback)
	{
		// Assigned before startActivity so both values are in place when onCreate runs.
		mCallBack=callback;
		mThemePack=theme;
		
		Intent intent=new Intent(context,Activity_Quest_Uploader.class);
		intent.putExtra(CLAIM_REF,claim_ref);

		context.startActivity(intent);

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The screen stays on and the orientation is locked so that rotation cannot recreate the
		// activity and lose its upload state; the no-title request comes before setContentView.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		
		this.setFinishOnTouchOutside(false);

		mActivity=this;
		mContext=this;

		mClaimRef=getIntent().getStringExtra(CLAIM_REF);

		// With no claim reference or service credentials the activity closes at once.
		if(mClaimRef==null || !getServiceData())
		{
			finish();
			return;
		}
		
		this.setContentView(R.layout.activity_uploader);
		
		((FrameLayout)this.findViewById(R.id.frameMultiCommandButton)).addView(generateMultiCommandButton(mContext));
		// The button must exist before this call, because the posted update uses
		// mSVGMultiCommandButton.
		changeUploaderState(UPLOADER_STATES.STATE_START);
		
		mFrameProgressHeight=(int)(7*mThemePack.mScale);
		mFrameProgressTargetWidth=(int)(250*mThemePack.mScale);
		
		int progressBarPadding=(int)(3*mThemePack.mScale);
		
		mFrameTotalProgressOuterLayout=this.findViewById(R.id.frameTotalProgressOuterLayout);
		mFrameCurrentProgressOuterLayout=this.findViewById(R.id.frameCurrentProgressOuterLayout);
		
		mFrameTotalProgressOuterLayout.setPadding(progressBarPadding,progressBarPadding,progressBarPadding,progressBarPadding);
		mFrameCurrentProgressOuterLayout.setPadding(progressBarPadding,progressBarPadding,progressBarPadding,progressBarPadding);
		
		mFrameTotalProgressOuterLayout.setBackgroundColor(mThemePack.mTextColourDark);
		mFrameCurrentProgressOuterLayout.setBackgroundColor(mThemePack.mTextColourDark);
		
		// Outer frame = inner size plus padding on both sides (shift by 1 doubles); with scale 1
		// that is 250+6 by 7+6, i.e. 256 by 13.
		mFrameTotalProgressOuterLayout.setLayoutParams(new LinearLayout.LayoutParams(mFrameProgressTargetWidth+(progressBarPadding<<1),mFrameProgressHeight+(progressBarPadding<<1)));
		mFrameCurrentProgressOuterLayout.setLayoutParams(new LinearLayout.LayoutParams(mFrameProgressTargetWidth+(progressBarPadding<<1),mFrameProgressHeight+(progressBarPadding<<1)));
		
		
		mFrameTotalProgressOuterLayout.setVisibility(View.GONE);
		mFrameCurrentProgressOuterLayout.setVisibility(View.GONE);
		
		mFrameProgressTotal=(FrameLayout)this.findViewById(R.id.frameTotalProgressBar);
		mFrameProgressCurrent=(FrameLayout)this.findViewById(R.id.frameCurrentProgressBar);		
		mFrameProgressTotal.setBackgroundColor(mThemePack.mBackgroundWhite);
		mFrameProgressCurrent.setBackgroundColor(mThemePack.mBackgroundWhite);

		// The inner bars start at width 0; nextFile and progressUpdate later set their widths.
		mFrameProgressTotalParams=new RelativeLayout.LayoutParams(0,mFrameProgressHeight);
		mFrameProgressCurrentParams=new RelativeLayout.LayoutParams(0,mFrameProgressHeight);

		
		this.findViewById(R.id.upload_info_container).setBackgroundColor(mThemePack.mThemeColourDark);
		
		
		mProgressSpinner=(ProgressBar)this.findViewById(R.id.currentFileProgressSpinner);
		mProgressSpinner.setLayoutParams(new LinearLayout.LayoutParams((int)(64*mThemePack.mScale), (int)(64*mThemePack.mScale)));
		
		mBusyText=(TextView)this.findViewById(R.id.busyText);
		mBusyText.setTextColor(mThemePack.mTextColourLight);
		mBusyText.setTypeface(mThemePack.mTypeFace);
		mBusyText.setTextSize(TypedValue.COMPLEX_UNIT_PX,mThemePack.mFontSizeXLarge);
		
		mTotalProgressText=(TextView)this.findViewById(R.id.busyTotalProgressText);
		mTotalProgressText.setTextColor(mThemePack.mTextColourLight);
		mTotalProgressText.setTypeface(mThemePack.mTypeFace);
		mTotalProgressText.setTextSize(TypedValue.COMPLEX_UNIT_PX,mThemePack.mFontSizeSmall);
		mTotalProgressText.setSingleLine(false);
		mTotalProgressText.setGravity(Gravity.CENTER);
		
		mCurrentProgressText=(TextView)this.findViewById(R.id.busyCurrentProgressText);
		mCurrentProgressText.setTextColor(mThemePack.mTextColourLight);
		mCurrentProgressText.setTypeface(mThemePack.mTypeFace);
		mCurrentProgressText.setTextSize(TypedValue.COMPLEX_UNIT_PX,mThemePack.mFontSizeSmall);
		mCurrentProgressText.setVisibility(View.GONE);
		
		mTotalProgressText.setText("Submitting Claim details");
		
		// grab server info from secure prefs
		SecurePreferences pref=new SecurePreferences(this);
		// Missing preferences come back as empty strings and are passed to the login unchanged.
		String pincode=pref.getString("inet_pincode","");
		String serverAddress=pref.getString("inet_server_addr","");
		
		//first log in using claim number for auth code
		new Login_Connector().login(mContext,new Login_Callback()
		{
			@Override
			public void loginSuccess(String guid)
			{ }
			
			@Override
			public void loginForAuthSuccess(String guid) throws UnsupportedEncodingException
			{
				mAuthCode=guid;
				startUploadingMedia();
			}
			
			@Override
			public void loginFail()
			{
				changeUploaderState(UPLOADER_STATES.STATE_NETWORK_ERROR);
			}
			
			@Override
			public void noConnection()
			{
				changeUploaderState(UPLOADER_STATES.STATE_NETWORK_ERROR);
			}
		},new String[]{mClaimRef,pincode,serverAddress},Login_Connector.LOGIN_TYPE.LOGIN_FOR_AUTH);
		
		
	}
	
	
	
	
	
	/**
	 * Builds the "Stop" button wrapper. A click plays the theme's press animation and then acts on
	 * mUploadState: it finishes in the error, failure, stop-requested and complete states, turns
	 * an upload in progress into a stop request, and does nothing in the start and success states.
	 */
	private LinearLayout generateMultiCommandButton(Context context)
	{
		LinearLayout multiButtonLayout=new LinearLayout(context);
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		params.setMargins(0,mThemePack.mElementMargin,0,0);
		
		multiButtonLayout.setLayoutParams(params);
		
		mSVGMultiCommandButton=new SVGButton(	context,
												SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_YOURCLAIM,
												(int)(120*mThemePack.mScale),
												mThemePack.mSVGButtonBack,
												0);
		
		mSVGMultiCommandButton.addLabel("Stop",mThemePack,1);
		
		mSVGMultiCommandButton.setGravity(Gravity.CENTER);

		mSVGMultiCommandButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				view.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
				view.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
				view.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom);
				view.animate()
				.scaleX(mThemePack.mAnim_Buttons.mScaleTo)
				.scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount)
				.scaleY(mThemePack.mAnim_Buttons.mScaleTo)
				.scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount)
				.alpha(mThemePack.mAnim_Buttons.mAlphaTo)
				.alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount)
				.setDuration(mThemePack.mAnim_Buttons.mDuration)
				.setStartDelay(mThemePack.mAnim_Buttons.mStartOffset)	
				.setInterpolator(mThemePack.mAnim_Buttons.mInterpolator)
				.start();
				
				switch(mUploadState)
				{
				case STATE_START:
					break;
				case STATE_NETWORK_ERROR:
					finish();
					break;
				case STATE_SUBMISSION_FAILED:
					finish();
					break;
				case STATE_SUBMISSION_SUCCESS:
					break;
				case STATE_MEDIA_UPLOAD_START:
					// The first click during uploads only cancels and relabels the button "Close";
					// a second click lands in STATE_USER_STOP_REQUEST and finishes.
					changeUploaderState(UPLOADER_STATES.STATE_USER_STOP_REQUEST);
					break;
				case STATE_MEDIA_ITEM_FAIL:	
					finish();
					break;
				case STATE_USER_STOP_REQUEST:		
					finish();
					break;
				case STATE_COMPLETE:
					// Only this path reports STATE_COMPLETE_CLOSE_CLICKED; changeUploaderState
					// never sets it.
					mCallBack.uploadStateChanged(UPLOADER_STATES.STATE_COMPLETE_CLOSE_CLICKED);
					finish();
					break;
				}
			}
		});
		
		multiButtonLayout.addView(mSVGMultiCommandButton);
		
		return multiButtonLayout;
		
	}
	
	
	
	/**
	 * Sends the claim with the auth code. A response whose JSON "Status" is "Successful" deletes
	 * every uploaded media row and completes; a null response, unparsable JSON or any other status
	 * fails the submission; the error callback shows a network error.
	 */
	private void saveQuestionnaire(String auth_GUID)
	{
		Quest_Connector questConnector=new Quest_Connector(mContext);
		
		questConnector.saveQuestionnaire(	new Quest_Callback_Interface()
											{
			
												@Override
												public void questionAvailable(String questionData)
												{}
			
												@Override
												public void error(String message)
												{
													changeUploaderState(UPLOADER_STATES.STATE_NETWORK_ERROR);
												}
			
												@Override
												public void serverResponse(String response)
												{
													String resultCode=null;
													
													if(response!=null)
													{
														// read the submission status
														try
														{
															// A parse failure or a missing key leaves resultCode
															// null, which falls through to the failed branch.
															resultCode=(new JSONObject(response).getString("Status"));
														}
														catch(JSONException e)
														{
															e.printStackTrace();
														}
														if(resultCode!=null && resultCode.length()>0 && resultCode.equals("Successful"))
														{
															// remove processed media items
															Db_Connector db_Con=new Db_Connector(mContext);
															db_Con.open();
															
															// Iterates mFilesToUploadCopy, the files uploaded in
															// this submission.
															for(MediaInfo mediaInfo:mFilesToUploadCopy)
															{
																db_Con.removeMediaItem(mediaInfo.mediaID);
															}
															db_Con.close();
															
															changeUploaderState(UPLOADER_STATES.STATE_COMPLETE);
														}
														else
														{
															changeUploaderState(UPLOADER_STATES.STATE_SUBMISSION_FAILED);
														}
													}
													else
													{
														changeUploaderState(UPLOADER_STATES.STATE_SUBMISSION_FAILED);
													}
												}
											},
											mClaimRef,
											auth_GUID
		);
		
	}
	
	
	
	

	

	/*
	 * ********* Start of upload code ************
	 */
	
	
	private class MediaInfo
	{
		public String mediaFileName;
		public String mediaGUID;
		public int mediaID;
	}
	
	
	
	/**
	 * Loads the SDK credentials for mClaimRef; returns true only when a row exists and both
	 * columns are non-null, and closes the cursor on every path.
	 */
	public boolean getServiceData()
	{
		Cursor serviceData;
		if(mClaimRef!=null && mClaimRef.length()>0)
		{
			Db_Connector dbCon=new Db_Connector(mContext);
			dbCon.open();
			serviceData=dbCon.getServiceData(mClaimRef);
			
			if(serviceData.moveToFirst())
			{
				mSDKUserName=serviceData.getString(serviceData.getColumnIndex("sdk_username"));
				mSDKPassword=serviceData.getString(serviceData.getColumnIndex("sdk_password"));
				if(mSDKUserName!=null && mSDKPassword!=null)
				{
					serviceData.close();
					return true;
				}
			}
			serviceData.close();
		}
		
		return(false);
	}
	
	
	/**
	 * Queues only rows whose filename is non-empty and whose file exists on disk; other rows are
	 * skipped and stay in the database. With no rows at all it saves straight away.
	 */
	private void startUploadingMedia() throws UnsupportedEncodingException
	{
		MediaInfo newInfo;
		
		Db_Connector dbConn=new Db_Connector(this);
		dbConn.open();
		Cursor cursorMediaItems=dbConn.getAllMediaForClaim_Upload(mClaimRef);

		if(cursorMediaItems.moveToFirst())
		{
		    do
		    {
		    	newInfo=new MediaInfo();
		    	newInfo.mediaFileName=cursorMediaItems.getString(cursorMediaItems.getColumnIndex("media_filename"));
		    	newInfo.mediaID=cursorMediaItems.getInt(cursorMediaItems.getColumnIndex("_id"));
		    	newInfo.mediaGUID=cursorMediaItems.getString(cursorMediaItems.getColumnIndex("media_upload_id"));
		    	
		    	if(newInfo.mediaFileName!=null && newInfo.mediaFileName.length()>0)
		    	{
			    	File mediaFile=new File(newInfo.mediaFileName);
			    	if(mediaFile.exists())
			    	{
			    		mFilesToUpload.add(newInfo);	
			    	}
		    	}

		    }
		    while(cursorMediaItems.moveToNext());

			// If rows existed but no file was found, the count is 0 and nextFile takes its empty
			// branch, going directly to saveQuestionnaire.
			mFileUploadCount=mFilesToUpload.size();
			// A copy, since nextFile() removes entries from mFilesToUpload; saveQuestionnaire()
			// removes these rows once the server accepts the submission.
			mFilesToUploadCopy=new ArrayList<MediaInfo>(mFilesToUpload);
			
			changeUploaderState(UPLOADER_STATES.STATE_MEDIA_UPLOAD_START);
			
			nextFile();

		}
		else
		{
			// no media files at all, lets move on and save data
			saveQuestionnaire(mAuthCode);
		}
		cursorMediaItems.close();
		dbConn.close();
	}	
	
	
	/**
	 * Uploads the head of the queue; complete() removes it and calls nextFile again, so files go
	 * one after another. When the queue is empty it fills the total bar and saves. For example,
	 * with 3 files and 2 left the label reads "Item 2 of 3".
	 */
	private void nextFile() throws UnsupportedEncodingException
	{
		
		if(mFilesToUpload.size()>0)
		{
			mCurrentFileString="Uploading Item "+((mFileUploadCount+1)-mFilesToUpload.size())+" of "+mFileUploadCount+" : ";
			
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Total width = full width / count × files done; with 250 px, 4 files and 1
					// done it is 62. It is 0 for the first file, so the layout is then left
					// unchanged.
					mFrameProgressTotalParams.width=(int)(((float)mFrameProgressTargetWidth/(float)mFileUploadCount)*(mFileUploadCount-mFilesToUpload.size()));
					
					if(mFrameProgressTotalParams.width>0)
					{
						mFrameProgressTotal.setLayoutParams(mFrameProgressTotalParams);
						mFrameProgressTotal.setAlpha(0.5f);
						mFrameProgressTotal.animate()
						.setDuration(500)
						.alpha(1.0f)
						.alphaBy(0.5f)
						.setInterpolator(new AccelerateInterpolator())
						.start();
					}
					
					mCurrentProgressText.setAlpha(0.5f);
					mCurrentProgressText.animate()
					.setDuration(500)
					.alpha(1.0f)
					.alphaBy(0.5f)
					.setInterpolator(new AccelerateInterpolator())
					.start();	
					mCurrentProgressText.setText(mCurrentFileString+"0.00%");
				}
			});
			
			// Each upload gets the head entry's path and upload id together with the claim
			// reference and the SDK credentials.
			mFileUploadWorker = new Quest_FileUploader(new String[]	{
																mClaimRef,
																mFilesToUpload.get(0).mediaFileName,
																mFilesToUpload.get(0).mediaGUID,
																mSDKUserName,
																mSDKPassword
														},
														new Quest_FileUploader.File_Uploader_Callback()
														{
															@Override
															public void complete() throws UnsupportedEncodingException
															{
																
																// The row is updated while the item is still at
																// index 0, and only then removed, because both steps
																// use get(0).
																if(DELETE_MEDIA_AFTER_UPLOAD)
																{
																	Db_Connector dbConnector=new Db_Connector(mContext);
																	dbConnector.open();
																	
																	ContentValues newMediaValues=new ContentValues();
																	newMediaValues.put("media_uploadstate", 1);
																	
																	
																	dbConnector.updateMediaItem(newMediaValues,mFilesToUpload.get(0).mediaID);
																	
																	newMediaValues.clear();
																	dbConnector.close();
																	
																	mFilesToUpload.remove(0);
																	
																	nextFile();
																}
																else
																{
																	mFilesToUpload.remove(0);
																	
																	nextFile();
																}
															}
			
															@Override
															public void progressUpdate(final float totalprogress)
															{
																runOnUiThread(new Runnable()
																{
																	@Override
																	public void run()
																	{
																		mCurrentProgressText.setAlpha(1.0f);
																		mCurrentProgressText.animate()
																		.setDuration(640)
																		.alpha(1.0f)
																		.alphaBy(-0.3f)
																		.setInterpolator(new DecelerateInterpolator())
																		.start();	
																		mCurrentProgressText.setText(mCurrentFileString+String.format("%.2f",totalprogress)+"%");
							
																		// Current width = full width / 100 × percent; with
																		// 250 px at 40% it is 100.
																		mFrameProgressCurrentParams.width=(int)((mFrameProgressTargetWidth/100.0f)*totalprogress);
																		
																		if(mFrameProgressCurrentParams.width>0)
																		{
																			mFrameProgressCurrent.setLayoutParams(mFrameProgressCurrentParams);
																					mFrameProgressCurrent.setAlpha(0.5f);
																					mFrameProgressCurrent.animate()
																					.setDuration(500)
																					.alpha(1.0f)
																					.alphaBy(0.5f)
																					.setInterpolator(new AccelerateInterpolator())
																					.start();
							
																		// Completed slots plus a fraction of one slot: with
																		// 250 px, 4 files, 1 done and 40%, 62 + (62.5 × 0.4
																		// = 25) gives 87. This update is inside the width>0
																		// check, so it is skipped at 0%.
																		mFrameProgressTotalParams.width=(int)(((float)mFrameProgressTargetWidth/(float)mFileUploadCount)*(mFileUploadCount-mFilesToUpload.size()));
	
																		// add partial progress to total progress
																		mFrameProgressTotalParams.width+=(int)(((float)mFrameProgressTargetWidth/(float)mFileUploadCount)*(((float)mFrameProgressCurrentParams.width/(float)mFrameProgressTargetWidth)));
																		
																		mFrameProgressTotal.setAlpha(0.5f);
																		mFrameProgressTotal.setLayoutParams(mFrameProgressTotalParams);
																		mFrameProgressTotal.animate()
																		.setDuration(500)
																		.alpha(1.0f)
																		.alphaBy(0.5f)
																		.setInterpolator(new AccelerateInterpolator())
																		.start();
																		}
																	}
																});
															}
			
															@Override
															public void failed()
															{
																// A failure ends the chain: no further nextFile call
																// happens and the queue keeps the failed item.
																changeUploaderState(UPLOADER_STATES.STATE_MEDIA_ITEM_FAIL);
															}
														},
														mContext,
														true
			);

		}
		else
		{
			// Fills the total bar completely, even when nothing was uploaded.
			mFrameProgressTotalParams.width=mFrameProgressTargetWidth;
			mFrameProgressTotal.setLayoutParams(mFrameProgressTotalParams);
			mFrameProgressTotal.setAlpha(0.5f);
			mFrameProgressTotal.animate()
			.setDuration(500)
			.alpha(1.0f)
			.alphaBy(0.5f)
			.setInterpolator(new AccelerateInterpolator())
			.start();

			// no more files, save data
			saveQuestionnaire(mAuthCode);
		}
	}
	
	

	/*
	 * ********* End of upload code ************
	 */
	
	
		@Override
	    public void onBackPressed()
	    {
			// Back closes only after an error, a failure or completion. It is ignored while
			// starting, uploading and after a stop request, so only the button can close then.
			// super is never called, so back has no other effect.
			switch(mUploadState)
			{
			case STATE_START:
				break;
			case STATE_NETWORK_ERROR:
				finish();
				break;
			case STATE_SUBMISSION_FAILED:
				finish();
				break;
			case STATE_SUBMISSION_SUCCESS:
				break;
			case STATE_MEDIA_UPLOAD_START:
				break;
			case STATE_MEDIA_ITEM_FAIL:	
				finish();
				break;
			case STATE_USER_STOP_REQUEST:
				break;
			case STATE_COMPLETE:
				finish();
				break;
			}
	    }
		
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			return(super.onTouchEvent(event));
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
		}

		
	
	
	
	/**
	 * Receives the error, failure, stop and completion transitions, and the close click after
	 * completion.
	 */
	public interface Uploader_CallBack
	{
		public void uploadStateChanged(UPLOADER_STATES state);
	}
	
	/**
	 * STATE_COMPLETE_CLOSE_CLICKED is only ever sent through the callback and is never stored in
	 * mUploadState.
	 */
	public enum  UPLOADER_STATES
	{
		STATE_START,
		STATE_NETWORK_ERROR,
		STATE_SUBMISSION_FAILED,
		STATE_SUBMISSION_SUCCESS,
		STATE_MEDIA_UPLOAD_START,
		STATE_MEDIA_ITEM_FAIL,
		STATE_USER_STOP_REQUEST,
		STATE_COMPLETE,
		STATE_COMPLETE_CLOSE_CLICKED
	}
	
	
	/**
	 * Posts the update to the UI thread so callbacks can call it from any thread. The start,
	 * success and upload-start states change only the views; the other states also notify
	 * mCallBack. mUploadState is written last, so the click and back handlers see the new state
	 * only after the views change.
	 */
	private void changeUploaderState(final UPLOADER_STATES newState)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				switch(newState)
				{
				case STATE_START:
					mSVGMultiCommandButton.setStateActive(false);
					break;
				case STATE_NETWORK_ERROR:
					mSVGMultiCommandButton.setStateActive(true);
					mSVGMultiCommandButton.changeLabel("Close");
					
					mBusyText.setAlpha(0.5f);
					mBusyText.setText("Network Error");
					
					mBusyText.animate()
					.setDuration(500)
					.alpha(1.0f)
					.alphaBy(0.5f)
					.setInterpolator(new AccelerateInterpolator())
					.start();
					
					mProgressSpinner.setVisibility(View.GONE);
					mCallBack.uploadStateChanged(UPLOADER_STATES.STATE_NETWORK_ERROR);
					break;
				case STATE_SUBMISSION_FAILED:
					mSVGMultiCommandButton.setStateActive(true);
					mSVGMultiCommandButton.changeLabel("Close");
					
					mBusyText.setAlpha(0.5f);
					mBusyText.setText("Submission Failed");
					mBusyText.animate()
					.setDuration(500)
					.alpha(1.0f)
					.alphaBy(0.5f)
					.setInterpolator(new AccelerateInterpolator())
					.start();
					
					mProgressSpinner.setVisibility(View.GONE);
					mCallBack.uploadStateChanged(UPLOADER_STATES.STATE_SUBMISSION_FAILED);
					break;
				case STATE_SUBMISSION_SUCCESS:
					mBusyText.setAlpha(0.5f);
					mBusyText.setText("Claim verified..");
					break;
				case STATE_MEDIA_UPLOAD_START:
					mSVGMultiCommandButton.setStateActive(true);
					// Picks singular or plural from the queue size at the moment the runnable
					// runs.
					if(mFilesToUpload.size()==1)
					{
						mTotalProgressText.setText("Media Item Uploading");
					}
					else
					{
						mTotalProgressText.setText("Media Items Uploading");
					}
					
					mCurrentProgressText.setVisibility(View.VISIBLE);
					mFrameCurrentProgressOuterLayout.setVisibility(View.VISIBLE);
					mFrameTotalProgressOuterLayout.setVisibility(View.VISIBLE);

					break;
				case STATE_MEDIA_ITEM_FAIL:
					mSVGMultiCommandButton.setStateActive(true);
					mSVGMultiCommandButton.changeLabel("Close");
					
					mBusyText.setAlpha(0.5f);
					mBusyText.setText("Uploading Media Item Failed");
					mBusyText.animate()
					.setDuration(500)
					.alpha(1.0f)
					.alphaBy(0.5f)
					.setInterpolator(new AccelerateInterpolator())
					.start();
					
					mProgressSpinner.setVisibility(View.GONE);
					mCallBack.uploadStateChanged(UPLOADER_STATES.STATE_MEDIA_ITEM_FAIL);
					break;
				case STATE_USER_STOP_REQUEST:
					mSVGMultiCommandButton.setStateActive(true);
					mSVGMultiCommandButton.changeLabel("Close");
					
					mBusyText.setAlpha(0.5f);
					mBusyText.setText("Stopped By User");
					mBusyText.animate()
					.setDuration(500)
					.alpha(1.0f)
					.alphaBy(0.5f)
					.setInterpolator(new AccelerateInterpolator())
					.start();
					
					mProgressSpinner.setVisibility(View.GONE);
					
					mCallBack.uploadStateChanged(UPLOADER_STATES.STATE_USER_STOP_REQUEST);
					
					// The null check covers a stop that arrives before nextFile has created the
					// first worker.
					if(mFileUploadWorker!=null)
					{
						mFileUploadWorker.onCancel();
					}

					
					break;
				case STATE_COMPLETE:
					mSVGMultiCommandButton.setStateActive(true);
					mSVGMultiCommandButton.changeLabel("Close");
					
					mBusyText.setAlpha(0.5f);
					mBusyText.setText("Submission Complete");
					mBusyText.animate()
					.setDuration(500)
					.alpha(1.0f)
					.alphaBy(0.5f)
					.setInterpolator(new AccelerateInterpolator())
					.start();

					mTotalProgressText.setText("Thank you for submitting your claim. We will review the information and be in touch to discuss your claim in due course.");
					mProgressSpinner.setVisibility(View.GONE);
					
					
					mCurrentProgressText.setVisibility(View.GONE);
					mFrameCurrentProgressOuterLayout.setVisibility(View.GONE);
					mFrameTotalProgressOuterLayout.setVisibility(View.GONE);
					
					mCallBack.uploadStateChanged(UPLOADER_STATES.STATE_COMPLETE);
					break;
				}
				mUploadState=newState;
			}
		});
	}

}
