/*
 * Reads stored login and other values from SecurePreferences, opening a fresh instance on each
 * call. Each getter returns an empty string when its key is absent.
 */
package com.lanlara.b2c.Capture.secure;

import android.content.Context;

import com.lanlara.b2c.Security.SecurePreferences;

public class Settings {
    public static String getLoggedInUser(Context context) {
    	SecurePreferences prefs = new SecurePreferences(context);
        return prefs.getString("inet_user", "");
    }

    public static String getLoggedInServer(Context context) {
    	SecurePreferences prefs = new SecurePreferences(context);
        return prefs.getString("inet_server_addr", "");
    }

    /**
     * Returns the value stored under "inet_password" as it is; no hashing happens here.
     */
    public static String getSHA1Password(Context context) {
        SecurePreferences prefs = new SecurePreferences(context);
        return prefs.getString("inet_password", "");
    }

    /**
     * Reads any key with the same empty-string default as the fixed getters above.
     */
    public static String getField(Context context, String fieldName) {
    	SecurePreferences prefs = new SecurePreferences(context);
        return prefs.getString(fieldName, "");
    }
}
