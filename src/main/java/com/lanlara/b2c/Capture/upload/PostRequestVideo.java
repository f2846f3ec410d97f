/*
 * Uploads one captured media file and, on success, deletes the media, its metadata and its
 * thumbnail files. onCreate derives the sibling filenames, loads credentials from
 * SecurePreferences, reads MetaData and shows a cancellable progress dialog. It then hands
 * everything to VRAFUploader, passing the stored video code, chunk size and last completed chunk.
 * Listener callbacks save progress back into the metadata file, and failure or reset sets the last
 * chunk to -1. The activity ends with RESULT_OK on success, or with RESULT_CANCELED after an error
 * dialog; back or cancel stops the uploader.
 */
package com.lanlara.b2c.Capture.upload;

import static com.lanlara.b2c.Capture.media.MediaFileLocation.FILE_EXTENSION_META_DATA;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.lanlara.b2c.Capture.MediaLibrary.MediaItem;
import com.lanlara.b2c.Capture.media.MetaData;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Security.SecurePreferences;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

public class PostRequestVideo extends Activity implements DialogInterface.OnCancelListener {
    protected static final String TAG = "POST VIDEO";	
    /**
     * The dialog is static, so it is shared by every instance of this activity; the listener
     * callbacks dismiss it.
     */
    static ProgressDialog pd = null;
    private String mMediaFilename = "";
	private String so = "";
    private String eo = "";
    private String lastvideo = "";

    private String permissiongroup = "";
    private String casenumber = "";
    private String author = "";
    private String postcode = "";
    private String policyholder = "";
    private String insurer = "";
    private String resolution = "";
    private String positionData = "";
    private String comments = "";	
    private String additionalInfo = "";
    AlertDialog.Builder builder = null;
    private Handler threadHandler = null;
    AlertDialog fileDelete = null;
    boolean hasFailed = false;

    /**
     * mUploader is null when the metadata file was missing, hence the check.
     */
    @Override
    public void onBackPressed() {
    	finish();
    	interrupted = true;
    	hasFailed = true;
    	if (mUploader != null) {
	    	mUploader.stop();
    	}
    }
    
    // Server details
    private String username = "";
    private String password = "";
    private String server = "";

    SecurePreferences prefs = null;
    
    boolean interrupted = false;
    boolean loginfail = false;
    
    /**
     * Matches five lowercase alphanumeric groups of 8, 4, 4, 4 and 12 characters separated by
     * dashes.
     */
    final Pattern sPattern = Pattern.compile("[a-z0-9]{8}[-][a-z0-9]{4}[-][a-z0-9]{4}[-][a-z0-9]{4}[-][a-z0-9]{12}");

    //Can be http or https
    private String protocol = "";
    
    private String mMetadataFilename;
    private String mThumbnailFilename;
    
    private MetaData mMetaData;
    private VRAFUploader mUploader;

    /**
     * A value of -1 marks that no chunk has finished. Save errors are swallowed, leaving the file
     * with its earlier value.
     */
    private void resetUpload() {
    	mMetaData.setLastCompleteChunk(-1);
    	
    	try {
    		mMetaData.save();
    	}
    	catch (Exception e) {
    		
    	}
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.postrequest);

    	// Keeps the screen on while this window is visible.
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        hasFailed = false;
        
        builder = new AlertDialog.Builder(this);
        threadHandler = new Handler();

        prefs = new SecurePreferences(this);

        Intent intent = getIntent();

        Bundle extras = intent.getExtras();
        // An intent without extras or without "videofilename" fails here with a
        // NullPointerException.
        mMediaFilename = extras.getString("videofilename");

        // A video name gives its siblings by text replacement, so "a.yrfdiv" yields "a.yrfxtt" and
        // "a.yrfdiv_th". Any other name is treated as a photo. Replacement hits every occurrence,
        // including any in the directory part.
        if (mMediaFilename.contains("yrfdiv")) {
        	mMetadataFilename = mMediaFilename.replace("yrfdiv", "yrfxtt");
        	mThumbnailFilename = mMediaFilename.replace("yrfdiv", "yrfdiv_th");
        }
        else {
        	mMetadataFilename = mMediaFilename.replace("yrfcip", "yrfxtt");
        	mThumbnailFilename = mMediaFilename.replace("yrfcip", "yrfcip_th");        	
        }
        
        so = extras.getString("startofvideo");
        eo = extras.getString("endofvideo");
        lastvideo = extras.getString("lastvideo");

        username = prefs.getString("inet_user", "");
        password = prefs.getString("inet_password", "");
        server = prefs.getString("inet_server_addr", "");
        protocol = prefs.getString("protocol", "http://");

        // Locks to the sensor variant of the current orientation, so turning the device cannot
        // switch between portrait and landscape and recreate the activity mid-upload.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        String metaDataPath = MediaItem.changeFilenameExtension(mMediaFilename, FILE_EXTENSION_META_DATA);
        File metaDataFile = new File(metaDataPath);
        if (!metaDataFile.exists()) {
            // When the metadata is missing only the error dialog appears, and mMetaData and
            // mUploader stay null.
            showError("Unable to upload media", "No metadata file found");
        }
        else {
            mMetaData = new MetaData(this, metaDataPath);

	        pd = new ProgressDialog(this);
	        pd.setCancelable(true);
	        pd.setOnCancelListener(this);
	        pd.setTitle("Uploading media. Please wait...");
	        pd.setMessage("Estimating time remaining");
	        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

	        pd.setProgress(0);
	        pd.setMax(100);
	        // A null format hides the "x/100" counter, leaving only the percentage.
	        pd.setProgressNumberFormat(null);
	        pd.show();

	        String params = "";
	        
	        // If encoding fails, params stays empty and the upload still starts.
	        if (mMediaFilename.contains("yrfdiv")) {
				try {
					params = mMetaData.getParametersForVideo();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
	        }
	        else {
				try {
					params = mMetaData.getParametersForPhoto();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
	        }
	        
	        mUploader = new VRAFUploader(server, this);
	        mUploader.setListener(new VRAFUploader.VRAFUploaderListener() {			
				@Override
				public void onUploadSuccess() {
			    	// Delete results are ignored, so a file that cannot be removed stays behind
			    	// silently.
			    	deleteFileWithName(mMediaFilename);
			    	deleteFileWithName(mMetadataFilename);
			    	deleteFileWithName(mThumbnailFilename);
			    	
			    	pd.dismiss();
		        	setResult(RESULT_OK);
		        	finish();
				}
				
				@Override
				public void onUploadProgress(float percentComplete, String timeRemaining, int lastCompleteChunk, String videoCode) {
					// percentComplete is truncated, so 99.9 shows as 99.
					pd.setProgress((int)percentComplete);
					pd.setMessage(timeRemaining);
					
					// The resume point and video code are saved on every progress callback, so a
					// later attempt reads them back from the metadata.
					mMetaData.setLastCompleteChunk(lastCompleteChunk);
					mMetaData.setVideoCode(videoCode);					
			    	try {
						mMetaData.save();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onUploadFail(String errorMessage) {
					pd.dismiss();
					hasFailed = true;
			        // Clearing the resume point makes the next attempt pass -1 as the last
			        // complete chunk.
			        mMetaData.setLastCompleteChunk(-1);
			        mMetaData.save();
					showError("Media failed to upload", errorMessage);						
				}

				@Override
				public void onUploadCancelled() {
					// Not implemented	
				}

				@Override
				public void onUploadResetUpload() {
					resetUpload();
				}
			});
	        
	        // Arguments come straight from the metadata, so a resumed attempt carries on with the
	        // same video code and chunk size.
	        mUploader.uploadFile(username, password, mMediaFilename, params, mMetaData.getVideoCode(), mMetaData.getChunkSize(), mMetaData.getLastCompleteChunk());
        }
    }
    
    /**
     * Posts to the Handler created in onCreate, so callbacks from any thread can show the dialog.
     * The shared builder is reconfigured on each call, and OK finishes with RESULT_CANCELED.
     */
    protected void showError(final String title, final String message) {
		threadHandler.post(new Runnable() {
			public void run() {      				
    			builder
				.setTitle(title)  	
                .setMessage(message)
				.setCancelable(true)
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
			        	setResult(RESULT_CANCELED);
			        	finish();		
					}
				});

				AlertDialog alert = builder.create();

				alert.show();				
			}
		});	    
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		interrupted = true;
		hasFailed = true;

		if (mUploader != null) {
			mUploader.stop();
    	}

		finish();
	}
	
	private void deleteFileWithName(String filename) {
	    File file = new File(filename);
	    if (file != null) {
	    	// The boolean from delete is discarded.
	    	file.delete();
	    }		
	}
}
