/*
 * Appends one timestamped line to a per-account log file under the app's external files directory,
 * at LanlaRa/user@server/log.txt. The user and server parts come from the inet_user and
 * inet_server_addr preference values. Each line holds the time as yyyyMMdd_HHmmss, the text and
 * the app's version name. Any exception, such as a missing folder, is caught and sent to the
 * Android log instead of being thrown.
 */
package com.lanlara.b2c.SDK.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logging {

	public Logging() {
	}
	public static void Log(String text, SharedPreferences prefs, Context applicationContext)
	{
		String version = "";
        try {
            PackageInfo pInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
            // Stays empty if the package lookup fails, so the line is still written, just without
            // a version.
            version = pInfo.versionName;
 
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
          
		try
		{
			File logFile = new File(applicationContext.getExternalFilesDir(null)+ "/LanlaRa/"+ prefs.getString("inet_user", "") + "@" + prefs.getString("inet_server_addr", "") +"/log.txt");
           
			
			if (!logFile.exists())
			{
				logFile = new File(applicationContext.getExternalFilesDir(null)+"/LanlaRa/"+ prefs.getString("inet_user", "")  + "@" + prefs.getString("inet_server_addr", "") + "/log.txt");
				
				// Append mode creates the file when it is absent, but not its parent folders.
				FileWriter fileWriter = new FileWriter(logFile, true);
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
				String currentDateandTime = dateFormat.format(new Date());
				
				fileWriter.write(currentDateandTime + " " + text + " " +"Eviid pro:" + version + "\n");
				fileWriter.close();
			}
			else {
			
			logFile = new File(applicationContext.getExternalFilesDir(null)+"/LanlaRa/"+ prefs.getString("inet_user", "")  + "@" + prefs.getString("inet_server_addr", "") +"/log.txt");
			
			FileWriter fileWriter = new FileWriter(logFile, true);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String currentDateandTime = dateFormat.format(new Date());
			
			fileWriter.write(currentDateandTime + " " + text + " " + "Eviid pro:" + version + "\n");
			fileWriter.close();
			}
		}
		catch (Exception e)
		{
			Log.i("ERROR IN LOGS", e.getLocalizedMessage());
		}
	}
}
