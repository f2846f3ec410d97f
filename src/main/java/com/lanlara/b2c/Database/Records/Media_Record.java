/*
 * A plain holder for the table_media fields the media lists use. Values arrive through the
 * setters; nothing here touches the database.
 */
package com.lanlara.b2c.Database.Records;

/** One table_media row, as the media lists show it. */
public class Media_Record {

    /**
     * The row's _id.
     */
    private int mID;
    private int mElementID;
    private String mTitle;
    private String mDescription;
    private String mFilename;
    /**
     * Boolean here, whereas the upload_selected column is an INTEGER, which
     * CaptureActivity.saveMedia sets to 1.
     */
    private boolean mUploadSelected;
    private int mMediaType; // 0 photo, 1 video
    /**
     * Matches the media_upload_id column, which CaptureActivity.saveMedia fills with the metadata
     * GUID.
     */
    private String mUploadID;
    /**
     * Matches media_uploadstate, which defaults to 0 in the table.
     */
    private int mUploadState;

    public int getID() { return mID; }
    public void setID(int id) { mID = id; }

    public void setElementID(int elementID) { mElementID = elementID; }

    public String getTitle() { return mTitle; }
    public void setTitle(String title) { mTitle = title; }

    public String getDescription() { return mDescription; }
    public void setDescription(String description) { mDescription = description; }

    public String getFilename() { return mFilename; }
    public void setFilename(String filename) { mFilename = filename; }

    public void setUploadSelected(boolean uploadSelected) { mUploadSelected = uploadSelected; }

    public int getMediaType() { return mMediaType; }
    public void setMediaType(int mediaType) { mMediaType = mediaType; }

    public void setUploadID(String uploadID) { mUploadID = uploadID; }

    public void setUploadState(int uploadState) { mUploadState = uploadState; }
}
