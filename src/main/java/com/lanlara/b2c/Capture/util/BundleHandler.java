/*
 * Exposes the home, video, login, about, metadata and application settings of the logged-in
 * account's bundle, read from its homescreen.json, plus images stored beside that file. The single
 * instance builds the bundle folder from the SecurePreferences user and server values, loads the
 * file once into jsonAll, and every getter then walks that object with opt* calls. For this
 * reason, missing leaf keys give "", false or 0 rather than exceptions. resetBundle drops the
 * instance so the next getInstance reads the preferences and the file again.
 */
package com.lanlara.b2c.Capture.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.lanlara.b2c.Security.SecurePreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BundleHandler {

	/**
	 * Null until the first getInstance, and null again after resetBundle.
	 */
	private static BundleHandler instance;
	private JSONObject jsonAll;
	/**
	 * Has the form ".../LanlaRa/bundles/user@server/main"; image paths in the JSON are resolved
	 * relative to it.
	 */
	private String bundleFolder;
	private SecurePreferences prefs = null;
	
	private BundleHandler(Context c) {
		
		prefs = new SecurePreferences(c);
		
		// Empty strings stand in when the preferences lack a user or server, giving a folder named
		// "@" under bundles.
		bundleFolder = Environment.getExternalStorageDirectory() + 
				"/LanlaRa/bundles/"+prefs.getString("inet_user", "")+"@"
						+prefs.getString("inet_server_addr", "")+"/main";
		// jsonAll is null when the file is missing or does not parse.
		jsonAll = loadJSONFromAsset(bundleFolder+"/homescreen.json");
	}
	
	/**
	 * The context is used only on the first call after creation or after a reset.
	 */
	public static BundleHandler getInstance(Context c){ 
		if(null==instance) {
			instance = new BundleHandler(c);	
		}
		return instance;
	}
	
	/**
	 * Clears the static instance even though it is called on an instance; references the caller
	 * already holds still see the old data.
	 */
	public void resetBundle() {
		instance = null;
	}
	
	private JSONObject getHomeScreen(){
		return jsonAll.optJSONObject("homeScreen");
	}
	
	private JSONObject getVideoScreen(){
		return jsonAll.optJSONObject("videoScreen");
	}

	public JSONArray getVideoScreenTopTextField(){
		return getVideoScreen().optJSONArray("topTextField");
	}

    /**
     * Reads the homeScreen's "bottomTextField" array, and the getHomeScreenTopTextField accessors
     * further down index into this same array.
     */
    public JSONArray getHomeScreenTopTextFields(){
        return getHomeScreen().optJSONArray("bottomTextField");    
    }
	
	public JSONArray getHomeScreenIcons(){
		return getHomeScreen().optJSONArray("icons");
	}

	public JSONArray getTextFields() {
		return jsonAll.optJSONArray("textFields");
	}
	
	/**
	 * The getTextField accessors read entry i of the top-level textFields array, so i must be
	 * below that array's length.
	 */
	public String getTextFieldID(int i) { 
		return getTextFields().optJSONObject(i).optString("id");
	}

	public String getTextFieldLabel(int i) { 
		return getTextFields().optJSONObject(i).optString("label");
	}
	
	public Boolean getTextFieldMandatory(int i) { 
		return getTextFields().optJSONObject(i).optBoolean("mandatory");
	}

	/**
	 * The getHomeScreenIcons accessors read entry i of homeScreen.icons, and the same index bound
	 * applies.
	 */
	public String getHomeScreenIconsID(int i){
		return getHomeScreenIcons().optJSONObject(i).optString("id");
	}
	public String getHomeScreenIconsLabel(int i){
		return getHomeScreenIcons().optJSONObject(i).optString("label");
	}
	public String getHomeScreenIconsIcon(int i){
		return getHomeScreenIcons().optJSONObject(i).optString("icon");
	}
	public String getHomeScreenIconsBackgroundColor(int i){
		return getHomeScreenIcons().optJSONObject(i).optString("backgroundColor");
	}
	public String getHomeScreenIconsTextColor(int i){
		// Reads the lowercase "textcolor" key, unlike the "textColor" key used by the text-field
		// accessors.
		return getHomeScreenIcons().optJSONObject(i).optString("textcolor");
	}	
	
	/**
	 * optBoolean gives false when the key is missing or cannot be read as a boolean.
	 */
	public boolean getHomeScreenIconsPasswordProtected(int i) {
		return getHomeScreenIcons().optJSONObject(i).optBoolean("passwordProtected");
	}

	/**
	 * Loads an icon file relative to the bundle folder, at full size, or returns null if the file
	 * is absent.
	 */
	public Bitmap getHomeScreenIconImage(int i) {
		Bitmap bmp = null;
		File imgFile = new  File(bundleFolder +"/"+getHomeScreenIconsIcon(i));
		if(imgFile.exists()){
			bmp = BitmapFactory.decodeFile(imgFile.toString());
		}
			
		return bmp;		
	}

	public String getHomeScreenTopTextFieldBackgroundColor(int i){
		return getHomeScreenTopTextFields().optJSONObject(i).optString("backgroundColor");
	}
	public String getHomeScreenTopTextFieldTextColor(int i){
		return getHomeScreenTopTextFields().optJSONObject(i).optString("textColor");
	}
	public String getHomeScreenTopTextFieldLabel(int i){
		return getHomeScreenTopTextFields().optJSONObject(i).optString("label");
	}
	public String getHomeScreenTopTextFieldText(int i){
		return getHomeScreenTopTextFields().optJSONObject(i).optString("text");
	}

    /**
     * Returns the background object, which holds the type, the two colours and the portrait and
     * landscape image paths.
     */
    private JSONObject getHomeScreenBackground(){
        return getHomeScreen().optJSONObject("background");
    }
    
    public String getHomeScreenBackgroundType(){
        return getHomeScreenBackground().optString("type");
    }    
    public String getHomeScreenBackgroundTopColor(){
        return getHomeScreenBackground().optString("topColor");
    }
    public String getHomeScreenBackgroundBottomColor(){
        return getHomeScreenBackground().optString("bottomColor");
    }
    
    private JSONObject getHomeScreenTopBanner(){
        return getHomeScreen().optJSONObject("topBanner");
    }

    private JSONObject getHomeScreenBottomBanner(){
        return getHomeScreen().optJSONObject("bottomBanner");
    }

    public String getHomeScreenBottomBannerColor(){
        return getHomeScreenBottomBanner().optString("color");
    }    

    public String getHomeScreenTopBannerColor(){
        return getHomeScreenTopBanner().optString("color");
    }
    
    private JSONObject getHomeScreenBottomRightLogo(){
        return getHomeScreen().optJSONObject("bottomRightLogo");
    }
	
    private JSONObject getHomeScreenBottomLeftLogo(){
        return getHomeScreen().optJSONObject("bottomLeftLogo");
    }

    private String getHomeScreenBottomLeftLogoURL(){
        return getHomeScreenBottomLeftLogo().optString("url");
    }

    public String getHomeScreenBottomLeftLogoLabel(){
        return getHomeScreenBottomLeftLogo().optString("label");
    }
    
    public String getHomeScreenBottomLeftLogoType(){
        return getHomeScreenBottomLeftLogo().optString("type");
    }

    public String getHomeScreenBottomLeftLogoLabelColor(){
        return getHomeScreenBottomLeftLogo().optString("labelColor");
    }
    
    private String getHomeScreenBottomRightLogoURL(){
        return getHomeScreenBottomRightLogo().optString("url");
    }
    
	public String getHomeScreenBottomRightLogoLabel(){
		return getHomeScreenBottomRightLogo().optString("label");
	}
	
    public String getHomeScreenBottomRightLogoLabelColor(){
        return getHomeScreenBottomRightLogo().optString("labelColor");
    }
    
    public String getHomeScreenBottomRightLogoType(){
        return getHomeScreenBottomRightLogo().optString("type");
    }
    
    /**
     * As with the icon images, the logo's url is joined to bundleFolder and decoded at full size,
     * and the result is null when no such file exists.
     */
    public Bitmap getHomeScreenBottomRightLogoImage(){
        Bitmap bmp = null;
        File imgFile = new  File(bundleFolder +"/"+getHomeScreenBottomRightLogoURL());
        if(imgFile.exists()){
            bmp = BitmapFactory.decodeFile(imgFile.toString());

        }
        return bmp;
    }
    
    public Bitmap getHomeScreenBottomLeftLogoImage(){
        Bitmap bmp = null;
        File imgFile = new  File(bundleFolder +"/"+getHomeScreenBottomLeftLogoURL());
        if(imgFile.exists()){
            bmp = BitmapFactory.decodeFile(imgFile.toString());

        }
        return bmp;
    }

    
    private JSONObject getHomeScreenNavBar(){
        return getHomeScreen().optJSONObject("navBar");
    }

    /**
     * Reads the navBar's "loginButtonTextColor" key.
     */
    public String getHomeScreenNavBarTextColor(){
        return getHomeScreenNavBar().optString("loginButtonTextColor");
    }

    private String getHomeScreenBackgroundPortraitURL(){
        return getHomeScreenBackground().optString("portraitUrl");
    }
    public Bitmap getHomeScreenBackgroundPortraitImage(){
        Bitmap bmp = null;
        File imgFile = new  File(bundleFolder +"/"+getHomeScreenBackgroundPortraitURL());
        if(imgFile.exists()){
            bmp = BitmapFactory.decodeFile(imgFile.toString());

        }
        return bmp;
    }

    private String getHomeScreenBackgroundLandscapeURL(){
        return getHomeScreenBackground().optString("landscapeUrl");
    }
    public Bitmap getHomeScreenBackgroundLandscapeImage(){
        Bitmap bmp = null;
        File imgFile = new  File(bundleFolder +"/"+getHomeScreenBackgroundLandscapeURL());
        if(imgFile.exists()){
            bmp = BitmapFactory.decodeFile(imgFile.toString());

        }
        return bmp;
    }
    
    
	private JSONObject getAboutScreen(){
    	return jsonAll.optJSONObject("aboutScreen");
	}
			
	private JSONObject getMetaDataScreen(){
    	return jsonAll.optJSONObject("metaDataScreen");
	}
	
	/**
	 * Returned as the raw string value, not converted to a boolean.
	 */
	public String getSearchAvailable() {
		return getMetaDataScreen().optString("searchAvailable");
	}
	
	public String getContactDetails() { 
		return getAboutScreen().optString("contactDetails");
	}
	
	private JSONObject getApplication() {
		return jsonAll.optJSONObject("application");
	}
	
	/**
	 * optInt gives 0 when offlineTimeout is absent or not numeric; no unit is applied here.
	 */
	public int getOfflineTimeoutValue() { 
		return getApplication().optInt("offlineTimeout");
	}

	public int getCaseReminderDistance() { 
		return getApplication().optInt("caseReminderDistance");
	}

	public int getCaseReminderTime() {
		return getApplication().optInt("caseReminderTime");
	}
	
	private JSONObject getLoginScreen(){
		return jsonAll.optJSONObject("loginScreen");
	}

	public String getLoginScreenLogoString(){
		return getLoginScreen().optString("logo");
	}

	/**
	 * The key is spelled "backgroundColour".
	 */
	public String getLoginScreenBackgroundColor(){
		return getLoginScreen().optString("backgroundColour");
	}


	/**
	 * Returns a boxed Boolean, false when the key is missing.
	 */
	public Boolean getPasswordWhenBroughtToForeground() {
		return getHomeScreen().optBoolean("passwordWhenBroughtToForeground");
	}
	
	/**
	 * Reads a plain file at the given path, not an Android asset, then parses it. A missing file
	 * leaves no text to parse, so the JSONException branch returns null; an IOException while
	 * reading also returns null.
	 */
	public JSONObject loadJSONFromAsset(String path) {
	    String json = "";
	    try {
	    	
	    	File file = new File(path);
	    	
	    	if (file.exists()){
	    		FileInputStream is = new FileInputStream(new File(path));
	    		
		        int size = is.available();

		        byte[] buffer = new byte[size];

		        is.read(buffer);

		        is.close();

		        json = new String(buffer, "UTF-8");
	    	}
	
	
	    } catch (IOException ex) {
	        ex.printStackTrace();
	        return null;
	    }
	    JSONObject jo;
		try {
			jo = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
			jo = null;
		}
	    return jo;
	}
}
