/*
 * Holds the descriptive data for one captured photo or video: case fields, a location string,
 * bookmark and drawing data, timing, upload chunk progress and key material. It stores this data
 * as an XML document in a file with the FILE_EXTENSION extension. A record is either built empty
 * and filled through setters, setCaptureProfile, loadFromSharedPreferences and setLocationItems,
 * or read back by the filename constructor or loadMetaDataForMedia through loadFromFile, which
 * parses the XML after decrypting it when needed. save serializes the non-null fields, encrypts
 * the text while encryptionOn is set and writes it to mFilename, deriving that name from the case
 * number and start time when none is set. The parameter methods flatten the fields into a
 * URL-encoded query string or a comma-separated line, with times written in DATEFORMAT.
 */
package com.lanlara.b2c.Capture.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.ParseException;
import android.os.Build;
import android.util.Xml;

import com.lanlara.b2c.Capture.CaptureActivity.CaptureProfile;
import com.lanlara.b2c.Capture.CaptureActivity.location.LocationItem;
import com.lanlara.b2c.Capture.MediaLibrary.MediaItem;
import com.lanlara.b2c.Capture.upload.VRAFUploader;
import com.lanlara.b2c.SDK.Util.Encryption;
import com.lanlara.b2c.SDK.Util.GetDeviceInfo;
import com.lanlara.b2c.Security.SecurePreferences;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Mutable, with no synchronization; the static formatters are shared by every instance.
 */
public class MetaData
{           	
	/**
	 * Used both as the extension of saved files and by loadMetaDataForMedia, which swaps a media
	 * path's extension for this one.
	 */
	public final static String FILE_EXTENSION = "yrfxtt";
	
	/**
	 * XML element names; loadFromFile matches them with equalsIgnoreCase, so a change in case
	 * still reads older files but a change in spelling does not.
	 */
	private final static String META_DATA_TAG_LOCATION = "location";
	private final static String META_DATA_TAG_CASE_NUMBER = "casenumber";
	private final static String META_DATA_TAG_AUTHOR = "author";
	private final static String META_DATA_TAG_POSTCODE = "postcode";
	private final static String META_DATA_TAG_POLICY_HOLDER = "policyholder";
	private final static String META_DATA_TAG_INSURER = "insurer";
	private final static String META_DATA_TAG_PERMISSION_GROUP = "permissionGroups";
	private final static String META_DATA_TAG_RESOLUTION_STRING = "resolutionString";
	private final static String META_DATA_TAG_ADDITIONAL_INFO = "aditionalInfo";
	private final static String META_DATA_TAG_COMMENTS = "comment";
	private final static String META_DATA_TAG_CHECKSUM = "validationKey";
	private final static String META_DATA_TAG_BOOKMARKS = "bookmarks";	
	private final static String META_DATA_TAG_IV = "iv";
	private final static String META_DATA_TAG_KEY = "key";
	private final static String META_DATA_TAG_GUID = "GUID";
	private final static String META_DATA_TAG_RECORDED_DATETIME = "recordedDatetime";
	private final static String META_DATA_TAG_VIDEO_CODE = "videoCode";
	private final static String META_DATA_TAG_LAST_COMPLETE_CHUNK = "lastCompleteChunk";
	private final static String META_DATA_TAG_CHUNK_SIZE = "chunkSize";
	private final static String META_DATA_TAG_ISBOOKMARKIMAGE = "isBookmarkImage";
	private final static String META_DATA_TAG_PARENTGUID = "parentGUID";
	private final static String META_DATA_TAG_EXPORTMEDIA = "exportMedia";
	private final static String META_DATA_TAG_DRAWINGPOINTS = "drawingPoints";
	
	
	
	
	/**
	 * Needed by save, getVideoFilename and getPhotoFilename to build file names through
	 * MediaItem.getFilename.
	 */
	private Context mContext;

	/**
	 * Built by setLocationItems as one "latitude,longitude,accuracy;" group per location item,
	 * each group ending in a semicolon.
	 */
	private String mPositionData;
	private String mCaseNumber;
	private String mAuthor;
	private String mPostcode;
	private String mPolicyHolder;
	private String mInsurer;
	private String mPermissionGroup;
	private String mResolutionString;
	private String mAdditionalInfo;
	private String mComments;
	private String mCheckSum;
	private String mBookmarks;
	private String mIV;
	private String mKey;
	private String mGUID;
	/**
	 * mStartTime comes from the recordedDatetime element, from the file name, or lazily from
	 * getStartTime; mEndTime is only set by updateVideoDuration and is cleared by setStartTime.
	 */
	private Date   mStartTime;
	private Date   mEndTime;
	private String mVideoCode;
	/**
	 * -1 is the default from resetData and the value used when the stored text is not an integer;
	 * save writes it even when it is -1.
	 */
	private int    mLastCompleteChunk;
	private int    mChunkSize;
	/**
	 * Boxed, but every path shown assigns it a non-null value (resetData, the primitive setter,
	 * parseBoolean), so getIsBookmarkImage can unbox it.
	 */
	private Boolean   mIsBookmarkImage;
	private String mParentGUID;
	private String mExportMedia;
	private String mDrawingPoints;
	/**
	 * Target of save and base name for the matching video file; null after the empty constructor
	 * or setStartTime until save derives it.
	 */
	private String mFilename;
	 
 	/**
 	 * When true, save encrypts the XML and loadFromFile decrypts any file that does not start with
 	 * "<?xml".
 	 */
 	private boolean encryptionOn = true;	

	/**
	 * Day, month, four-digit year, an underscore, then 24-hour hours, minutes and seconds, all
	 * zero-padded, so every formatted value is 15 characters.
	 */
	static final String DATEFORMAT = "ddMMyyyy_HHmmss";

	/**
	 * No time zone is set on these two, so they format and parse in the device's default zone.
	 */
	private static final SimpleDateFormat sDateFormatDisplay = new SimpleDateFormat("HH:mm:ss - dd/MM/yyyy");
	private static final SimpleDateFormat sDateFormat = new SimpleDateFormat(DATEFORMAT);
	
	/**
	 * Formats the current time as UTC wall-clock text, then parses it in the default zone, so
	 * formatting the result with sDateFormat gives back the UTC clock reading; milliseconds are
	 * dropped.
	 */
	public static Date GetUTCdatetimeAsDate() 
	{ 
	   return StringDateToDate(GetUTCdatetimeAsString());
	}
	
	// return UTC date time in a specific format (ddMMyyyy_HHmmss)
	public static String GetUTCdatetimeAsString() 
	{
	    // Built fresh on each call because its zone is changed to UTC; changing the shared
	    // sDateFormat would alter every other method's output.
	    final SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
	    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	    return sdf.format(new Date());
	}
	
	/**
	 * Returns null when the text cannot be parsed; both the android.net and java.text
	 * ParseException types are caught and only printed.
	 */
	public static Date StringDateToDate(String StrDate)
	{
	  Date dateToReturn = null;
	  SimpleDateFormat dateFormat = new SimpleDateFormat(DATEFORMAT);
	
	  try 
	  {
	    dateToReturn = dateFormat.parse(StrDate);
	  } 
	  catch (ParseException e) 
	  {
	    e.printStackTrace();
	  }
	  catch(java.text.ParseException e)
	  {
	    e.printStackTrace();	  
	  }
	
	  return dateToReturn;
	}
	/**
	 * A random UUID as 36 lowercase hex-and-hyphen characters; the evidential methods upper-case
	 * it, and until this is called mGUID is "" after resetData.
	 */
	public void generateNewGUID()
	{
		mGUID = UUID.randomUUID().toString();
	}
	
	public String getGUID()
	{
		return mGUID;
	}

	
	// Construct empty mdata
	public MetaData(Context context)
	{
		// save and the filename getters dereference mContext, so a null context is refused here;
		// mFilename stays null until save derives one.
		if (context == null)
		{
			throw new RuntimeException("Context is null in MetaData constructor");
		}

		mContext = context;
		resetData();
	}
	
	// Construct by loading in existing file
	 public MetaData(Context context, String filename)
	{		
		if(context == null)
			throw new RuntimeException("Context is null in MetaData constructor");
	
		if(filename == null || filename.equals("") )
			throw new RuntimeException("Filename is null or empty in metaData constructor");
		
		// resetData runs first so the object has defaults even if the file cannot be read, and
		// mFilename is set before loading so the date fallback from the file name can use it.
		resetData();
		mContext = context;
		mFilename = filename;
 		
		loadFromFile(filename);	
	}
		

	
	//set the default settings 
	private void resetData()
	{
		// mCheckSum, mExportMedia, mDrawingPoints, mFilename and mContext are not touched here;
		// mIV and mKey become null, so save omits those elements until they are set.
		mLastCompleteChunk = -1;
		mVideoCode = "";
		mChunkSize = VRAFUploader.DEFAULT_CHUNK_SIZE;
 		mPositionData = "";
 		mCaseNumber = "";
		mAuthor = "";
		mPostcode = "";
		mPolicyHolder = "";
		mInsurer = "";
		mPermissionGroup = "";
		mResolutionString = "";
		mAdditionalInfo = "";
		mComments = "";
 		mStartTime = null;
		mEndTime = null;
		mIV = null;
		mKey = null;
		mGUID = "";
		mParentGUID = "";
		mIsBookmarkImage = false;
		mBookmarks = "";
 	}

	
	/**
	 * Builds mAdditionalInfo as a run of "Name:value;" pairs describing the app version, capture
	 * profile, time zone, device and OS version, replacing any earlier value.
	 */
	public void setCaptureProfile(Context context, CaptureProfile captureProfile)
	{
		StringBuilder info = new StringBuilder();
		String versionName = "unknown";
		try
		{
			// If the package cannot be found, the version stays "unknown".
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		info.append("App Version:LiveView v" + versionName  + ";");
		info.append("CaptureProfile:" + captureProfile.toString() + ";");

		TimeZone tz = TimeZone.getDefault();
		info.append("TimeZone:" + tz.getID() + ";");
		// DST is checked for the current moment, not the capture time. The offset is whole hours
		// by integer division: 3,600,000 ms raw plus 3,600,000 ms DST gives 2, and 19,800,000 ms
		// gives 5.
		if (tz.inDaylightTime(new Date()))
			info.append("TimeOffset:" + (tz.getRawOffset() + tz.getDSTSavings())/1000/60/60 +  ";" + "DateFormat:UTC;");
		else
			info.append("TimeOffset:" + (tz.getRawOffset())/1000/60/60 +  ";" + "DateFormat:UTC;");
		
		info.append("Device: " + Build.MANUFACTURER + " " + Build.MODEL + ";");
		info.append("OS:" + "Android os v" + Build.VERSION.RELEASE + ";");

		mAdditionalInfo = info.toString();
		// Only the resolution text is kept from the profile besides its toString in the info
		// string.
		mResolutionString = captureProfile.getCaptureQualityAsString();
	}
	
	/**
	 * Reads the keys through SecurePreferences. Missing keys give "", and the author falls back to
	 * the "inet_user" value before "".
	 */
	public void loadFromSharedPreferences(Context context)
	{
		SharedPreferences prefs = new SecurePreferences(context);
		mCaseNumber = prefs.getString("textfield6", "");
		mAuthor = prefs.getString("textfield2", prefs.getString("inet_user", ""));
		mPostcode = prefs.getString("textfield3", "");
		mPolicyHolder = prefs.getString("textfield4", "");
		mInsurer = prefs.getString("textfield5", "");
		mPermissionGroup = prefs.getString("textfield1", "");
	}
	
	/**
	 * readLine strips line endings, so the lines are joined with no separator; text that needs
	 * line breaks survives only as literal backslash-n pairs, which the tag handlers below turn
	 * back into line separators.
	 */
	private void loadFromFile(String filename)
	{
 		mFilename = filename; 

 		try
		{
	 		FileInputStream fis =  new FileInputStream(filename);
	
			// wrap the file stream and read the data back to a string
			DataInputStream in = new DataInputStream(fis);
			
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			
			StringBuilder sb = new StringBuilder();

			String strLine;
									
			//Read File Line By Line
			while ((strLine = br.readLine()) != null)   
			{
			  sb.append(strLine);
			}
			
			
			String decrypted;					
			// The "<?xml" prefix check lets plain files load even while encryptionOn is true.
			if(encryptionOn)
			{				
				if ( sb.toString().startsWith("<?xml") )
				{
					decrypted = sb.toString();
				}
				else
				{
				    Encryption encryption = Encryption.getDefault("Key", "Salt", new byte[16] );

				    decrypted = encryption.decryptOrNull( sb.toString() );	
				}			    
			    	
			}
			else
			{
				decrypted = sb.toString();
			}
	
			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();

			xpp.setInput(new StringReader( decrypted ) );
			// Reset after the text is ready, so elements missing from the file get defaults;
			// fields outside resetData keep whatever they held before.
			resetData();

			// Only START_TAG events are handled; nextText consumes the element's text and end tag,
			// unknown elements are skipped, and for a repeated element the last one wins.
			while (xpp.next() != XmlPullParser.END_DOCUMENT)
			{
				if( xpp.getEventType() == XmlPullParser.START_TAG)
				{
					String name = xpp.getName();
					String text;
					
					if(name.equalsIgnoreCase( META_DATA_TAG_LOCATION ) )
					{
			 			mPositionData = xpp.nextText();
					}
					
					else if(name.equalsIgnoreCase( META_DATA_TAG_BOOKMARKS ) )
					{
						mBookmarks = xpp.nextText();
					}
					else if(name.equalsIgnoreCase( META_DATA_TAG_ISBOOKMARKIMAGE ) )
					{
						text = xpp.nextText();
						// parseBoolean yields true only for "true" in any case; any other text,
						// including an empty string, gives false.
						text = text.replace("\\n", System.getProperty("line.separator"));
						
						try
						{
							mIsBookmarkImage = Boolean.parseBoolean(text);
 						}
						catch(NumberFormatException e)
						{
							mIsBookmarkImage = false;
						}
					}
					else if(name.equalsIgnoreCase( META_DATA_TAG_PARENTGUID ) )
					{
						mParentGUID = xpp.nextText();
					}
					else if(name.equalsIgnoreCase( META_DATA_TAG_EXPORTMEDIA ) )
					{
						mExportMedia = xpp.nextText();
					}
					else if(name.equalsIgnoreCase( META_DATA_TAG_DRAWINGPOINTS ) )
					{
						mDrawingPoints = xpp.nextText();
					}
					else if(name.equalsIgnoreCase( META_DATA_TAG_CASE_NUMBER) )
					{
			 			mCaseNumber = xpp.nextText();
					}
					else if(name.equalsIgnoreCase( META_DATA_TAG_AUTHOR) )
					{
			 			mAuthor = xpp.nextText();
					}
					else if(name.equalsIgnoreCase( META_DATA_TAG_POSTCODE) )
					{
			 			mPostcode = xpp.nextText();
					}
					else if(name.equalsIgnoreCase( META_DATA_TAG_POLICY_HOLDER) )
					{
			 			mPolicyHolder = xpp.nextText();
					}
					else if(name.equalsIgnoreCase( META_DATA_TAG_INSURER) )
					{
			 			mInsurer = xpp.nextText();
					}
					else if(name.equalsIgnoreCase( META_DATA_TAG_PERMISSION_GROUP) )
					{
			 			mPermissionGroup = xpp.nextText();
					}
					else if(name.equalsIgnoreCase( META_DATA_TAG_RESOLUTION_STRING) )
					{
			 			mResolutionString = xpp.nextText();
					}
					else if(name.equalsIgnoreCase( META_DATA_TAG_ADDITIONAL_INFO) )
					{
			 			mAdditionalInfo = xpp.nextText();
					}
					else if(name.equalsIgnoreCase( META_DATA_TAG_CHECKSUM) )
					{
			 			mCheckSum = xpp.nextText();
					}
					else if(name.equalsIgnoreCase( META_DATA_TAG_IV) )
					{
			 			mIV = xpp.nextText();
					}
					else if(name.equalsIgnoreCase( META_DATA_TAG_KEY) )
					{
			 			mKey = xpp.nextText();
					}
					else if(name.equalsIgnoreCase( META_DATA_TAG_GUID) )
					{
			 			mGUID = xpp.nextText();
					}
					else if(name.equalsIgnoreCase( META_DATA_TAG_RECORDED_DATETIME) )
					{
						// Unparseable or empty text leaves mStartTime null, which the fallback
						// after the loop then tries to fill.
						String recordedTime = xpp.nextText();
			 			mStartTime = getDateFromString(recordedTime);
					}
					else if(name.equalsIgnoreCase( META_DATA_TAG_COMMENTS) )
					{
						// replace \n with newline characters
						mComments = xpp.nextText();
						mComments = mComments.replace("\\n", System.getProperty("line.separator"));
					}
					else if(name.equalsIgnoreCase( META_DATA_TAG_VIDEO_CODE) )
					{
						// replace \n with newline characters
						mVideoCode = xpp.nextText();
						mVideoCode = mVideoCode.replace("\\n", System.getProperty("line.separator"));
					}
					else if(name.equalsIgnoreCase( META_DATA_TAG_LAST_COMPLETE_CHUNK) )
					{
						text = xpp.nextText();
						text = text.replace("\\n", System.getProperty("line.separator"));
						
						try
						{
							// Text that is not an integer, including empty text, falls back to -1.
							mLastCompleteChunk = Integer.parseInt(text);
 						}
						catch(NumberFormatException e)
						{
							mLastCompleteChunk = -1;
						}
					}
					else if(name.equalsIgnoreCase( META_DATA_TAG_CHUNK_SIZE) )
					{
						text = xpp.nextText();
						text = text.replace("\\n", System.getProperty("line.separator"));
						
						try
						{
							// Text that is not an integer falls back to
							// VRAFUploader.DEFAULT_CHUNK_SIZE.
							mChunkSize = Integer.parseInt(text);
 						}
						catch(NumberFormatException e)
						{
							mChunkSize = VRAFUploader.DEFAULT_CHUNK_SIZE;
						}
					}


				}
				br.close();
			}
		}
		catch(Exception e)
		{

		}			
		
		// Also reached when reading or parsing failed, because the exception is caught silently
		// above; if the file name yields no date either, getStartTime later substitutes the
		// current time.
		if(mStartTime == null)
		{
			String dateString = MediaFileLocation.getDateFromFilename( mFilename );
			mStartTime = getDateFromString(dateString);
		}
	}
	
	// writes meta data to xtt format file
	public void save()
	{	 
		// Elements are written in a fixed order, but loadFromFile matches by name, so the order
		// can change without breaking reads. Null string fields are left out, while
		// lastCompleteChunk and chunkSize are always written. Any exception is printed and the
		// file is not written.
		XmlSerializer xmlSerializer;

		try
		{
			xmlSerializer = Xml.newSerializer();
		    StringWriter writer = new StringWriter();
		    xmlSerializer.setOutput(writer);
		    
		    // start DOCUMENT
		    xmlSerializer.startDocument("UTF-8", true);		    
		    
		    // open tag: location
		    if(mPositionData != null)
		    {
		    	xmlSerializer.startTag("", META_DATA_TAG_LOCATION);
		    	xmlSerializer.text(mPositionData);
		    	xmlSerializer.endTag("", META_DATA_TAG_LOCATION);
		    }
		    
		    // open tag: casenumber
		    if(mCaseNumber != null)
		    {
		    	xmlSerializer.startTag("", META_DATA_TAG_CASE_NUMBER);
		    	xmlSerializer.text(mCaseNumber);
		    	xmlSerializer.endTag("", META_DATA_TAG_CASE_NUMBER);
		    }		    
		    
		    // open tag: mAuthor
		    if(mAuthor != null)
		    {
		    	xmlSerializer.startTag("", META_DATA_TAG_AUTHOR);
		    	xmlSerializer.text(mAuthor);
		    	xmlSerializer.endTag("", META_DATA_TAG_AUTHOR);
		    }	
		      
		    // open tag: PostCode
		    if(mPostcode != null)
		    {
		    	xmlSerializer.startTag("", META_DATA_TAG_POSTCODE);
		    	xmlSerializer.text(mPostcode);
		    	xmlSerializer.endTag("", META_DATA_TAG_POSTCODE);
		    }			    			    

		    // open tag: isBookmarkImage
		    if(mIsBookmarkImage != null)
		    {
		        // Written as the literal text "true" or "false", which parseBoolean reads back.
		        if (mIsBookmarkImage == true){
		    		xmlSerializer.startTag("", META_DATA_TAG_ISBOOKMARKIMAGE);
		    		xmlSerializer.text("true");
		    		xmlSerializer.endTag("", META_DATA_TAG_ISBOOKMARKIMAGE);
		    	}
		        else{
			    	xmlSerializer.startTag("", META_DATA_TAG_ISBOOKMARKIMAGE);
			    	xmlSerializer.text("false");
			    	xmlSerializer.endTag("", META_DATA_TAG_ISBOOKMARKIMAGE);

		        }
		    }			    			    

		    // open tag: ParentGUID
		    if(mParentGUID != null)
		    {
		    	xmlSerializer.startTag("", META_DATA_TAG_PARENTGUID);
		    	xmlSerializer.text(mParentGUID);
		    	xmlSerializer.endTag("", META_DATA_TAG_PARENTGUID);
		    }			    			    

		    // open tag: ExportMedia
		    if(mExportMedia != null)
		    {
		    	xmlSerializer.startTag("", META_DATA_TAG_EXPORTMEDIA);
		    	xmlSerializer.text(mExportMedia);
		    	xmlSerializer.endTag("", META_DATA_TAG_EXPORTMEDIA);
		    }			    				    
		    // open tag: DrawingPoints
		    if(mDrawingPoints != null)
		    {
		    	xmlSerializer.startTag("", META_DATA_TAG_DRAWINGPOINTS);
		    	xmlSerializer.text(mDrawingPoints);
		    	xmlSerializer.endTag("", META_DATA_TAG_DRAWINGPOINTS);
		    }			    				    
		    
		    // open tag: mPolicyHolder
		    if(mPolicyHolder != null)
		    {
		    	xmlSerializer.startTag("", META_DATA_TAG_POLICY_HOLDER);
		    	xmlSerializer.text(mPolicyHolder);
		    	xmlSerializer.endTag("", META_DATA_TAG_POLICY_HOLDER);
		    }		    

		    // open tag: mInsurer
		    if(mInsurer != null)
		    {
		    	xmlSerializer.startTag("", META_DATA_TAG_INSURER);
		    	xmlSerializer.text(mInsurer);
		    	xmlSerializer.endTag("", META_DATA_TAG_INSURER);
		    }			    		
		    
		    // open tag: mPermissionGroup
		    if(mPermissionGroup != null)
		    {
		    	xmlSerializer.startTag("", META_DATA_TAG_PERMISSION_GROUP);
		    	xmlSerializer.text(mPermissionGroup);
		    	xmlSerializer.endTag("", META_DATA_TAG_PERMISSION_GROUP);
		    }	

		    // open tag: mResolutionString
		    if(mResolutionString != null)
		    {
		    	xmlSerializer.startTag("", META_DATA_TAG_RESOLUTION_STRING);
		    	xmlSerializer.text(mResolutionString);
		    	xmlSerializer.endTag("", META_DATA_TAG_RESOLUTION_STRING);
		    }	
		    
		    // open tag: mAdditionalInfo
		    if(mAdditionalInfo != null)
		    {
		    	xmlSerializer.startTag("", META_DATA_TAG_ADDITIONAL_INFO);
		    	xmlSerializer.text(mAdditionalInfo);
		    	xmlSerializer.endTag("", META_DATA_TAG_ADDITIONAL_INFO);
		    }	

		    // open tag: comments
		    if(mComments != null)
		    {
		    	xmlSerializer.startTag("", META_DATA_TAG_COMMENTS);
		    	xmlSerializer.text(mComments);
		    	xmlSerializer.endTag("", META_DATA_TAG_COMMENTS);
		    }			  
		    
		    // open tag: Bookmarks
		    if(mBookmarks != null)
		    {
		    	xmlSerializer.startTag("", META_DATA_TAG_BOOKMARKS);
		    	xmlSerializer.text(mBookmarks);
		    	xmlSerializer.endTag("", META_DATA_TAG_BOOKMARKS);
		    }	
		    
		    // open tag: CheckSum
		    if(mCheckSum != null)
		    {
		    	xmlSerializer.startTag("", META_DATA_TAG_CHECKSUM);
		    	xmlSerializer.text(mCheckSum);
		    	xmlSerializer.endTag("", META_DATA_TAG_CHECKSUM);
		    }	
		    
		    // IV
		    if(mIV != null)
		    {
		    	xmlSerializer.startTag("", META_DATA_TAG_IV);
		    	xmlSerializer.text(mIV);
		    	xmlSerializer.endTag("", META_DATA_TAG_IV);
		    }
		    
		    // open tag: Key
		    if(mKey != null)
		    {
		    	xmlSerializer.startTag("", META_DATA_TAG_KEY);
		    	xmlSerializer.text(mKey);
		    	xmlSerializer.endTag("", META_DATA_TAG_KEY);
		    }	
		    
		    // open tag: GUID
		    if(mGUID != null)
		    {
		    	xmlSerializer.startTag("", META_DATA_TAG_GUID);
		    	xmlSerializer.text(mGUID);
		    	xmlSerializer.endTag("", META_DATA_TAG_GUID);
		    }	
		    
		    // open tag: Last complete chunk
	    	xmlSerializer.startTag("", META_DATA_TAG_LAST_COMPLETE_CHUNK );
	    	// String concatenation gives the decimal form, so the default is written as "-1".
	    	xmlSerializer.text("" + mLastCompleteChunk);
	    	xmlSerializer.endTag("", META_DATA_TAG_LAST_COMPLETE_CHUNK);
		    
		    // open tag: mVideoCode
		    if(mVideoCode != null)
		    {
		    	xmlSerializer.startTag("", META_DATA_TAG_VIDEO_CODE);
		    	xmlSerializer.text(mVideoCode);
		    	xmlSerializer.endTag("", META_DATA_TAG_VIDEO_CODE);
		    }	
			    
		    // save Date/Time
		    if(mStartTime != null)
		    {
			    xmlSerializer.startTag("", META_DATA_TAG_RECORDED_DATETIME);
			    // The null check above means getStartTimeAsString formats the stored time and does
			    // not create a new one here.
			    xmlSerializer.text(getStartTimeAsString());
			    xmlSerializer.endTag("", META_DATA_TAG_RECORDED_DATETIME);
		    }
		    
		    // save the current chunk size
	    	xmlSerializer.startTag("", META_DATA_TAG_CHUNK_SIZE);
	    	xmlSerializer.text("" + mChunkSize);
	    	xmlSerializer.endTag("", META_DATA_TAG_CHUNK_SIZE);	    
		    
		    // end document
		    xmlSerializer.endDocument();
		    
		    String xml  = writer.toString();
			// encrypt the file if required
			String encrypted;
		    // With encryption on, the whole XML string is replaced by the encrypted text, so
		    // loadFromFile can no longer see the "<?xml" prefix and takes the decrypt branch.
		    if(encryptionOn)
		    {
			    Encryption encryption = Encryption.getDefault("Key", "Salt", new byte[16] );

			    encrypted = encryption.encryptOrNull(xml);
		    }
		    else
		    {
		    	encrypted = xml;
		    }
		    
		    // if there is no filename saved, update it
		    if(mFilename == null)
		    	mFilename = MediaItem.getFilename(mContext, mCaseNumber, getStartTime(), FILE_EXTENSION);
		    
		    // save the file
		    FileWriter fw = new FileWriter(new File(mFilename));
			fw.write( encrypted );
			fw.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public boolean getIsBookmarkImage()
	{
		// Unboxes mIsBookmarkImage.
		return mIsBookmarkImage;
	}
	
	public void setIsBookmarkImage(boolean isBookmarkImage)
	{
		mIsBookmarkImage = isBookmarkImage;
	}
	
	public String getParentGUID()
	{
		return mParentGUID;
	}
	public void setParentGUID(String parentGUID)
	{
		mParentGUID = parentGUID;
	}

	public String getExportMedia()
	{
		return mExportMedia;
	}
	public void setExportMedia(String exportMedia)
	{
		mExportMedia = exportMedia;
	}	
	
	public String getDrawingPoints()
	{
		return mDrawingPoints;
	}
	public void setDrawingPoints(String drawingPoints)
	{
		mDrawingPoints = drawingPoints;
	}	
	
	
	public int getLastCompleteChunk()
	{
		return mLastCompleteChunk;
	}
	
	public void setLastCompleteChunk(  int lastCompleteChunk )
	{
		this.mLastCompleteChunk = lastCompleteChunk;
	}
	
	public String getVideoCode()
	{
		return mVideoCode;
	}
	
	public void setVideoCode(  String videoCode )
	{
		this.mVideoCode = videoCode;
	}
	
	
	public String getCaseNumber()
	{
		return mCaseNumber;
	}
	
	public void setCaseNumber(String mCaseNumber)
	{
		this.mCaseNumber = mCaseNumber;
	}
	
	public String getAuthor()
	{
		return mAuthor;
	}
	
	public void setAuthor(String mAuthor)
	{
		this.mAuthor = mAuthor;
	}
	
	public void setCheckSum( String checkSum )
	{
		mCheckSum = checkSum;
	}
	
	public void setBookmarks( String bookmarks )
	{
		mBookmarks = bookmarks;
	}
	
	public void setIV(String IV)
	{
		mIV = IV;
	}
	
	public void setKey(String Key)
	{
		mKey = Key;
	}
	
	public String getIV()
	{
		return mIV;
	}
	
	public String getKey()
	{
		return mKey;
	}
	
	public String getCheckSum()
	{
		// Replaces null with "" and stores it, so after any call a later save writes an empty
		// validationKey element.
		if(mCheckSum == null)
			mCheckSum = "";
			
		return mCheckSum;
	}
	
	public String getPostcode()
	{
		return mPostcode;
	}
	public void setPostcode(String mPostcode)
	{
		this.mPostcode = mPostcode;
	}
	public String getPolicyHolder()
	{
		return mPolicyHolder;
	}
	public void setPolicyHolder(String mPolicyHolder)
	{
		this.mPolicyHolder = mPolicyHolder;
	}
	public String getInsurer()
	{
		return mInsurer;
	}
	public void setInsurer(String mInsurer)
	{
		this.mInsurer = mInsurer;
	}
	public String getPermissionGroup()
	{
		return mPermissionGroup;
	}
	public void setPermissionGroup(String mPermissionGroup)
	{
		this.mPermissionGroup = mPermissionGroup;
	}
	public String getResolutionString()
	{
		return mResolutionString;
	}

	public String getBookmarks()
	{
		return mBookmarks;
	}

	public String getAdditionalInfo() throws UnsupportedEncodingException
	{
		// Appends derived values after the stored info; null values are concatenated as the text
		// "null", so ExportMedia that was never set shows as "ExportMedia:null;". The checksum is
		// lower-cased and the device serial comes from GetDeviceInfo.
		StringBuilder stringBuilder = new StringBuilder(mAdditionalInfo);
		stringBuilder.append ("validationKey:" + getCheckSum().toLowerCase() + ";" +
				"Bookmarks:" + getBookmarks() + ";" +
				"VendorID:" + GetDeviceInfo.getDeviceSerialNumber() + ";" +
				"ParentGUID:" + getParentGUID() + ";" +
				"IsBookmarkImage:" + getIsBookmarkImage() + ";" +
				"ExportMedia:" + getExportMedia() + ";" + 
				"DrawingPoints:" + getDrawingPoints() + ";");
		return stringBuilder.toString();
	}

	public String getComments()
	{		
		// Never returns null, so URL-encoding it in the parameter methods does not fail on a
		// missing comment.
		return mComments == null ? "" : mComments;
	}

	public void setComments(String mComments)
	{
		this.mComments = mComments;
	}
	
	public int getChunkSize()
	{
		return mChunkSize;
	}

	public String getPositionData()
	{
		return mPositionData;
	}
	
	
	public void setStartTime( Date startTime )
	{	
		// Clearing mFilename makes the next save derive a new name from the new time; clearing
		// mEndTime makes getEndTime measure the video again.
		mStartTime = startTime;
		mFilename = null;
		mEndTime = null;
	} 
	
	
	public Date getStartTime()
	{
		// if no time has been set use the current time
		if(mStartTime == null)
		{
			// Stored, so later calls return the same value instead of a new current time.
			mStartTime = GetUTCdatetimeAsDate();		
		}
		return mStartTime;
	}
	
	
	public Date getEndTime()
	{
		if(mEndTime == null)
		{
			// Stays null while no readable video exists, so each call repeats the lookup.
			updateVideoDuration();
		}
		
		return mEndTime;
	} 
	
	
	public String getStartTimeAsString()
	{
		return sDateFormat.format( getStartTime() );
	}

	
	/**
	 * Adds the device zone's raw offset, plus its DST savings when the current moment is in DST,
	 * to the stored instant before formatting. An offset of one hour turns 10:00:00 into 11:00:00.
	 */
	public String getStartTimeDisplayAsString()
	{
		TimeZone tz = TimeZone.getDefault();
		Date localStartTime;
		
		if (tz.inDaylightTime(new Date()))
			localStartTime = new Date(getStartTime().getTime() + tz.getRawOffset() + tz.getDSTSavings());
		else
			localStartTime = new Date(getStartTime().getTime() + tz.getRawOffset());
				
		return sDateFormatDisplay.format( localStartTime);
	}

	
	public String getEndTimeAsString()
	{
		Date endTime = getEndTime();
		
		// Gives "" instead of failing when no video duration could be found.
		return endTime == null ? "" : sDateFormat.format( getEndTime() );
	}
	
		
	public Date getDateFromString( String dateString )
	{
	  	Date date;
		  
	  	try
		{
		  	// Uses the shared default-zone formatter; any text that cannot be parsed gives null.
		  	date = sDateFormat.parse( dateString );
		}
		catch (java.text.ParseException e)
		{
		  	e.printStackTrace();
			date = null;
		}
		
		return date;
	}
	
	// look and see if there is an associated mp4 file and determine the end time
	public void updateVideoDuration()
	{ 
		// get associated filename
		MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
		// The video path is mFilename with its extension swapped by
		// MediaItem.changeFilenameExtension.
		String videoFilename = MediaItem.changeFilenameExtension( mFilename, MediaItem.MediaItemType.Video );		
		
		File f = new File(videoFilename);
		if(f.exists ())
		{
			try
			{		   				
				metaRetriever.setDataSource( videoFilename );
				String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				
				// Uses mStartTime directly, not getStartTime, so a null start time lands in the
				// catch and leaves no end time. The duration is in milliseconds: "12500" puts the
				// end 12.5 seconds after the start.
				long starttime = mStartTime.getTime();
				long endtime = starttime + Long.parseLong( duration );
				
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis( endtime );
				
				mEndTime = calendar.getTime();
			}
			catch (RuntimeException e) 
			{
				// Cannot load the video file
				mEndTime = null;
			}
		} 
		else 
		{
			mEndTime = null;
		}
		
	}
	
			
	public String getEvidentialParametersForPhoto() throws UnsupportedEncodingException
	{
		// Produces 14 values joined by 13 commas. Only the case number is URL-encoded, the eighth
		// value is always empty, and the start time is used for both start and end.
		String entity = "";
		
		entity += getPositionData() + ",";
		entity += getPermissionGroup() + ",";
		entity += getAuthor() + ",";
		entity += getPostcode() + ",";
		entity += getPolicyHolder() + ",";
		entity += getInsurer() + ",";
		entity += URLEncoder.encode( getCaseNumber(), "UTF-8") + ",";
		entity += "" + ",";
		entity += getResolutionString() + ",";	
		entity += getAdditionalInfo() + ",";
		entity += "jpg" + ",";
		entity += getStartTimeAsString() + ",";
		entity += getStartTimeAsString() + ",";
		entity += getGUID().toUpperCase();		

		return entity;
	}
	
	public String getEvidentialParametersForVideo() throws UnsupportedEncodingException
	{
		// Same 14 values as the photo form, but with "mp4" and the end time from the video file,
		// which is "" when none was found.
		String entity = "";
		entity += getPositionData() + ",";
		entity += getPermissionGroup() + ",";
		entity += getAuthor() + ",";
		entity += getPostcode() + ",";
		entity += getPolicyHolder() + ",";
		entity += getInsurer() + ",";
		entity += URLEncoder.encode( getCaseNumber(), "UTF-8" ) + ",";
		entity += "" + ",";
		entity += getResolutionString() + ",";		
		entity += getAdditionalInfo() + ",";
		entity += "mp4" + ",";
		entity += getStartTimeAsString() + ",";
		entity += getEndTimeAsString() + ",";
		entity += getGUID().toUpperCase();

		return entity;
	}
	
	public String getParametersForPhoto() throws UnsupportedEncodingException
	{
		// pd and p8 are appended unencoded; the other text fields are URL-encoded as UTF-8, so a
		// space becomes "+". Comments appear here as p7 but not in the comma-separated forms.
		String entity = "";
		entity += "pd=" + getPositionData();
		entity += "&p1=" + URLEncoder.encode( getPermissionGroup(), "UTF-8" );
		entity += "&p2=" + URLEncoder.encode( getAuthor(), "UTF-8" );
		entity += "&p3=" + URLEncoder.encode( getPostcode(), "UTF-8" );
		entity += "&p4=" + URLEncoder.encode( getPolicyHolder(), "UTF-8" );
		entity += "&p5=" + URLEncoder.encode( getInsurer(), "UTF-8" );
		entity += "&p6=" + URLEncoder.encode( getCaseNumber(), "UTF-8" );
		entity += "&p7=" + URLEncoder.encode( getComments(), "UTF-8" );
		entity += "&p8=" + getResolutionString();
		entity += "&p9=" + URLEncoder.encode( getAdditionalInfo(), "UTF-8" );
		entity += "&ct=" + "jpg";
		entity += "&so=" + getStartTimeAsString();
		entity += "&eo=" + getStartTimeAsString();

		return entity;
	}
	
	public String getParametersForVideo() throws UnsupportedEncodingException
	{
		// Same layout as getParametersForPhoto except the content type and an end time taken from
		// the video duration.
		String entity = "";
		entity += "pd=" + getPositionData();
		entity += "&p1=" + URLEncoder.encode( getPermissionGroup(), "UTF-8" );
		entity += "&p2=" + URLEncoder.encode( getAuthor(), "UTF-8" );
		entity += "&p3=" + URLEncoder.encode( getPostcode(), "UTF-8" );
		entity += "&p4=" + URLEncoder.encode( getPolicyHolder(), "UTF-8" );
		entity += "&p5=" + URLEncoder.encode( getInsurer(), "UTF-8" );
		entity += "&p6=" + URLEncoder.encode( getCaseNumber(), "UTF-8" );
		entity += "&p7=" + URLEncoder.encode( getComments(), "UTF-8" );
		entity += "&p8=" + getResolutionString();
		entity += "&p9=" + URLEncoder.encode( getAdditionalInfo(), "UTF-8" );
		entity += "&ct=" + "mp4";
		entity += "&so=" + getStartTimeAsString();
		entity += "&eo=" +  getEndTimeAsString();
				
		return entity;
	}
	
	public String getVideoFilename()
	{
		// Passes mStartTime directly, so it is null here unless a start time was already set,
		// loaded or created by getStartTime.
		return MediaItem.getFilename( mContext, mCaseNumber, mStartTime, MediaItem.MediaItemType.Video );
	}
	
	public String getPhotoFilename()
	{		
		return MediaItem.getFilename( mContext, mCaseNumber, mStartTime, MediaItem.MediaItemType.Photo );		
	}


	public void loadMetaDataForMedia(String path)
	{
		// replace extension with the meta data file extension
		int p = path.lastIndexOf(".");
		// Replaces everything after the last dot: "clip.mp4" becomes "clip." plus FILE_EXTENSION.
		// A path with no dot makes substring throw.
		String metaDataPath = path.substring(0, p) + "." + FILE_EXTENSION;
		
		// If the file cannot be read, the exception is caught before resetData runs, so values
		// from any earlier load stay in place.
		loadFromFile(metaDataPath);
	}

	public void setLocationItems(ArrayList <LocationItem> locationItems)
	{
		// Rebuilt from scratch each call; an empty list leaves "".
		mPositionData = "";
		for(LocationItem item : locationItems)
		{
			mPositionData += item.latitude + "," + item.longitude + "," + item.accuracy + ";";
		}		
	}	

	public void setLocationItem(LocationItem locationItem)
	{
		// Wraps the single item so the same string format is used as for a list.
		ArrayList<LocationItem> locationItems = new ArrayList<LocationItem>();
		locationItems.add(locationItem);
		setLocationItems(locationItems);
	}
}
