package com.lanlara.b2c.SDK;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.TimeZone;

public class AdditionalInfo {

    /** Describes the app and the device, for the optional p9 parameter of a call's start request. */
    public static String getAdditionalInfo(Context context) {
        // Stays "unknown" when the package lookup fails, so every field is always present.
        String versionName = "unknown";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Fields are "Name:value;" pairs, for example "TimeZone:Europe/Berlin;". "Device: " has a
        // space after the colon that the other fields lack.
        return "App Version:B2C " + versionName + ";TimeZone:" + TimeZone.getDefault().getID() + ";Device: "
                + Build.MANUFACTURER + " " + Build.MODEL + ";OS:Android os v" + Build.VERSION.RELEASE + ";";
    }
}
