/*
 * Loads one bundle's homescreen.json into a process-wide singleton and serves typed getters over
 * its sections. The constructor builds the bundle folder path from secure preferences, parses the
 * file, and caches three feature flags. Most section getters return an empty object when their
 * section is missing, so the value getters chained on them fall back to their defaults. The
 * index-based getters need an index that exists in an array that exists. Image getters resolve
 * names against the bundle folder and decode them with BitmapFactory. resetBundle drops the
 * singleton so the next getInstance re-reads preferences and the file.
 */
package com.lanlara.b2c.SDK.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.splunk.mint.Mint;
import com.lanlara.b2c.Security.SecurePreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BundleHandler
{
    /**
     * The shared instance, created on first getInstance and cleared only by resetBundle.
     */
    private static BundleHandler instance;
    /**
     * After construction this holds the loaded object, which is empty when the file is missing,
     * unreadable or not a JSON object; the null checks below only matter if it is reassigned from
     * outside.
     */
    public JSONObject jsonAll;
    private SharedPreferences prefs = null;
    /**
     * These three flags are computed once in the constructor, so later changes to jsonAll do not
     * update them.
     */
    private boolean mFeature_DownloadCases;
    private boolean mFeature_USBCameraEnabled;
    private boolean mFeature_SetUSBCameraAsDefault;
    private String bundleFolder;

    private BundleHandler(Context context)
    {
        prefs = new SecurePreferences(context);
        // The layout is external files dir + "/LanlaRa/bundles/" + user + "@" + server + "/" +
        // bundle name, and the name is read from the key "currentBundle@user@server" with "main"
        // as default. For example, user "u" on server "s" with no stored bundle gives
        // ".../LanlaRa/bundles/u@s/main".
        bundleFolder = context.getExternalFilesDir(null) + "/LanlaRa/bundles/" + prefs.getString("inet_user","") + "@" + prefs.getString("inet_server_addr","") + "/" + prefs.getString("currentBundle@" + prefs.getString("inet_user","") + "@" + prefs.getString("inet_server_addr",""),"main");
        // This must run before the feature flag reads, since they look at jsonAll.
        jsonAll = loadJSONFromAsset(bundleFolder + "/homescreen.json");
        mFeature_DownloadCases = featureGetCasesEnabled();
        mFeature_USBCameraEnabled = featureGetUsbCameraEnabled();
        mFeature_SetUSBCameraAsDefault = featureGetSetUsbCameraAsDefault();
        // The breadcrumb carries the full parsed JSON along with the folder path.
        Mint.leaveBreadcrumb("bundle folder = " + bundleFolder + " jsonall = " + jsonAll);
    }

    /**
     * The context is used only when the instance is created; on later calls it is ignored until
     * resetBundle runs.
     */
    public static BundleHandler getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new BundleHandler(context);
        }
        return instance;
    }

    /**
     * Only the static reference is cleared; objects already held by callers keep the old data. A
     * new user, server or current bundle takes effect on the next getInstance.
     */
    public void resetBundle()
    {
        instance = null;
    }

    public boolean getFeatureEnabled_DownloadCases()
    {
        return mFeature_DownloadCases;
    }

    public boolean getFeatureEnabled_USBCameraEnabled()
    {
        return mFeature_USBCameraEnabled;
    }

    public boolean getFeatureEnabled_SetUSBCameraAsDefault()
    {
        return mFeature_SetUSBCameraAsDefault;
    }

    /**
     * Defaults to true. If "features" is missing the default stays; if "autoSyncEnabled" is
     * missing or not a boolean, getBoolean throws and the catch keeps true.
     */
    public boolean isAutoSyncEnabled()
    {
        boolean Return = true;

        if(getFeatures() != null)
            try
            {
                Return = getFeatures().getBoolean("autoSyncEnabled");
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }

        return Return;
    }

    /**
     * Unlike the screen getters, this returns null rather than an empty object when "features" is
     * absent, which is why isAutoSyncEnabled checks for null.
     */
    private JSONObject getFeatures()
    {
        JSONObject Return = null;
        try
        {
            if(jsonAll != null)
            {
                if(jsonAll.has("features"))
                {
                    Return = jsonAll.getJSONObject("features");
                }
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
        return Return;
    }

    /**
     * A "security" value that is present but not an object makes optJSONObject give null, so that
     * key must hold an object for the PIN and bio getters to work.
     */
    private JSONObject getSecurity()
    {
        JSONObject Return;

        if(jsonAll != null)
        {
            if(jsonAll.has("security"))
            {
                Return = jsonAll.optJSONObject("security");
            }
            else
            {
                Return = new JSONObject();
            }
        }
        else
        {
            Return = new JSONObject();
        }

        return Return;
    }

    /**
     * getString turns the value into its text, so both a JSON true and the string "true" give
     * true, while "TRUE", any other value or a missing key gives false; a missing key throws and
     * the catch keeps false.
     */
    public boolean featureUploadAllEnabled()
    {
        boolean Return = false;

        try
        {

            if(jsonAll != null && jsonAll.has("features"))
                if(jsonAll.getJSONObject("features").getString("uploadAllEnabled").equals("true"))
                    Return = true;
                else
                    Return = false;
        }
        catch(JSONException ignored)
        {

        }

        return Return;
    }

    /**
     * Uses the same exact "true" text test as featureUploadAllEnabled, on "enableCaseDownload".
     */
    private boolean featureGetCasesEnabled()
    {
        boolean Return = false;
        try
        {

            if(jsonAll != null && jsonAll.has("features"))
                if(jsonAll.getJSONObject("features").getString("enableCaseDownload").equals("true"))
                    Return = true;
                else
                    Return = false;
        }
        catch(JSONException ignored)
        {
        }

        return Return;
    }

    /**
     * Uses the same "true" text test, on "usbCameraEnabled".
     */
    private boolean featureGetUsbCameraEnabled()
    {
        boolean Return = false;
        try
        {

            if(jsonAll != null && jsonAll.has("features"))
                if(jsonAll.getJSONObject("features").getString("usbCameraEnabled").equals("true"))
                    Return = true;
                else
                    Return = false;
        }
        catch(JSONException ignored)
        {
        }

        return Return;
    }

    /**
     * Uses the same "true" text test, on "setUsbCameraAsDefault".
     */
    private boolean featureGetSetUsbCameraAsDefault()
    {
        boolean Return = false;
        try
        {

            if(jsonAll != null && jsonAll.has("features"))
                if(jsonAll.getJSONObject("features").getString("setUsbCameraAsDefault").equals("true"))
                    Return = true;
                else
                    Return = false;
        }
        catch(JSONException ignored)
        {
        }

        return Return;
    }

    /**
     * When "homeScreen" is missing this returns an empty object, so the getters that chain onto
     * it fall back to their defaults. The same applies to the video, photo, live, about, metadata
     * and application getters.
     */
    private JSONObject getHomeScreen()
    {
        JSONObject Return;

        if(jsonAll != null)
        {
            // A "homeScreen" value that is not an object also yields the empty fallback.
            Return = jsonAll.optJSONObject("homeScreen") != null ? jsonAll.optJSONObject("homeScreen") : new JSONObject();
        }
        else
        {
            Return = new JSONObject();
        }

        return Return;
    }

    private JSONObject getVideoScreen()
    {
        JSONObject Return;

        if(jsonAll != null)
        {
            Return = jsonAll.optJSONObject("videoScreen") != null ? jsonAll.optJSONObject("videoScreen") : new JSONObject();
        }
        else
        {
            Return = new JSONObject();
        }

        return Return;
    }

    private JSONObject getPhotoScreen()
    {
        JSONObject Return;

        if(jsonAll != null)
        {
            Return = jsonAll.optJSONObject("photoScreen") != null ? jsonAll.optJSONObject("photoScreen") : new JSONObject();
        }
        else
        {
            Return = new JSONObject();
        }

        return Return;
    }

    private JSONObject getLiveScreen()
    {
        JSONObject Return;

        if(jsonAll != null)
        {
            Return = jsonAll.optJSONObject("liveScreen") != null ? jsonAll.optJSONObject("liveScreen") : new JSONObject();
        }
        else
        {
            Return = new JSONObject();
        }

        return Return;
    }

    /**
     * Gives null when "topTextField" is missing or not an array.
     */
    public JSONArray getVideoScreenTopTextField()
    {

        return getVideoScreen().optJSONArray("topTextField");
    }

    /**
     * optDouble with no fallback returns NaN when the key is missing or not numeric, so callers of
     * these six location getters must test with Double.isNaN.
     */
    public double getPhotoLocationUpdateInterval()
    {
        return getPhotoScreen().optDouble("locationUpdateInterval");
    }

    public double getPhotoLocationUpdateDistance()
    {
        return getPhotoScreen().optDouble("locationUpdateDistance");
    }

    public double getLiveLocationUpdateInterval()
    {
        return getLiveScreen().optDouble("locationUpdateInterval");
    }

    public double getLiveLocationUpdateDistance()
    {
        return getLiveScreen().optDouble("locationUpdateDistance");
    }

    public double getVideoLocationUpdateInterval()
    {
        return getVideoScreen().optDouble("locationUpdateInterval");
    }

    public double getVideoLocationUpdateDistance()
    {
        return getVideoScreen().optDouble("locationUpdateDistance");
    }

    /**
     * Reads the home screen's "bottomTextField" array. Every HomeScreenTopTextField getter below
     * goes through this method, and it returns null when the array is absent.
     */
    public JSONArray getHomeScreenTopTextFields()
    {

        return getHomeScreen().optJSONArray("bottomTextField");
    }

    /**
     * Gives null when "icons" is absent, so the per-index icon getters need the array to be
     * present.
     */
    public JSONArray getHomeScreenIcons()
    {

        return getHomeScreen().optJSONArray("icons");
    }

    //------------- Text Fields --------------------------------------

    public JSONArray getTextFields()
    {
        JSONArray Return;

        if(jsonAll != null)
        {
            Return = jsonAll.optJSONArray("textFields") != null ? jsonAll.optJSONArray("textFields") : new JSONArray();
        }
        else
        {
            Return = new JSONArray();
        }
        return Return;
    }

    /**
     * The index must be within textFields. Past the end optJSONObject gives null, and the chained
     * optString is then called on null. Otherwise a missing "id" gives "".
     */
    public String getTextFieldID(int index)
    {

        return getTextFields().optJSONObject(index).optString("id");
    }

    public String getTextFieldLabel(int index)
    {

        return getTextFields().optJSONObject(index).optString("label");
    }

    /**
     * A missing or non-boolean "mandatory" gives false, which is boxed into a Boolean.
     */
    public Boolean getTextFieldMandatory(int index)
    {

        return getTextFields().optJSONObject(index).optBoolean("mandatory");
    }

    //------------- HOME SCREEN FIELDS --------------------------------------

    public String getHomeScreenIconsID(int index)
    {
        // Like the text field getters, this needs both the icons array and an entry at the index.
        return getHomeScreenIcons().optJSONObject(index).optString("id");
    }

    public String getHomeScreenIconsLabel(int index)
    {
        return getHomeScreenIcons().optJSONObject(index).optString("label");
    }

    public String getHomeScreenIconsIcon(int index)
    {
        return getHomeScreenIcons().optJSONObject(index).optString("icon");
    }

    public String getHomeScreenIconsBackgroundColor(int index)
    {
        return getHomeScreenIcons().optJSONObject(index).optString("backgroundColor");
    }

    public String getHomeScreenIconsTextColor(int index)
    {
        // The key is "textcolor" in lower case, while the top text fields use "textColor".
        return getHomeScreenIcons().optJSONObject(index).optString("textcolor");
    }

    public boolean getHomeScreenIconsPasswordProtected(int index)
    {
        return getHomeScreenIcons().optJSONObject(index).optBoolean("passwordProtected");
    }

    public boolean getHomeScreenIconsPINProtected(int index)
    {
        return getHomeScreenIcons().optJSONObject(index).optBoolean("PINProtected");
    }

    public boolean getHomeScreenIconsBioProtected(int index)
    {
        return getHomeScreenIcons().optJSONObject(index).optBoolean("bioProtected");
    }

    /**
     * The image is decoded at full size. Returns null when the file is missing. An empty icon name resolves to the bundle
     * folder itself, which exists, so decodeFile is given a directory.
     */
    public Bitmap getHomeScreenIconImage(int index)
    {
        // For example, an icon named "cam.png" resolves to bundleFolder + "/cam.png".
        File imgFile = new File(bundleFolder + "/" + getHomeScreenIconsIcon(index));

        Bitmap image;

        if(imgFile.exists())
            image = BitmapFactory.decodeFile(imgFile.toString());
        else
            image = null;

        return image;
    }

    //------------- HOME SCREEN TEXT FIELDS --------------------------------------

    public String getHomeScreenTopTextFieldBackgroundColor(int index)
    {
        return getHomeScreenTopTextFields().optJSONObject(index).optString("backgroundColor");
    }

    public String getHomeScreenTopTextFieldTextColor(int index)
    {
        return getHomeScreenTopTextFields().optJSONObject(index).optString("textColor");
    }

    public String getHomeScreenTopTextFieldLabel(int index)
    {
        return getHomeScreenTopTextFields().optJSONObject(index).optString("label");
    }

    public String getHomeScreenTopTextFieldText(int index)
    {
        // A missing array gives "", but an index past its end still needs an entry to exist.
        return getHomeScreenTopTextFields() != null ? getHomeScreenTopTextFields().optJSONObject(index).optString("text") : "";
    }

    //-------------------- Home Screen Background ----------------------------------------------

    private JSONObject getHomeScreenBackground()
    {
        JSONObject Return;

        if(getHomeScreen() != null)
        {
            // A missing or non-object "background" gives an empty object, so the type and colour
            // getters return "".
            Return = getHomeScreen().optJSONObject("background") != null ? getHomeScreen().optJSONObject("background") : new JSONObject();
        }
        else
        {
            Return = new JSONObject();
        }

        return Return;
    }

    public String getHomeScreenBackgroundType()
    {
        return getHomeScreenBackground() != null ? getHomeScreenBackground().optString("type") : "";
    }

    public String getHomeScreenBackgroundTopColor()
    {
        return getHomeScreenBackground().optString("topColor", "");
    }

    public String getHomeScreenBackgroundBottomColor()
    {
        return getHomeScreenBackground().optString("bottomColor", "");
    }

    //-------------------- Home Screen Top Banner ----------------------------------------------

    private JSONObject getHomeScreenTopBanner()
    {
        JSONObject Return;

        if(getHomeScreen() != null)
        {
            Return = getHomeScreen().optJSONObject("topBanner") != null ? getHomeScreen().optJSONObject("topBanner") : new JSONObject();
        }
        else
        {
            Return = new JSONObject();
        }

        return Return;
    }

    //-------------------- Home Screen Bottom Banner ----------------------------

    private JSONObject getHomeScreenBottomBanner()
    {
        JSONObject Return;

        if(getHomeScreen() != null)
        {
            Return = getHomeScreen().optJSONObject("bottomBanner") != null ? getHomeScreen().optJSONObject("bottomBanner") : new JSONObject();
        }
        else
        {
            Return = new JSONObject();
        }

        return Return;
    }

    public String getHomeScreenBottomBannerColor()
    {
        // Falls back to "#aaaaaa" when the banner has no "color"; the top banner uses the same
        // fallback.
        return getHomeScreenBottomBanner() != null ? getHomeScreenBottomBanner().optString("color", "#aaaaaa") : "#aaaaaa";
    }

    public String getHomeScreenTopBannerColor()
    {
        return getHomeScreenTopBanner() != null ? getHomeScreenTopBanner().optString("color", "#aaaaaa") : "#aaaaaa";
    }

    //-------------------- Home Screen Bottom Logos ----------------------------------------------

    private JSONObject getHomeScreenBottomRightLogo()
    {
        JSONObject Return;

        if(getHomeScreen() != null)
        {
            Return = getHomeScreen().optJSONObject("bottomRightLogo") != null ? getHomeScreen().optJSONObject("bottomRightLogo") : new JSONObject();
        }
        else
        {
            Return = new JSONObject();
        }

        return Return;
    }

    private JSONObject getHomeScreenBottomLeftLogo()
    {
        JSONObject Return;

        if(getHomeScreen() != null)
        {
            Return = getHomeScreen().optJSONObject("bottomLeftLogo") != null ? getHomeScreen().optJSONObject("bottomLeftLogo") : new JSONObject();
        }
        else
        {
            Return = new JSONObject();
        }

        return Return;
    }

    /**
     * The private URL getters feed the logo image getters. A missing "url" gives "", so the path
     * becomes bundleFolder + "/".
     */
    private String getHomeScreenBottomLeftLogoURL()
    {
        return getHomeScreenBottomLeftLogo().optString("url", "");
    }

    public String getHomeScreenBottomLeftLogoLabel()
    {
        return getHomeScreenBottomLeftLogo().optString("label", "");
    }

    public String getHomeScreenBottomLeftLogoType()
    {
        return getHomeScreenBottomLeftLogo().optString("type", "");
    }

    public String getHomeScreenBottomLeftLogoLabelColor()
    {
        return getHomeScreenBottomLeftLogo().optString("labelColor", "");
    }


    private String getHomeScreenBottomRightLogoURL()
    {
        return getHomeScreenBottomRightLogo().optString("url", "");
    }

    public String getHomeScreenBottomRightLogoLabel()
    {
        return getHomeScreenBottomRightLogo().optString("label", "");
    }

    public String getHomeScreenBottomRightLogoLabelColor()
    {
        return getHomeScreenBottomRightLogo().optString("labelColor", "");
    }

    public String getHomeScreenBottomRightLogoType()
    {
        return getHomeScreenBottomRightLogo().optString("type", "");
    }

    public Bitmap getHomeScreenBottomRightLogoImage()
    {
        // With no "url" the path is the bundle folder itself, which exists, so decodeFile is given
        // a directory.
        File imgFile = new File(bundleFolder + "/" + getHomeScreenBottomRightLogoURL());

        Bitmap image;

        if(imgFile.exists())
            image = BitmapFactory.decodeFile(imgFile.toString());
        else
            image = null;

        return image;
    }

    public Bitmap getHomeScreenBottomLeftLogoImage()
    {
        File imgFile = new File(bundleFolder + "/" + getHomeScreenBottomLeftLogoURL());

        Bitmap image;

        if(imgFile.exists())
            image = BitmapFactory.decodeFile(imgFile.toString());
        else
            image = null;

        return image;
    }

    //-------------------- Home Screen Nav Bar ----------------------------------------------

    private JSONObject getHomeScreenNavBar()
    {
        // Like the banner and logo getters, this returns an empty object when "navBar" is missing.
        JSONObject Return;

        if(getHomeScreen() != null)
        {
            Return = getHomeScreen().optJSONObject("navBar") != null ? getHomeScreen().optJSONObject("navBar") : new JSONObject();
        }
        else
        {
            Return = new JSONObject();
        }

        return Return;
    }

    public String getHomeScreenNavBarTextColor()
    {
        // The navigation bar colour is read from "loginButtonTextColor".
        return getHomeScreenNavBar().optString("loginButtonTextColor", "");
    }

    //-------------------- Home Screen Background Portrait Bundle Image ---------

    private String getHomeScreenBackgroundPortraitURL()
    {
        // Feeds getHomeScreenBackgroundPortraitImage; the landscape variant below reads
        // "landscapeUrl" the same way.
        return getHomeScreenBackground().optString("portraitUrl", "");
    }

    public Bitmap getHomeScreenBackgroundPortraitImage()
    {
        File imgFile = new File(bundleFolder + "/" + getHomeScreenBackgroundPortraitURL());

        Bitmap image;

        if(imgFile.exists())
            image = BitmapFactory.decodeFile(imgFile.toString());
        else
            image = null;

        return image;
    }

    //-------------------- Home Screen Background Landscape Bundle Image ---------

    private String getHomeScreenBackgroundLandscapeURL()
    {
        return getHomeScreenBackground().optString("landscapeUrl", "");
    }

    public Bitmap getHomeScreenBackgroundLandscapeImage()
    {
        File imgFile = new File(bundleFolder + "/" + getHomeScreenBackgroundLandscapeURL());

        Bitmap image;

        if(imgFile.exists())
            image = BitmapFactory.decodeFile(imgFile.toString());
        else
            image = null;

        return image;

    }

    private JSONObject getAboutScreen()
    {
        JSONObject Return;

        if(jsonAll != null)
        {
            Return = jsonAll.optJSONObject("aboutScreen") != null ? jsonAll.optJSONObject("aboutScreen") : new JSONObject();
        }
        else
        {
            Return = new JSONObject();
        }

        return Return;
    }

    private JSONObject getMetaDataScreen()
    {
        JSONObject Return;

        if(jsonAll != null)
        {
            Return = jsonAll.optJSONObject("metaDataScreen") != null ? jsonAll.optJSONObject("metaDataScreen") : new JSONObject();
        }
        else
        {
            Return = new JSONObject();
        }

        return Return;
    }

    public JSONArray getIceCandidates()
    {
        // This reads jsonAll directly with no null check or empty fallback, and it returns null
        // when "iceCandidates" is absent or not an array.
        return jsonAll.optJSONArray("iceCandidates");
    }

    public String getSearchAvailable()
    {
        // This value is returned as text. optString turns a JSON true into "true", and a missing
        // key gives "".
        return getMetaDataScreen().optString("searchAvailable", "");
    }

    public String getContactDetails()
    {
        // optString without a fallback also gives "" when the key is missing.
        return getAboutScreen().optString("contactDetails");
    }

    private JSONObject getApplication()
    {
        JSONObject Return;

        if(jsonAll != null)
        {
            Return = jsonAll.optJSONObject("application") != null ? jsonAll.optJSONObject("application") : new JSONObject();
        }
        else
        {
            Return = new JSONObject();
        }

        return Return;
    }

    public boolean getReturnToCaseScreenFromMediaScreenValue()
    {
        // Both application flags default to false when the key is missing or not a boolean.
        return getApplication().optBoolean("returnToCaseScreenFromMediaScreen", false);
    }

    public boolean getCanUseJanusValue() // from bundle
    {
        return getApplication().optBoolean("useJanus", false);
    }

    public int getOfflineTimeoutValue()
    {
        // optInt coerces numbers and numeric strings. For example, 7.9 or "7.9" gives 7, while a
        // missing or non-numeric value gives 5. The two case reminder getters below also default
        // to 5.
        return getApplication().optInt("offlineTimeout", 5);
    }

    public int getCaseReminderDistance()
    {
        return getApplication().optInt("caseReminderDistance", 5);
    }

    public int getCaseReminderTime()
    {
        return getApplication().optInt("caseReminderTime", 5);
    }

    public boolean getEnableMediaExport()
    {
        // Unlike most flags here, media export and freehand drawing default to true.
        return getApplication().optBoolean("enableMediaExport", true);
    }

    public boolean getFreehandDrawingEnabled()
    {
        return getApplication().optBoolean("freehandDrawingEnabled", true);
    }

    public int getMinimumPinLength()
    {
        // Defaults to 4 digits when the key is missing. invalidPinRetries defaults to 3, and the
        // PIN and bio enable flags default to false.
        return getSecurity().optInt("minimumPinLength", 4);
    }

    public int getInvalidPinRetries()
    {
        return getSecurity().optInt("invalidPinRetries", 3);
    }

    public boolean isPinLoginEnabled()
    {
        return getSecurity().optBoolean("enablePin", false);
    }

    public boolean isPinOnColdStartEnabled()
    {
        return getSecurity().optBoolean("enablePinOnColdStart", false);
    }

    public boolean isBioLoginEnabled()
    {
        return getSecurity().optBoolean("enableBioLogin", false);
    }

    public boolean isBioOnColdStartEnabled()
    {
        return getSecurity().optBoolean("enableBioLoginOnColdStart", false);
    }

    private JSONObject getLoginScreen()
    {
        JSONObject Return;

        if(jsonAll != null)
        {
            Return = jsonAll.optJSONObject("loginScreen") != null ? jsonAll.optJSONObject("loginScreen") : new JSONObject();
        }
        else
        {
            Return = new JSONObject();
        }

        return Return;
    }

    public String getLoginScreenLogoString() {
        return getLoginScreen().optString("logo", "");
    }

    public String getLoginScreenBackgroundColor() {
        // The key is spelled "backgroundColour".
        return getLoginScreen().optString("backgroundColour", "");
    }

    // Password prompt settings (all read from the home screen)
    public Boolean getPasswordWhenBroughtToForeground()
    {
        // These three foreground prompts are read from the home screen, not the security section,
        // and each defaults to false.
        return getHomeScreen().optBoolean("passwordWhenBroughtToForeground", false);
    }

    public Boolean getPINWhenBroughtToForeground()
    {
        return getHomeScreen().optBoolean("PINWhenBroughtToForeground", false);
    }

    public Boolean getBioWhenBroughtToForeground()
    {
        return getHomeScreen().optBoolean("bioWhenBroughtToForeground", false);
    }

    public int getPasswordPromptTimeout()
    {
        // The prompt timeout defaults to 5 when missing or not numeric.
        return getHomeScreen().optInt("passwordPromptTimeout", 5);
    }

    // ---- BUNDLE JSON FILE LOADER ---- //

    public JSONObject loadJSONFromAsset(String path)
    {
        // This never returns null. A missing file, an IOException or unparsable text all end in an
        // empty JSONObject.
        String json;
        JSONObject jsonObj = null;

        try
        {
            File file = new File(path);
            if(file.exists())
            {
                Mint.leaveBreadcrumb("File exists");
                FileInputStream fis = new FileInputStream(new File(path));
                // available() is taken as the whole file length, and a single read fills the
                // buffer.
                int size = fis.available();
                byte[] buffer = new byte[size];
                fis.read(buffer);
                fis.close();
                // The bytes are decoded as UTF-8 before parsing.
                json = new String(buffer, "UTF-8");
                // The breadcrumb records the whole file text.
                Mint.leaveBreadcrumb("bundle json " + json);
            }
            else
            {
                Mint.leaveBreadcrumb("file doesnt exist = " + path);
                // An empty string makes the JSONObject constructor throw, which lands in the
                // empty-object fallback below.
                json = "";
            }
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
            // On a read error this returns an empty object directly, skipping the parse.
            return new JSONObject();
        }

        try
        {
            jsonObj = new JSONObject(json);
        }
        catch(JSONException e)
        {
            // This also catches text that parses but is not an object, such as a top-level array.
            jsonObj = new JSONObject();
        }
        return jsonObj;
    }

    // ---- END BUNDLE JSON FILE LOADER ---- //


}
