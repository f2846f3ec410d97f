/*
 * Appends one line to b2clog.txt in the app's external files directory, with a yyyyMMdd_HHmmss
 * timestamp, the message and the app's version name. Each call opens, writes and closes the file.
 */
package com.lanlara.b2c.Helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lanlara.b2c.Security.SecurePreferences;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logging {

    public static void Log(String msg, Context context) {
        new SecurePreferences(context);
        // Stays empty if the package lookup fails, so the line then ends with "B2C:" and nothing
        // after it.
        String versionName = "";
        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            File file = new File(context.getExternalFilesDir(null) + "/b2clog.txt");

            // Both branches write the same line; FileWriter in append mode creates the file when
            // it is missing.
            if (!file.exists()) {

                File logFile = new File(context.getExternalFilesDir(null) + "/b2clog.txt");
                FileWriter fw = new FileWriter(logFile, true);
                // The timestamp uses the device's default time zone and locale.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String currentDateandTime = sdf.format(new Date());
                fw.write(currentDateandTime + " " + msg + " B2C:" + versionName + "\n");
                fw.close();
            } else {

                File logFile = new File(context.getExternalFilesDir(null) + "/b2clog.txt");
                FileWriter fw = new FileWriter(logFile, true);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String currentDateandTime = sdf.format(new Date());
                fw.write(currentDateandTime + " " + msg + " B2C:" + versionName + "\n");
                fw.close();
            }
        } catch (Exception ec) {
            // Write failures go to logcat under the tag "ERROR IN LOGS" instead of being rethrown.
            Log.i("ERROR IN LOGS", ec.getLocalizedMessage());
        }
    }
}
