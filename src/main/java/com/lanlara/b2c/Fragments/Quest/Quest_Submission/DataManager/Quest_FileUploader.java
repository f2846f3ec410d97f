/*
 * Uploads one captured media file through VRAFUploader, using a five-entry pack of claim
 * reference, media filename, media GUID, username and password. Progress, completion and failure
 * go to a File_Uploader_Callback. All the work starts in the constructor: it derives the sibling
 * filenames, loads the metadata file and builds the form entity. It then starts the upload with
 * the video code, chunk size and last complete chunk stored in that metadata. The listener writes
 * each chunk's progress back into the metadata, and sets the chunk to -1 on failure or reset.
 * onCancel and onBackPressed stop a running upload.
 */
package com.lanlara.b2c.Fragments.Quest.Quest_Submission.DataManager;

import android.content.Context;
import android.os.Handler;

import com.lanlara.b2c.Capture.MediaLibrary.MediaItem;
import com.lanlara.b2c.Capture.media.MetaData;
import com.lanlara.b2c.Capture.upload.VRAFUploader;
import com.lanlara.b2c.Helpers.Logging;
import com.lanlara.b2c.Security.SecurePreferences;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

public class Quest_FileUploader {

    protected static final String TAG = "POST VIDEO";
    private Handler threadHandler = null;
    boolean hasFailed = false;

    private String username = "";
    private String password = "";

    private String server = "";

    SecurePreferences prefs = null;
    boolean interrupted = false;
    boolean loginfail = false;

    private String mMediaFilename = "";
    private String mMediaGUID;
    private String mMetadataFilename;
    private String mThumbnailFilename;
    private String mClaimRef;

    //METADATA
    private MetaData mMetaData;

    final Pattern sPattern = Pattern.compile("[a-z0-9]{8}[-][a-z0-9]{4}[-][a-z0-9]{4}[-][a-z0-9]{4}[-][a-z0-9]{12}");

    //NETWORK PROTOCOLS
    private String protocol = "";

    //VRAF UPLOADER
    private VRAFUploader mUploader;

    //CONTEXT
    private Context mContext;

    //CALLBACK
    private File_Uploader_Callback mCallback;

    //BOOLEAN DELETE FILES OR NOT
    private boolean mRemoveFileAfterUpload;

    public Quest_FileUploader(String[] uploadPack, File_Uploader_Callback callback, Context context, final boolean removeFileAfterUpload) throws UnsupportedEncodingException {
        // A null pack, or one without exactly five entries, returns without starting anything or
        // calling the callback, and mUploader stays null.
        if(uploadPack == null || uploadPack.length !=5) return;

        //SET CONTEXT
        mClaimRef = uploadPack[0];
        mContext = context;
        mCallback = callback;
        mRemoveFileAfterUpload = removeFileAfterUpload;

        //RESET BOOLEAN
        hasFailed = false;

        //CREATE THREAD HANDLER
        threadHandler = new Handler();
        prefs = new SecurePreferences(context);

        //READ MEDIA FILENAME AND GUID
        mMediaFilename = uploadPack[1];
        mMediaGUID = uploadPack[2];

        //BUILD METADATA AND THUMB FILENAMES
        if(mMediaFilename.contains("yrfdiv")) {
            // Each sibling name is the media name with its marker swapped, and every occurrence is
            // replaced. For example, "a_yrfdiv.x" gives "a_yrfxtt.x" for the metadata and
            // "a_yrfdiv_th.x" for the thumbnail.
            mMetadataFilename = mMediaFilename.replace("yrfdiv","yrfxtt");
            mThumbnailFilename = mMediaFilename.replace("yrfdiv", "yrfdiv_th");
        }
        else {
            mMetadataFilename = mMediaFilename.replace("yrfcip","yrfxtt");
            mThumbnailFilename = mMediaFilename.replace("yrfcip", "yrfcip_th");
        }

        username = uploadPack[3];
        password = uploadPack[4];

        //READ PROTOCOL AND SERVER
        server = prefs.getString("inet_server_addr", "");
        protocol = prefs.getString("protocol", "http://");

        //GET METADATA FOR FILE IF APPLICABLE
        String metaDataPath = MediaItem.changeFilenameExtension(mMediaFilename, "yrfxtt");
        // With no metadata file the constructor reports a failure before any upload starts.
        if(new File(metaDataPath).exists()) {
            mMetaData = new MetaData(context, metaDataPath);
        } else { callback.failed(); return; }

        final String params;

        // The same marker test picks video or photo parameters, so any name without "yrfdiv" is
        // handled as a photo.
        if (mMediaFilename.contains("yrfdiv")) {
            params = mMetaData.getParametersForVideo();
        } else
            params = mMetaData.getParametersForPhoto();

        // The media GUID is added as one more form field. For example, params "a=1" becomes
        // "a=1&mc=" followed by the GUID.
        final String entity = params + "&mc=" + mMediaGUID;

        mUploader = new VRAFUploader(server, mContext);

        mUploader.setListener(new VRAFUploader.VRAFUploaderListener() {
            @Override
            public void onUploadSuccess() throws UnsupportedEncodingException {
                Logging.Log("Upload success for guid = " + mMediaGUID, mContext);
                // The three local files are deleted only after the server has accepted the upload,
                // and before the callback hears of completion.
                if (removeFileAfterUpload) {
                    Logging.Log("Deleting file on success = " + mMediaGUID, mContext);
                    deleteFileWithName(mMediaFilename);
                    deleteFileWithName(mMetadataFilename);
                    deleteFileWithName(mThumbnailFilename);
                }

                //TELL CALLBACK
                mCallback.complete();
            }

            @Override
            public void onUploadFail(String outputMessage) {
                // The callback is told before the flags change. Setting the last chunk to -1 means
                // the next uploadFile for this file gets -1 rather than the chunk it had reached.
                mCallback.failed();
                hasFailed = true;
                mMetaData.setLastCompleteChunk(-1);
                mMetaData.save();
                mUploader.stop();
                Logging.Log("Upload failed with message = " + outputMessage, mContext);
            }

            @Override
            public void onUploadCancelled() {
                mCallback.failed();
                mUploader.stop();
                Logging.Log("Upload cancelled", mContext);
            }

            @Override
            public void onUploadProgress(float percent, String timeLeftString, int chunkSent, String videoCode) {
                mCallback.progressUpdate(percent);
                // Saving after every chunk keeps the stored chunk and video code current if the
                // app stops mid-upload. A failed save is printed and the upload carries on.
                mMetaData.setLastCompleteChunk(chunkSent);
                mMetaData.setVideoCode(videoCode);
                try {
                    mMetaData.save();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onUploadResetUpload() {
                resetUpload();
            }
        });
        // The video code, chunk size and last chunk passed here are whatever earlier progress,
        // failure or reset calls saved for this file.
        mUploader.uploadFile(username, password, mMediaFilename, entity, mMetaData.getVideoCode(), mMetaData.getChunkSize(), mMetaData.getLastCompleteChunk());
    }

    public void onBackPressed() {
        interrupted = true;
        hasFailed = true;

        // mUploader is null when the constructor returned early, hence the check. onCancel does
        // the same.
        if(mUploader!=null) mUploader.stop();

    }

    /**
     * Applies the same chunk reset as onUploadFail, but does not stop the upload or call the
     * callback. A failed save is ignored.
     */
    private void resetUpload (){
        mMetaData.setLastCompleteChunk(-1);

        try {
            mMetaData.save();
        } catch (Exception e) {
        }
    }

    public void onCancel() {
        interrupted = true;
        hasFailed = true;

        if (mUploader != null) mUploader.stop();
    }

    /***********************************************
     * delete the local input file, if present
     ***********************************************/
    private void deleteFileWithName(String filename) {
        File file = new File(filename);
        // delete returns false without throwing when the file is absent, and that result is not
        // checked.
        if (file != null)
            file.delete();
    }

    /**
     * complete may throw UnsupportedEncodingException. onUploadSuccess declares that exception and
     * passes it on to VRAFUploader.
     */
    public interface File_Uploader_Callback {
        public void progressUpdate(float percentage);
        public void complete() throws UnsupportedEncodingException;
        public void failed();
    }
}
