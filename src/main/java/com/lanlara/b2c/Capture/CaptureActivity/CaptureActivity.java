/*
 * Runs one capture from intent to saved media item. onCreate reads the mode and element, loads the
 * metadata and starts the location trail. onResume opens and sizes the camera, and surfaceChanged
 * attaches the preview to the SurfaceView. The button either takes a picture, whose JPEG goes to
 * savePhoto, or toggles a MediaRecorder that writes through mVideoOut. Both paths end in the
 * private saveMedia, which hands the metadata and trail to the static saveMedia and finishes; fail
 * shows a toast and finishes on any error.
 */
package com.lanlara.b2c.Capture.CaptureActivity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlara.b2c.Capture.CaptureActivity.location.LanlaRaLocationManager;
import com.lanlara.b2c.Capture.CaptureActivity.location.LocationSettingsHelpActivity;
import com.lanlara.b2c.Capture.MediaLibrary.MediaItem;
import com.lanlara.b2c.Capture.media.MetaData;
import com.lanlara.b2c.Capture.secure.Encryption;
import com.lanlara.b2c.Capture.util.AppBundle;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.R;
import com.lanlara.b2c.SDK.Util.EvidentialValidation;
import com.lanlara.b2c.Security.fileToMD5;

import java.io.FileOutputStream;
import java.util.Date;

/**
 * Takes one photo (STILL_PHOTO) or records one video (MOVIE_FILE) at the medium capture profile,
 * with the location trail, then writes the media file, its thumbnail, its .yrfxtt metadata and its
 * table_media row, and finishes. Started with the extras com.lanlara.CAPTURE_MODE (ordinal),
 * com.lanlara.ELEMENTID (questionnaire element, -1 when absent) and com.lanlara.CLAIMREF (the
 * case number from the preferences when absent).
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback
{
	/**
	 * Set once from the intent; it picks picture or preview sizing, the button label and which
	 * branch a button press takes.
	 */
	private Capture.CaptureMode mMode;
	private CaptureProfile mProfile;
	/**
	 * -1 when the intent has no element; it is stored as media_element_id.
	 */
	private int mElementID;
	/**
	 * Stays null when the media folder check fails, and onResume tests that to skip opening the
	 * camera.
	 */
	private MetaData mMetaData;
	private LanlaRaLocationManager mLocationManager;

	private SurfaceHolder mHolder;
	private Camera mCamera;
	/**
	 * Non-null only while a recording runs: startRecording sets it and stopRecording clears it.
	 * The button, onPause and surfaceChanged all test it.
	 */
	private MediaRecorder mRecorder;
	/**
	 * Held open for the whole recording because the recorder writes to its file descriptor;
	 * stopRecording closes it.
	 */
	private FileOutputStream mVideoOut;
	private Button mCaptureButton;
	private TextView mGpsText;
	/**
	 * Set by saveMedia so that a resume after saving, before finish takes effect, does not open
	 * the camera again.
	 */
	private boolean mSaved;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_capture);

		// The extra is an ordinal indexing values(); without it the mode is STILL_PHOTO.
		mMode = Capture.CaptureMode.values()[getIntent().getIntExtra("com.lanlara.CAPTURE_MODE", Capture.CaptureMode.STILL_PHOTO.ordinal())];
		mElementID = getIntent().getIntExtra("com.lanlara.ELEMENTID", -1);
		// Quality is fixed at MEDIUM; only the mode varies the profile.
		mProfile = CaptureProfile.getCaptureProfile(Capture.CaptureQuality.MEDIUM, mMode);

		// Returns before mMetaData is created, so onResume later does nothing.
		if (MediaItem.verifyMediaLibraryFolder(this) != MediaItem.MEDIA_LIBRARY_OK)
		{
			fail("Media storage is not available");
			return;
		}

		mMetaData = new MetaData(this);
		mMetaData.loadFromSharedPreferences(this);
		// The case number loaded from preferences is replaced only when the extra is present.
		String claimRef = getIntent().getStringExtra("com.lanlara.CLAIMREF");
		if (claimRef != null)
		{
			mMetaData.setCaseNumber(claimRef);
		}

		AppBundle appBundle = AppBundle.sharedAppBundle(this);
		((TextView) findViewById(R.id.captureTopLabel)).setText(appBundle.getTopLabel(mMode));
		mGpsText = (TextView) findViewById(R.id.captureGps);
		mGpsText.setText("GPS: waiting");

		// The guide shows how to switch the device to high accuracy, which turns the GPS on.
		if (!((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			startActivity(new Intent(this, LocationSettingsHelpActivity.class));
		}
		// Recording of locations begins only once the manager reports it is connected. Each new
		// fix rewrites the accuracy text, and the interval and distance come from the app bundle
		// for this mode.
		mLocationManager = new LanlaRaLocationManager(this, new LanlaRaLocationManager.LocationManagerListener()
		{
			@Override
			public void onConnected()
			{
				mLocationManager.startRecordingLocations(new LanlaRaLocationManager.LocationChangedListener()
				{
					@Override
					public void onLocationChanged(Location loc)
					{
						mGpsText.setText("GPS: \u00B1 " + loc.getAccuracy() + " metres");
					}
				});
			}

			@Override
			public void onGooglePlayServicesError(int errorCode)
			{
				mGpsText.setText("GPS: unavailable");
			}
		}, appBundle.getLocationUpdateInterval(mMode), appBundle.getLocationUpdateDistance(mMode));
		// The trail gathered from here on is read back in saveMedia through getLocationItems.
		mLocationManager.start();

		mHolder = ((SurfaceView) findViewById(R.id.capturePreview)).getHolder();
		// The activity takes the surface callbacks so the preview can be attached once the surface
		// exists.
		mHolder.addCallback(this);

		mCaptureButton = (Button) findViewById(R.id.captureButton);
		mCaptureButton.setText(mMode == Capture.CaptureMode.MOVIE_FILE ? "Record" : "Take Photo");
		mCaptureButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A press before onResume has opened the camera, or after it was released, is
				// ignored.
				if (mCamera == null)
				{
					return;
				}
				if (mMode == Capture.CaptureMode.STILL_PHOTO)
				{
					// Disabling the button stops a second press from calling takePicture again
					// before the first JPEG is saved.
					mCaptureButton.setEnabled(false);
					mMetaData.setStartTime(new Date());
					mCamera.takePicture(null, null, new Camera.PictureCallback()
					{
						@Override
						public void onPictureTaken(byte[] data, Camera camera)
						{
							savePhoto(data);
						}
					});
				}
				else if (mRecorder == null)
				{
					startRecording();
				}
				else
				{
					// The recording is stopped and its file closed first, so saveMedia thumbnails
					// and hashes a finished file; type 1 is video.
					stopRecording();
					saveMedia(mMetaData.getVideoFilename(), 1);
				}
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Skipped when storage failed in onCreate or the media is already saved.
		if (mMetaData == null || mSaved)
		{
			return;
		}
		try
		{
			// Camera.open throws a RuntimeException when the camera is busy or missing, which the
			// catch below turns into fail.
			mCamera = Camera.open();
			Camera.Parameters params = mCamera.getParameters();
			if (mMode == Capture.CaptureMode.STILL_PHOTO)
			{
				// Photos size the picture, and videos the preview, each to the supported size
				// nearest the profile frame.
				Camera.Size size = nearestSize(params.getSupportedPictureSizes());
				params.setPictureSize(size.width, size.height);
			}
			else
			{
				Camera.Size size = nearestSize(params.getSupportedPreviewSizes());
				params.setPreviewSize(size.width, size.height);
			}
			mCamera.setParameters(params);
			// After a pause that kept the surface, surfaceChanged does not come again.
			if (mHolder.getSurface() != null && mHolder.getSurface().isValid())
			{
				// The zeros are unused, because surfaceChanged needs only the holder.
				surfaceChanged(mHolder, 0, 0, 0);
			}
		}
		catch (RuntimeException e)
		{
			fail("The camera is not available");
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Leaving during a recording keeps what was recorded so far.
		if (mRecorder != null)
		{
			stopRecording();
			saveMedia(mMetaData.getVideoFilename(), 1);
		}
		// The camera is released on every pause; onResume opens it again unless the media was
		// saved.
		releaseCamera();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Null when onCreate failed before creating it.
		if (mLocationManager != null)
		{
			mLocationManager.stop();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// Skipped while recording, since the recorder then holds the unlocked camera and its own
		// preview display.
		if (mCamera != null && mRecorder == null)
		{
			try
			{
				mCamera.stopPreview();
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
			}
			catch (Exception e)
			{
				fail("The camera preview could not start");
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		if (mCamera != null)
		{
			mCamera.stopPreview();
		}
	}

	/** The supported size closest in area to the profile's frame; HIGH asks for the largest. */
	private Camera.Size nearestSize(java.util.List<Camera.Size> sizes)
	{
		// Areas are computed as long to avoid int overflow. With a target of 1280x720 (921600),
		// 1920x1080 is 1152000 away and 640x480 is 614400 away, so 640x480 wins. The list must not
		// be empty, and on a tie the earlier size stays because the test is strict.
		long target = (long) mProfile.frameWidth * mProfile.frameHeight;
		Camera.Size best = sizes.get(0);
		for (Camera.Size s : sizes)
		{
			if (Math.abs((long) s.width * s.height - target) < Math.abs((long) best.width * best.height - target))
			{
				best = s;
			}
		}
		return best;
	}

	private void startRecording()
	{
		mMetaData.setStartTime(new Date());
		mRecorder = new MediaRecorder();
		try
		{
			// The camera must be unlocked before setCamera so the recorder can drive it;
			// stopRecording locks it again.
			mCamera.unlock();
			mRecorder.setCamera(mCamera);
			mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			// MediaRecorder needs its sources set before the output format, and the format before
			// the size, rate and encoders; reordering these calls makes them throw.
			mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mRecorder.setVideoSize(mProfile.frameWidth, mProfile.frameHeight);
			mRecorder.setVideoFrameRate(mProfile.framesPerSecond);
			mRecorder.setVideoEncodingBitRate(mProfile.videoBitRate);
			mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setAudioSamplingRate(mProfile.audioSampleRate);
			mRecorder.setAudioChannels(mProfile.audioNumChannels);
			mRecorder.setAudioEncodingBitRate(mProfile.audioBitRate);
			mVideoOut = new FileOutputStream(mMetaData.getVideoFilename());
			mRecorder.setOutputFile(mVideoOut.getFD());
			mRecorder.setPreviewDisplay(mHolder.getSurface());
			// prepare must come before start, after every setter.
			mRecorder.prepare();
			mRecorder.start();
			mCaptureButton.setText("Stop");
		}
		catch (Exception e)
		{
			// Cleans up the half-set recorder, closes the stream and relocks the camera before the
			// screen finishes.
			stopRecording();
			fail("The video could not be recorded");
		}
	}

	private void stopRecording()
	{
		try
		{
			mRecorder.stop();
		}
		catch (RuntimeException e)
		{
			// stop() throws when no frame was recorded; the file is kept as it is.
		}
		// Clearing the field makes the next press start a new recording.
		mRecorder.release();
		mRecorder = null;
		try
		{
			mVideoOut.close();
		}
		catch (Exception e)
		{
		}
		if (mCamera != null)
		{
			// Gives camera access back to this process after the unlock in startRecording.
			mCamera.lock();
		}
	}

	private void savePhoto(byte[] jpeg)
	{
		try
		{
			// The JPEG bytes are written unchanged to the metadata's photo filename; saveMedia
			// then records it as type 0.
			FileOutputStream out = new FileOutputStream(mMetaData.getPhotoFilename());
			out.write(jpeg);
			out.close();
			saveMedia(mMetaData.getPhotoFilename(), 0);
		}
		catch (Exception e)
		{
			// Any write error ends the screen, and no table_media row is inserted.
			fail("The photo could not be saved");
		}
	}

	/** Writes the thumbnail, the metadata with its checksum and the table_media row, then finishes. */
	private void saveMedia(String filename, int mediaType)
	{
		mSaved = true;
		// Stopping before reading the trail fixes which points go into the metadata.
		mLocationManager.stop();
		mMetaData.setLocationItems(mLocationManager.getLocationItems());
		mMetaData.setCaptureProfile(this, mProfile);
		saveMedia(this, mMetaData, mElementID, mediaType == 0 ? "Photo" : "Video", filename, mediaType);
		finish();
	}

	/**
	 * Makes the media file a media item of its claim: its thumbnail, its metadata (a new GUID, the
	 * file's checksum, its validation keys) beside it, and its table_media row, ready for upload.
	 */
	public static void saveMedia(Context context, MetaData metaData, int elementID, String title, String filename, int mediaType)
	{
		if (mediaType == 0)
		{
			// The thumbnail kind follows mediaType: 0 gives a photo thumbnail, anything else a
			// video one.
			MediaItem.generatePhotoThumbnail(filename);
		}
		else
		{
			MediaItem.generateVideoThumbnail(filename);
		}

		// A fresh GUID and a first save come before hashing; the metadata is saved again once the
		// checksum is set.
		metaData.generateNewGUID();
		metaData.save();
		try
		{
			// The checksum is the SHA-1 of the lowercased MD5 string followed by a fixed suffix.
			String md5Hash = fileToMD5.fileToMD5(filename);
			metaData.setCheckSum(Encryption.sha1Hash(md5Hash.toLowerCase() + "<checksum-salt>"));
			metaData.save();
			new EvidentialValidation(context).createValidationKeysAndStoreInKeychainForMetaDetails(metaData);
		}
		catch (Exception e)
		{
			// A failure in hashing or key creation is only printed; the row below is still
			// inserted.
			e.printStackTrace();
		}

		ContentValues contentValues = new ContentValues();
		contentValues.put("media_element_id", elementID);
		contentValues.put("claim_ref", metaData.getCaseNumber());
		contentValues.put("media_title", title);
		contentValues.put("media_type", mediaType);
		contentValues.put("media_description", metaData.getStartTimeDisplayAsString());
		contentValues.put("media_filename", filename);
		// Links the row to the metadata through its GUID.
		contentValues.put("media_upload_id", metaData.getGUID());
		// The new item is selected for upload with upload state 0, the value for a row whose
		// upload state nobody has set yet.
		contentValues.put("upload_selected", 1);
		contentValues.put("media_uploadstate", 0);
		contentValues.put("is_media_bookmark", 0);
		Db_Connector db = new Db_Connector(context);
		db.open();
		db.insertNewMedia(contentValues);
		db.close();
	}

	private void releaseCamera()
	{
		if (mCamera != null)
		{
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void fail(String message)
	{
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		// Callers in onCreate return straight after calling this.
		finish();
	}
}
