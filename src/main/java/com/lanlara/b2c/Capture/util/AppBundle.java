/*
 * Reads one JSON settings document for the capture screens and answers per-mode questions from it.
 * The constructor loads the text once, preferring the logged-in account's bundle file on external
 * storage and falling back to the packaged asset, then parses it into mJson, which every getter
 * reads. Each getter first maps a CaptureMode to a screen key with getScreenName, then looks up
 * that screen's object. sharedAppBundle keeps the first instance it builds, so later calls reuse
 * the document loaded for whichever user was logged in at that moment.
 */
package com.lanlara.b2c.Capture.util;

import android.content.Context;
import android.os.Environment;

import com.lanlara.b2c.Capture.CaptureActivity.Capture;
import com.lanlara.b2c.Capture.secure.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the capture-screen settings from a per-user bundle's homescreen.json, or from the packaged
 * lanlaraHomescreen.json asset when no bundle file exists.
 */
public class AppBundle {
	
	/**
	 * Fallbacks that the location getters return when the screen object or its numeric key is
	 * absent; the code attaches no unit to them.
	 */
	private static final double DEFAULT_LOCATION_UPDATE_DISTANCE = 1.0;
	private static final double DEFAULT_LOCATION_UPDATE_INTERVAL = 1.0;
	
	private JSONObject mJson;
	private Context mContext;
	
	/**
	 * Lazily creates the shared instance; once one exists, the context passed on later calls is
	 * ignored.
	 */
	public static AppBundle sharedAppBundle(Context context) {
		if (sSharedAppBundle == null) {
			sSharedAppBundle = new AppBundle(context);
		}
		return sSharedAppBundle;
	}
	public AppBundle(Context context) {
		this.mContext = context;
		
		String appBundleJson = loadJSONFromAsset(context);
		
		// A JSONException from parsing is caught here and leaves mJson null instead of escaping
		// the constructor.
		try {
			 mJson = new JSONObject(appBundleJson);
		}
		catch (JSONException je) {
			mJson = null;
		}
		
	}
	public String loadJSONFromAsset(Context context) {
	    String json = null;
	    String user = Settings.getLoggedInUser(context);
		String server = Settings.getLoggedInServer(context);
	    try {
	    	// The path depends on the logged-in user and server, for example
	    	// ".../LanlaRa/bundles/anna@host/main/homescreen.json", so each account reads its own
	    	// bundle.
	    	String path = Environment.getExternalStorageDirectory() + "/LanlaRa/bundles/"+user+"@"+server+"/main/" + "homescreen.json";
	    	
	    	File file = new File(path);
	    	
	    	if (file.exists()){
	    		FileInputStream is = new FileInputStream(new File(path));
	    		
		        int size = is.available();

		        byte[] buffer = new byte[size];

		        is.read(buffer);

		        is.close();

		        // Both branches decode the bytes as UTF-8 after reading the whole stream into a
		        // buffer sized by available().
		        json = new String(buffer, "UTF-8");
	    	}
	    	else{ 	    
		    	// The asset is used whenever the account's bundle file is absent, and its name
		    	// does not depend on the user.
		    	InputStream is = context.getAssets().open("lanlaraHomescreen.json");
	
		        int size = is.available();
	
		        byte[] buffer = new byte[size];
	
		        is.read(buffer);
	
		        is.close();
	
		        json = new String(buffer, "UTF-8");
	    	}
	
	
	    } catch (IOException ex) {
	        ex.printStackTrace();
	        // On any read failure the caller receives null in place of the JSON text.
	        return null;
	    }
	    return json;
	}
	/**
	 * Concatenates, for each topTextField entry, its label, a space and the value that
	 * Settings.getField returns for the entry's "text" key, with nothing between entries, so
	 * entries giving "Case" with value "7" and "Site" with value "B" produce "Case 7Site B".
	 */
	public String getTopLabel(Capture.CaptureMode mode)
	{
		String topLabel = "";
		String captureMode = getScreenName(mode);
		
		JSONObject modeJSON = mJson.optJSONObject(captureMode);	
		JSONArray topTextFieldJson = modeJSON.optJSONArray("topTextField");
		for (int i=0; i<topTextFieldJson.length(); i++)
		{
			JSONObject oneObject = topTextFieldJson.optJSONObject(i);
			String val = Settings.getField(mContext, oneObject.optString("text"));
			topLabel += oneObject.optString("label") + " " + val;
		}
		return topLabel;		
		
	}

	/**
	 * Maps each handled mode to its key in the JSON document; a mode with no case here yields the
	 * empty string.
	 */
	private String getScreenName(Capture.CaptureMode mode) {
		String captureMode = "";
		switch (mode){
		case STILL_PHOTO:
			captureMode = "photoScreen";
			break;
		case LIVE_STREAM:
			captureMode = "liveScreen";
			break;
		case MOVIE_FILE:
			captureMode = "videoScreen";
			break;
		}
		return captureMode;
	}
	/**
	 * Cache behind sharedAppBundle; it is package-visible and nothing shown clears it.
	 */
	static AppBundle sSharedAppBundle;
	

	/**
	 * Returns the screen's locationUpdateDistance, or the default when the screen object is
	 * missing or the value is absent or not numeric, since optDouble reports both of those cases
	 * as NaN.
	 */
	public double getLocationUpdateDistance(Capture.CaptureMode mode) {
		double distance;
		JSONObject captureScreen = mJson.optJSONObject(getScreenName(mode));
		if (captureScreen == null) {
			distance = DEFAULT_LOCATION_UPDATE_DISTANCE;
		}
		else {
			distance = captureScreen.optDouble("locationUpdateDistance");
			if (Double.isNaN(distance)) {
				distance = DEFAULT_LOCATION_UPDATE_DISTANCE;
			}
		}
		
		return distance;
	}
	
	/**
	 * Same lookup and fallback as getLocationUpdateDistance, applied to the locationUpdateInterval
	 * key.
	 */
	public double getLocationUpdateInterval(Capture.CaptureMode mode) {
		double interval;
		JSONObject captureScreen = mJson.optJSONObject(getScreenName(mode));
		if (captureScreen == null) {
			interval = DEFAULT_LOCATION_UPDATE_INTERVAL;
		}
		else {
			interval = captureScreen.optDouble("locationUpdateInterval");
			if (Double.isNaN(interval)) {
				interval = DEFAULT_LOCATION_UPDATE_INTERVAL;
			}
		}
		
		return interval;
	}

}
