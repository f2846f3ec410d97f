/*
 * Shows the media attached to one question element in a themed grid and, unless in preview mode,
 * offers photo and video buttons that open the capture screen. A static launch call stores the
 * claim reference, theme, callback and preview flag in static fields and passes only the element
 * id in the intent, so a new instance depends on launch having run first. In normal mode onCreate
 * reads the element's media option from the database to decide which buttons appear, then
 * setupMediaViews builds the layout and starts a getMedia task; preview mode skips that check and
 * builds the views directly. getMedia loads the records off the main thread, fills the adapter and
 * reports the count to the callback. It runs again after the adapter removes an item and when the
 * browser resumes after a capture.
 */
package com.lanlara.b2c.Media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlara.b2c.Capture.CaptureActivity.Capture;
import com.lanlara.b2c.Capture.CaptureActivity.CaptureActivity;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Database.Records.Media_Record;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.SVGButton;
import com.lanlara.b2c.Widgets.StaticPopups;

import java.util.ArrayList;
import java.util.List;

public class Activity_MediaBrowser extends Activity
{
	public  static final String ACTIVITY_TITLE 	= "Media Browser ";
	public	final static String ELEMENT_ID     	= "element_id";

	/**
	 * Static so the launch methods can hand it to the instance created later; every theming call
	 * in setupMediaViews and addMediaButtons dereferences it.
	 */
	static private ThemePack mThemePack;
	static private String mClaimRef;

	private Activity mActivity;
	private Context mContext;

	private RecyclerView mMediaListRecycler;
	private TextView mMediaListRecycler_InfoText;
	private MediaBrowser_ListAdapter mMediaListAdaptor;

	private LinearLayout mMainLayout;
	private LinearLayout btnLayout;
	private SVGButton mSVGVideoButton;
	private SVGButton mSVGPhotoButton;

	/**
	 * Holds -1 when the intent carries no id, which onCreate and onConfigurationChanged treat as
	 * invalid and answer by finishing.
	 */
	private int mElementID;

	/**
	 * Set from the element's media option in onCreate; in preview mode they are never assigned
	 * there and no buttons are built.
	 */
	private boolean mVideoEnabled;
	private boolean mPhotoEnabled;

	/**
	 * Told the media count after every load, including 0 when nothing is found; it may be null, so
	 * each use is guarded.
	 */
	static private MediaBrowser_CallBack mCallBack;

	public interface MediaBrowser_CallBack
	{
		public void mediaCountChanged(int newCount);
	}

	/**
	 * When true, onCreate skips the database check, no capture buttons are added, and the adapter
	 * is given the same flag.
	 */
	static private boolean mPreviewMode;
	/**
	 * Set when a capture button starts CaptureActivity; onResume clears it, dismisses the busy
	 * spinner and reloads the list so newly captured media shows up.
	 */
	private boolean mLaunchedCapture;

	/**
	 * The static fields are set before startActivity because the new instance reads them, not
	 * intent extras, when it builds its views and runs its tasks.
	 */
	static public void launch(Context context, int element_id, String claimRef, ThemePack tpack, MediaBrowser_CallBack cb, boolean previewMode)
	{
		mClaimRef = claimRef;
		mThemePack = tpack;
		mCallBack = cb;
		mPreviewMode = previewMode;
		final Intent intent = new Intent(context, Activity_MediaBrowser.class);
		intent.putExtra(ELEMENT_ID, element_id);
		context.startActivity(intent);
	}

	/**
	 * Clears mCallBack, so a callback set by an earlier call of the other launch hears nothing of
	 * this browser.
	 */
	static public void launch(Context context, int element_id, String claimRef, ThemePack tpack)
	{
		mCallBack   = null;
		mClaimRef   = claimRef;
		mPreviewMode = false;
		mThemePack  = tpack;
		final Intent intent = new Intent(context, Activity_MediaBrowser.class);
		intent.putExtra(ELEMENT_ID, element_id);
		context.startActivity(intent);
	}

	//= When Activity Starts ================================================================


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setFinishOnTouchOutside(true);
		mActivity = this;
		mContext  = this;

		// -1 is the fallback when the extra is absent.
		mElementID = getIntent().getIntExtra(ELEMENT_ID, -1);

		if (!mPreviewMode)
		{
			mLaunchedCapture = false;
			mVideoEnabled = false;
			mPhotoEnabled = false;

			if (mElementID >= 0)
			{
				Db_Connector dbConn = new Db_Connector(mActivity);
				dbConn.open();

				Cursor selectedElement = dbConn.getQuest_Element(mElementID);
				if (selectedElement.moveToFirst())
				{
					// Matching ignores case, so "Image", "VIDEO" and "All" are accepted; for
					// example "Video" enables only the video button.
					switch (selectedElement.getString(selectedElement.getColumnIndex("element_media_options")).toLowerCase())
					{
						case "image" :
							mVideoEnabled = false;
							mPhotoEnabled = true;
							break;

						case "video" :
							mVideoEnabled = true;
							mPhotoEnabled = false;
							break;

						case "all" :
							mVideoEnabled = true;
							mPhotoEnabled = true;
							break;

						// An unrecognised option closes the cursor and the browser.
						default:
							/*
							 * Any other media option is not supported, bail out.
							 */
							dbConn.close();
							selectedElement.close();
							finish();
							return;
					}

					// The cursor and connection are closed before the views are built; getMedia
					// opens a connection of its own.
					selectedElement.close();
					dbConn.close();

					setupMediaViews();
				}
				else
				{
					// No row exists for the id, so resources are released and the browser closes
					// without ever setting a layout.
					selectedElement.close();
					dbConn.close();
					finish();
				}
			}
			else
			{
				// bail out if an invalid element is passed.
				finish();
			}
		}
		else
		{
			setupMediaViews();
		}
	}

	private void setupMediaViews()
	{
		// setContentView replaces the whole layout, so a second call after rotation rebuilds the
		// title, buttons and grid from scratch rather than adding to them.
		setContentView(R.layout.activity_mediabrowser);
		mMainLayout = (LinearLayout) findViewById(R.id.mediaOuterContainer);

		TextView title = (TextView) findViewById(R.id.activityTitle);
		title.setTypeface(mThemePack.mTypeFace, Typeface.ITALIC);
		title.setTextColor(mThemePack.mTextColourLight);
		title.setPadding(mThemePack.mElementMargin, 0, mThemePack.mElementMargin,0);
		title.setBackgroundColor(mThemePack.mThemeColour);

		btnLayout = (LinearLayout) findViewById(R.id.btnLayout);
		btnLayout.setPadding(mThemePack.mElementMargin, mThemePack.mElementMargin, mThemePack.mElementMargin, mThemePack.mElementMargin);

		if (!mPreviewMode)
		{
			btnLayout.addView(addMediaButtons(mContext));
		}

		mMediaListRecycler = (RecyclerView) findViewById(R.id.mediaListRecycler);

		/*
		 * Setup help text view
		 */
		mMediaListRecycler_InfoText = (TextView) findViewById(R.id.mediaListRecycler_InfoText);
		mMediaListRecycler_InfoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
		mMediaListRecycler_InfoText.setTypeface(mThemePack.mTypeFace);
		mMediaListRecycler_InfoText.setTextColor(mThemePack.mTextColourLight);
		mMediaListRecycler_InfoText.setText("(No Media found for question.)");

		GridLayoutManager llm;

		// Three columns in landscape and two in portrait; the portrait title is broken over two
		// lines and uses the smaller large font.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			llm = new GridLayoutManager(mContext,3);
			llm.setOrientation(LinearLayoutManager.VERTICAL);
			title.setText("Media Browser");
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeXLarge);
			title.setMinimumWidth(mThemePack.mMaxViewWidth);
		}
		else
		{
			llm = new GridLayoutManager(mContext,2);
			llm.setOrientation(LinearLayoutManager.VERTICAL);
			title.setText("Media\nBrowser");
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
		}

		mMediaListRecycler.setLayoutManager(llm);

		mMediaListRecycler.setItemAnimator(new DefaultItemAnimator());

		// The adapter's removal callback reloads the full list from the database instead of
		// editing the current list in place.
		mMediaListAdaptor = MediaBrowser_ListAdapter.createListAdaptor(mActivity, mThemePack, new MediaBrowser_ListAdapter.MediaListCallback()
		{
			@Override
			public void mediaItemRemoved()
			{
				// On API 11 and later the task goes to the thread pool so it does not wait behind
				// other AsyncTasks on the default serial executor; older versions use plain
				// execute.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					new getMedia().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else
				{
					new getMedia().execute();
				}
			}
		}, mPreviewMode);
		mMediaListRecycler.setAdapter(mMediaListAdaptor);

		// First load of the element's media once the adapter is attached.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			new getMedia().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			new getMedia().execute();
		}
	}

	private LinearLayout addMediaButtons(Context ctx)
	{
		// The base size of 140 is scaled by the theme; for example a scale of 1.5 gives 210 px,
		// and the quarter-size margin iButtonSize>>2 is then 52 px.
		final int iButtonSize = (int) (140 * mThemePack.mScale);
		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		final LinearLayout mediaButtonsLayout = new LinearLayout(ctx);
		mediaButtonsLayout.setGravity(Gravity.CENTER);
		mediaButtonsLayout.setClipChildren(false);
		mediaButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);

		if (mPhotoEnabled)
		{
			mSVGPhotoButton = new SVGButton(ctx, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_PHOTO, iButtonSize, mThemePack.mSVGButtonBack, "svg_inner_photo.svg");
			mSVGPhotoButton.addLabel("Photo", mThemePack, 0.7f);
			mSVGPhotoButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The view is reset to the theme's start alpha and scale so the press
					// animation replays from the same point on every click.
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

					// The spinner stays up until onResume sees mLaunchedCapture set and cancels
					// it.
					StaticPopups.showBusySpinner("Launching Photo Mode..", false, mActivity, mThemePack);
					final Intent intent = new Intent(mActivity, CaptureActivity.class);
					final Bundle bundle = new Bundle();

					// The capture mode is sent as the enum ordinal, so reordering CaptureMode
					// changes the number that arrives.
					bundle.putInt( 	"com.lanlara.CAPTURE_MODE",	Capture.CaptureMode.STILL_PHOTO.ordinal( ));
					bundle.putInt(  "com.lanlara.ELEMENTID",		mElementID);
					bundle.putString("com.lanlara.CLAIMREF",    	mClaimRef);

					intent.putExtras(bundle);
					startActivity(intent);
					mLaunchedCapture = true;
				}
			});
			// With both buttons the photo button needs no left margin, since the video button adds
			// the quarter-size gap; on its own it takes that quarter-size left margin itself.
			if (mVideoEnabled)
			{
				lp.setMargins (0,0,mThemePack.mElementMargin,0);
			}
			else
			{
				lp.setMargins (iButtonSize>>2,0,mThemePack.mElementMargin,0);
			}
			mediaButtonsLayout.addView(mSVGPhotoButton,new LinearLayout.LayoutParams(lp));
		}

		if (mVideoEnabled)
		{
			mSVGVideoButton = new SVGButton(ctx, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_VIDEO, iButtonSize, mThemePack.mSVGButtonBack, "svg_inner_video.svg");
			mSVGVideoButton.addLabel("Video", mThemePack, 0.7f);
			mSVGVideoButton.setOnClickListener(new View.OnClickListener()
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

					StaticPopups.showBusySpinner("Launching Video Mode..", false, mActivity, mThemePack);
					final Intent intent = new Intent(mActivity, CaptureActivity.class);
					final Bundle bundle = new Bundle();

					bundle.putInt( 	"com.lanlara.CAPTURE_MODE",	Capture.CaptureMode.MOVIE_FILE.ordinal());
					bundle.putInt(  "com.lanlara.ELEMENTID",		mElementID);
					bundle.putString("com.lanlara.CLAIMREF",    	mClaimRef);

					intent.putExtras(bundle);
					startActivity(intent);
					mLaunchedCapture = true;
				}
			});
			// The photo button was given a copy of the LayoutParams, so these margins leave its own.
			lp.setMargins (iButtonSize>>2,0,0,0);
			mediaButtonsLayout.addView(mSVGVideoButton,lp);
		}

		return mediaButtonsLayout;
	}


	/**
	 * Reached when the activity handles a configuration change itself instead of being recreated;
	 * the layout is rebuilt so the column count and title match the new orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if (mElementID >= 0)
		{
			setupMediaViews();
		}
		else
		{
			finish();
		}
	}

	/**
	 * Each instance opens its own connection, reads every media row for mElementID in
	 * doInBackground and applies the result on the UI thread in onPostExecute; a fresh instance is
	 * made for every load because an AsyncTask runs only once.
	 */
	private class getMedia extends AsyncTask<Object, Object, List<Media_Record>>
	{
		Db_Connector dbConnector = new Db_Connector(mActivity);

		@Override
		protected  List<Media_Record> doInBackground(Object... none)
		{
			dbConnector.open();
			Cursor cursorMedia = dbConnector.getMediaForElement(mElementID);
			ArrayList<Media_Record> mediaRecords = new ArrayList<>();
			// An empty cursor yields an empty list, which onPostExecute handles the same way as
			// null.
			if (cursorMedia.moveToFirst())
			{
				do
				{
					Media_Record newRecord = new Media_Record();
					newRecord.setID			(cursorMedia.getInt		(cursorMedia.getColumnIndex("_id")));
					newRecord.setElementID	(cursorMedia.getInt		(cursorMedia.getColumnIndex("media_element_id")));
					newRecord.setTitle		(cursorMedia.getString	(cursorMedia.getColumnIndex("media_title")));
					newRecord.setDescription(cursorMedia.getString	(cursorMedia.getColumnIndex("media_description")));
					newRecord.setFilename	(cursorMedia.getString	(cursorMedia.getColumnIndex("media_filename")));
					newRecord.setMediaType	(cursorMedia.getInt		(cursorMedia.getColumnIndex("media_type")));

					mediaRecords.add(newRecord);
				}
				while (cursorMedia.moveToNext());
			}
			cursorMedia.close();
			dbConnector.close();

			return mediaRecords;
		}

		@Override
		protected void onPostExecute(List<Media_Record> data)
		{
			if (data != null && data.size() > 0)
			{
				if (mCallBack != null) mCallBack.mediaCountChanged(data.size());
				mMediaListRecycler_InfoText.setVisibility(View.GONE);
				mMediaListRecycler.setVisibility(View.VISIBLE);

				mMediaListAdaptor.setNewData(data);

			}
			else
			{
				// With no media the grid is hidden and the info text fades in after a one-second
				// delay over 1.2 seconds.
				if (mCallBack != null) mCallBack.mediaCountChanged(0);
				mMediaListRecycler_InfoText.setVisibility(View.VISIBLE);
				mMediaListRecycler_InfoText.setAlpha(0.0f);
				mMediaListRecycler_InfoText.animate()
					.alpha(1.0f)
					.alphaBy(1.0f)
					.setStartDelay(1000)
					.setDuration(1200)
					.setInterpolator(new DecelerateInterpolator())
					.start();
				mMediaListRecycler.setVisibility(View.GONE);
			}
		}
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
		// Only a return from a capture launched here triggers a reload; other resumes keep the
		// current list.
		if (mLaunchedCapture)
		{
			mLaunchedCapture = false;
			StaticPopups.cancelBusySpinner();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				new getMedia().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				new getMedia().execute();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * A touch outside mMainLayout's hit rectangle closes the browser; before setupMediaViews has
	 * run mMainLayout is null and the event goes to the default handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (mMainLayout != null)
		{
			Rect mainRect = new Rect();
			mMainLayout.getHitRect(mainRect);
			if (!mainRect.contains((int)event.getX(), (int)event.getY()))
			{
				finish();
				return true;	// Consume touch from going outside..
			}
		}
		return super.onTouchEvent(event);
	}
}
