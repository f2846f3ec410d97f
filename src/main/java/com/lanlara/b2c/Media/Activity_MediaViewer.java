/*
 * Shows one stored photo or video, picked by its media record id, with a shared-element transition
 * from the view the caller passes to launch. onCreate postpones the enter transition, looks the
 * record up, decodes the file into the image view for type 0 or plays it in a VideoView with
 * playback controls for type 1, and then lets the transition run. When the record is missing the
 * viewer finishes before any layout is set. Pressing back stops and hides a playing video before
 * the activity closes.
 */
package com.lanlara.b2c.Media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.R;

public class Activity_MediaViewer extends Activity
{
	private Context mMasterContext;

	private VideoView vVideoView;
	private ImageView vPhotoView;
	private Cursor cursorMedia;
	private LinearLayout vContainer;

	/*
	 * Intent extra key holding the id of the media record to show.
	 */
	private static final String MEDIA_ID = "save_media_id";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		// The entered transition is postponed until the media is set, at the end of onCreate.
		ActivityCompat.postponeEnterTransition(this);

		// Window features must be requested before setContentView, which comes later in this
		// method.
		getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
		getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);

		mMasterContext = this;

		Db_Connector dbConnector = new Db_Connector(this);
		dbConnector.open();

		// An absent extra falls back to id 0; if no row matches, the viewer closes at once.
		cursorMedia = dbConnector.getMediaItem(getIntent().getIntExtra(MEDIA_ID, 0));
		if (!cursorMedia.moveToFirst())
		{
			cursorMedia.close();
			dbConnector.close();
			finish();
			return;
		}

		setFinishOnTouchOutside(true);
		setContentView (R.layout.activity_mediaviewer);

		vContainer   = (LinearLayout) findViewById(R.id.mediaOuterContainer);
		vPhotoView   = (ImageView)    findViewById(R.id.mediaPhoto);
		vVideoView   = (VideoView)    findViewById(R.id.mediaVideo);

		// Type 0 fills the image view; type 1 swaps visibility so the video view shows and the
		// image view is removed from layout.
		switch (cursorMedia.getInt(cursorMedia.getColumnIndex("media_type")))
		{
			case 0 :
				// decodeFile gives null for a file it cannot read, which leaves the image view
				// empty.
				final Bitmap aBitmap = BitmapFactory.decodeFile(cursorMedia.getString(cursorMedia.getColumnIndex("media_filename")));
				vPhotoView.setImageBitmap(aBitmap);
				break;

			case 1 :
				vVideoView.setVisibility(View.VISIBLE);
				vPhotoView.setVisibility(View.GONE);
				vVideoView.setVideoPath(cursorMedia.getString(cursorMedia.getColumnIndex("media_filename")));
				MediaController mediaController = new MediaController(mMasterContext);
				mediaController.setAnchorView(vVideoView);
				vVideoView.setMediaController(mediaController);

				// Playback starts on its own as soon as the player is prepared.
				vVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{
					@Override
					public void onPrepared(MediaPlayer mp)
					{
						vVideoView.start();
					}
				});
				break;

			default:
				dbConnector.close();
				finish();
		}
		// Lets the transition postponed at the start run now that the view holds its content.
		ActivityCompat.startPostponedEnterTransition(this);
		cursorMedia.close();
		dbConnector.close();
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs)
	{
		return super.onCreateView(name, context, attrs);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	/**
	 * The caller's view is shared into this activity under the transition name "cardTransition",
	 * and the media id travels as an intent extra.
	 */
	static public void launch(Activity activity, View imageView, int id)
	{
		ActivityOptionsCompat aComp = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, imageView, "cardTransition");
		final Intent intent = new Intent(activity, Activity_MediaViewer.class);
		intent.putExtra(MEDIA_ID, id);
		ActivityCompat.startActivity(activity, intent, aComp.toBundle());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return super.onTouchEvent(event);
	}

	@Override
	public void onEnterAnimationComplete(){
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
	}

	@Override
	public void onBackPressed()
	{
		// vVideoView is null when onCreate returned before setContentView, and only a video that
		// is still playing is stopped and hidden.
		if (vVideoView != null)
		{
			if (vVideoView.isPlaying())
			{
				vVideoView.stopPlayback();
				vVideoView.setVisibility(View.INVISIBLE);
			}
		}
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			// Landscape Mode
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			// Portrait Mode
		}
	}
}
