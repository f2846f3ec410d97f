/*
 * Builds MediaItem objects for photo and video files in the media library folder, naming new files
 * from a case number and a timestamp, and deriving a thumbnail and metadata for existing ones.
 * newInstance checks that the file name has a final '-' splitting it into two parts. It then calls
 * setFileName, which picks the type from the extension and loads MetaData. Next it reads a cached
 * thumbnail stored beside the media file, generating it first if it is absent. Thumbnails are
 * JPEGs scaled so their shorter side is THUMBNAIL_SIZE. Most getters read from MetaData, so
 * setFileName must run before they are called.
 */
package com.lanlara.b2c.Capture.MediaLibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.lanlara.b2c.Capture.media.MetaData;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Security.SecurePreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/***
* The MediaItem class represents a photo or video retrieved from disk. Access is provided for retrieving the recorded metadata
* and cached thumbnail image.
*
*/

public class MediaItem 
{
	private static final String TAG = "MediaItem";

    // File extensions
    public static final String FILE_EXTENSION_PHOTO = "yrfcip";
    /**
     * Each thumbnail keeps its media file's path with only the extension replaced, through
     * changeFilenameExtension.
     */
    public static final String FILE_EXTENSION_PHOTO_THUMBNAIL = "yrfcip_th";
    
    public static final String FILE_EXTENSION_VIDEO = "yrfdiv";
    public static final String FILE_EXTENSION_VIDEO_THUMBNAIL = "yrfdiv_th";

    public static final String FILE_EXTENSION_METADATA = "yrfxtt";
    
    
    
    
    public enum MediaItemType { Photo, Video };
    
    public static final int THUMBNAIL_SIZE = 200; 		// The size of the thumbnail's shorter side
    
    
    private Context mContext;
    
    private MediaItemType mType;
    private String mFileName;
    private MetaData mMetaData;
    private Bitmap mThumbnail;
    
    // validation flags
    public static final int MEDIA_LIBRARY_OK = 0;
    /**
     * Codes returned by verifyMediaLibraryFolder; the first failed check on the first failing path
     * decides which one is returned.
     */
    public static final int MEDIA_LIBRARY_NO_STORAGE = 1;
    public static final int MEDIA_LIBRARY_NOT_WRITABLE = 2;
    public static final int MEDIA_LIBRARY_NOT_READABLE = 3;

    
    /**
     * Produces an eight-digit day, an underscore and a six-digit time with no '-', so the last '-'
     * in a generated name still separates the case number from the timestamp, which is the split
     * newInstance relies on.
     */
    private static SimpleDateFormat FilenameDateFormat = new SimpleDateFormat("ddMMyyyy_HHmmss");
    
    /**
     * Indexes into the array returned by getMediaLibraryPaths.
     */
    public static final int MEDIA_LIBRARY_DEFAULT_PATH = 0;
    
    public static final int MEDIA_LIBRARY_LEGACY_PATH = 1;
    
    
    /**
     * Returns the default and legacy folders in the order the index constants expect, and first
     * tries to create the default one; a failed creation is not reported here but shows up in
     * verifyMediaLibraryFolder.
     */
    public static String[] getMediaLibraryPaths(Context context)
    {
    	SecurePreferences prefs = new SecurePreferences(context);
    	prefs.getString("inet_user", "");
    	prefs.getString("inet_server_addr", "");
    	
    	String legacyMediaLibrary = "/sdcard/B2C/Media";
    	
    	String defaultMediaLibrary = "/sdcard/B2C/Media";
    	
    	createDirIfNotExists(defaultMediaLibrary);
    	String[] paths = { defaultMediaLibrary, legacyMediaLibrary };
    	return paths;
    }
    
    /**
     * A null type matches neither branch and gives the empty string.
     */
    public static String getExtension(MediaItemType type)
    {
        String ext = "";
        if (type == MediaItemType.Photo)
            ext = FILE_EXTENSION_PHOTO;
        else if (type == MediaItemType.Video)
            ext = FILE_EXTENSION_VIDEO;
        
        return ext;
    }
    
    
    // Factory creator
    public static MediaItem newInstance(Context context, String filename)
    {
    	
        // Created before the name check so that setFileName has a context to build MetaData with;
        // it is dropped if the name is rejected.
        MediaItem mediaItem = new MediaItem(context);

        // parse the filename to make sure it's in the casenumber-datetime form
        String name = filename.substring(filename.lastIndexOf('/') + 1);
        
        // Throws StringIndexOutOfBoundsException if the name has no '.', since lastIndexOf returns
        // -1. A name like "ABC-123-01022020_101500.yrfcip" splits at its last '-' into two parts
        // and is accepted; a name with no '-' gives one part, and the method returns null.
        String[] s = name.substring(0, name.lastIndexOf('.')).split("-(?=[^-]*$)");
        if (s.length != 2)
        {
            mediaItem = null;
        }
        else
        {
            // Must come first because it sets the type that getThumbnailPath and the generation
            // branch below depend on.
            mediaItem.setFileName(filename);

            // attempt to read cached thumbnail image                
            String thumbnailFile = mediaItem.getThumbnailPath();
            
            File file = new File(thumbnailFile);
            
            // If generation fails, decodeFile below returns null and the item is left without a
            // thumbnail.
            if (!file.exists())
            {
                // attempt to generate thumbnail
                if (mediaItem.getType() == MediaItemType.Photo)
                    generatePhotoThumbnail(filename);
                else if (mediaItem.getType() == MediaItemType.Video)
                	generateVideoThumbnail(filename);
            }

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bmp = BitmapFactory.decodeFile(thumbnailFile, opts);
            if (bmp != null)
            {
                mediaItem.setThumbnail(bmp);
            }                
        }
        
        return mediaItem;
    }
    
    
    
	/**
	 * Holds only the context; setFileName must be called before the metadata getters, since
	 * mMetaData starts out null.
	 */
	public MediaItem(Context context)
    {
		mContext = context;
    }


    
    
    /**
     * Any type other than Photo, including null, falls back to the video thumbnail extension.
     */
    private String getThumbnailPath()
    {
        String tn;
        if (mType == MediaItemType.Photo)
            tn = changeFilenameExtension(mFileName, FILE_EXTENSION_PHOTO_THUMBNAIL);
        else
            tn = changeFilenameExtension(mFileName, FILE_EXTENSION_VIDEO_THUMBNAIL);
        return tn;
    }
    
    
    /**
     * Takes the frame at 5 microseconds (getFrameAtTime counts in microseconds), scales it and
     * writes it as a quality-90 JPEG beside the video. Returns false if the source cannot be
     * opened, if writing throws, or if release throws. A null frame makes compress throw inside
     * the write block, which also counts as a failure.
     */
    public static boolean generateVideoThumbnail(String pathToVideo)
    {
    	final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    	boolean bResult = true;
    	
    	try
    	{
	    	try
	    	{
	    		retriever.setDataSource(pathToVideo);
	    		Bitmap image = retriever.getFrameAtTime(5);
	    		
	    		image = resizeThumbnailBitmap(image);
	    		
	    		// create thumbnail file name
	    		String tn = changeFilenameExtension(pathToVideo, FILE_EXTENSION_VIDEO_THUMBNAIL);
	    		File thumbFile = new File(tn);
	    		
	    		// delete thumbnail if it exists
	    		if (thumbFile.exists())
	    			thumbFile.delete();

	    		// attempt to save the bitmap as a jpeg
    	        try (FileOutputStream fOut = new FileOutputStream(tn))
    	        {
    	                image.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
    	                fOut.flush();
    	        } 
    	        catch (Exception e)
    	        {
    	        	bResult = false;
    	        }

	    	}
	    	catch (IllegalArgumentException e)
	    	{
	    		// setDataSource throws this when the path cannot be used as a data source.
	    		bResult = false;
	    	}
	    	catch (RuntimeException ex)
	    	{
	    		ex.printStackTrace();
	    		bResult = false;
	    	}
    	}
    	finally
    	{
    		try
    		{
    			retriever.release();
    		}
    		catch (Exception ex)
    		{
    			// a failed release counts as a failed thumbnail
    			return false;
    		}
    	}
    	
		return bResult;
    }
	
	/**
	 * Keeps the aspect ratio while setting the shorter side to THUMBNAIL_SIZE. For example,
	 * 1600x1200 has ratio 1.333, so h becomes 200 and w becomes 266 after truncation. A square
	 * image takes the portrait branch and becomes 200x200. Smaller images are scaled up, and a
	 * null input returns null.
	 */
	private static Bitmap resizeThumbnailBitmap(Bitmap image)
	{
		Bitmap b = null;
		
		if (image == null)
			b = null;
		else
		{
    		// scale so that the shorter side is THUMBNAIL_SIZE
    		float w = image.getWidth();
    		float h = image.getHeight();
    		
    		
    		float ratio = w / h;
    		if (ratio > 1)
    		{
        		// landscape 
    			h = THUMBNAIL_SIZE;
    			w = THUMBNAIL_SIZE * ratio;
    		}
    		else
    		{
    			// portrait
    			w = THUMBNAIL_SIZE;
    			h = THUMBNAIL_SIZE / ratio;
    		}
    		// The int casts truncate the sizes, and filter=false uses nearest-neighbour sampling.
    		b = Bitmap.createScaledBitmap(image, (int) w, (int) h, false);
		}
		
		return b;
	}
    
    
    /**
     * Reads only the bounds first, then decodes a subsampled copy before the exact resize, so a
     * large photo is not decoded at full size. The result is true only if the bounds were readable
     * and the JPEG write did not throw.
     */
    public static boolean generatePhotoThumbnail(String pathToPhoto)
    {
    	boolean bResult = true;
    	
        File imageFile = new File(pathToPhoto);

        // open file to read dimensions
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getPath(), bounds);
        // With inJustDecodeBounds set, decodeFile sets the sizes to -1 when the file cannot be
        // decoded as an image.
        if ((bounds.outWidth == -1) || (bounds.outHeight == -1))
        {
            bResult = false;
        }
        else
        {
        	
        	int originalSize = (bounds.outHeight > bounds.outWidth) ? bounds.outHeight : bounds.outWidth;

        	BitmapFactory.Options opts = new BitmapFactory.Options();
            // The sample factor is based on the longer side, and the decoder rounds it down to a
            // power of two. For example, 4000x3000 gives 20, which becomes 16, so the decode is
            // 250x187; resizeThumbnailBitmap then brings it to 266x200.
            opts.inSampleSize = originalSize / THUMBNAIL_SIZE;
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath(), opts);
            
            
            bitmap = resizeThumbnailBitmap(bitmap);
            
            // create thumbnail file name
            String tn = changeFilenameExtension(pathToPhoto, FILE_EXTENSION_PHOTO_THUMBNAIL);
            File thumbFile = new File(tn);
            
            // delete thumbnail if it exists
            if (thumbFile.exists())
                thumbFile.delete();

            // attempt to save the bitmap as a jpeg
            try (FileOutputStream fOut = new FileOutputStream(tn))
            {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
                    fOut.flush();
            } 
            catch (Exception e)
            {
            	bResult = false;
            }
        }
        
        return bResult;
    }
    
    
    
    public static String changeFilenameExtension(String filename, MediaItemType type)
    {
        String ext = MediaItem.getExtension(type);
        return changeFilenameExtension(filename, ext);
    }
    
    
    /**
     * Cuts at the last '.', so "dir/c-t.jpg" with "png" becomes "dir/c-t.png"; a name with no '.'
     * throws StringIndexOutOfBoundsException.
     */
    public static String changeFilenameExtension(String filename, String newExtension)
    {
        String f = filename.substring(0, filename.lastIndexOf('.'));	// strip everything from the last '.'
        return f + "." + newExtension;
    }
    
    
    public static String getFilename(Context context, String casenumber, Date now, MediaItemType type)
    {
        String extension = getExtension(type);
        return getFilename(context, casenumber, now, extension);
    }
    
    /**
     * Builds <default folder>/<casenumber>-<ddMMyyyy_HHmmss>.<extension>; looking up the folder
     * also attempts to create it.
     */
    public static String getFilename(Context context, String casenumber, Date d, String extension)
    {
    	
    	String filename = getMediaLibraryPaths(context)[MEDIA_LIBRARY_DEFAULT_PATH];
    	    	
        String currentDateTime = FilenameDateFormat.format(d);
        
        filename = filename + "/" + casenumber + "-" + currentDateTime + "." + extension;

        return filename;
    }

    
    
    // Accessor methods
    
    public void setFileName(String filename)
    {
        // An unrecognised extension leaves mType unchanged, which is null on a new item, and
        // MetaData is reloaded from the file on every call.
        String ext = getExtension(filename);
        if (ext.equals(FILE_EXTENSION_PHOTO))
        {
            mType = MediaItemType.Photo;
        }
        if (ext.equals(FILE_EXTENSION_VIDEO))
        {
            mType = MediaItemType.Video;
        }
        
        mFileName = filename;
        mMetaData = new MetaData(mContext);
        mMetaData.loadMetaDataForMedia(filename);
        
    }

    public void setThumbnail(Bitmap thumbnail)
    {
        mThumbnail = thumbnail;
    }

    public String getFileName()
    {
        return mFileName;
    }
    public String getCaseNumber()
    {
        return mMetaData.getCaseNumber();
    }
    public String getMediaSet()
    {
        return mMetaData.getPermissionGroup();
    }
    public String getAuthor()
    {
        return mMetaData.getAuthor();
    }
    
    public String getPostcode()
    {
        return mMetaData.getPostcode();
    }
    public Date getDateTime()
    {
        return mMetaData.getStartTime();
    }
    public Bitmap getThumbnail()
    {
        return mThumbnail;
    }

    public int getQualityIconResourceId()
    {
        int resourceID;
        // A missing resolution is treated as medium, and any value other than low or high also
        // gets the medium icon.
        String quality = mMetaData.getResolutionString();
        if (quality == null)
            quality = "Medium";
        if (quality.equalsIgnoreCase("low"))
        {
            resourceID = R.drawable.quality_low_small;
        }
        else if (quality.equalsIgnoreCase("high"))
        {
            resourceID = R.drawable.quality_high_small;
        }
        else
        {
            resourceID = R.drawable.quality_medium_small;
        }

        return resourceID;
    }
    public int getMediaTypeIconResourceId()
    {
        // Stays 0 when the type is null, so no drawable is chosen.
        int resourceID = 0;
        if (mType == MediaItemType.Photo)
        {
            resourceID = R.drawable.photosmall;
        }
        else if (mType == MediaItemType.Video)
        {
            resourceID = R.drawable.videosmall;
        }
        return resourceID;     
    }

    public String getPolicyHolder()
    {
        return mMetaData.getPolicyHolder();
    }

    public String getInsurer()
    {
        return mMetaData.getInsurer();
    }
    
    
    
    // Creates the directory if it does not already exist
    private static boolean createDirIfNotExists(String path)
    {
        boolean ret = true;
        
        File file = new File(path);
        if (!file.exists())
        {
            if (!file.mkdirs())
            {
                ret = false;
            }
        }
        
        return ret;
    }


    
    /**
     * Checks each path in order and stops at the first problem: a missing folder, then one that
     * cannot be read, then one that cannot be written. It returns MEDIA_LIBRARY_OK only when every
     * path passes.
     */
    public static int verifyMediaLibraryFolder(Context context)
    {
    	int ret = MEDIA_LIBRARY_OK;
    	
    	String[] paths = getMediaLibraryPaths(context);
        for (String path : paths)
        {
        	File folder = new File(path);
        	if (!folder.exists())
        	{
        		ret = MEDIA_LIBRARY_NO_STORAGE;
        		break;
        	}

        	if (!folder.canRead())
        	{
        		ret = MEDIA_LIBRARY_NOT_READABLE;
        		break;
        	}
        	
        	if (!folder.canWrite())
        	{
        		ret = MEDIA_LIBRARY_NOT_WRITABLE;
        		break;
        	}

        }
                
        return ret;
    }


    public static String getExtension(String filename)
    {
        String ext = "";
        int p = filename.lastIndexOf('.');
        // Requires p > 0, so a name with no dot or with only a leading dot such as ".x" gives "".
        // A dot in a directory with none in the file name returns the text after it, slashes
        // included, e.g. "/a.b/c" gives "b/c".
        if (p > 0)
        {
            ext = filename.substring(p + 1);
        }
        return ext;
    }


	public MediaItemType getType() {
		return mType;
	}
	
	public static boolean isMediaFile(String name)
	{
		// Lower-cases the name so the extension's case does not matter; only the ending is
		// compared. Thumbnail files end in their own suffix and so are not counted.
		String n = name.toLowerCase(Locale.getDefault());
		return (n.endsWith(FILE_EXTENSION_PHOTO) || n.endsWith(FILE_EXTENSION_VIDEO));
	}
    
    
    public String getComments()
    {
    	return mMetaData.getComments();
    }

}
