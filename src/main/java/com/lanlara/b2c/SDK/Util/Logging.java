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
	/**
	 * Appends one timestamped line with the app version to a per user@server log under the
	 * external files folder.
	 */
	public static void Log(String text, SharedPreferences mPrefs, Context applicationcontext)
	{
		String version = "";
        try {
            PackageInfo pInfo = applicationcontext.getPackageManager().getPackageInfo(applicationcontext.getPackageName(), 0);
            version = pInfo.versionName;
 
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
          
		try
		{
			File logFile = new File(applicationcontext.getExternalFilesDir(null)+ "/LanlaRa/"+ mPrefs.getString("inet_user", "") + "@" + mPrefs.getString("inet_server_addr", "") +"/log.txt");
           
			
			// Both branches open the same file in append mode; FileWriter creates it when absent.
			if (!logFile.exists())
			{
				// The parent folder is never created here, so a missing folder makes FileWriter
				// throw and the line goes only to logcat.
				logFile = new File(applicationcontext.getExternalFilesDir(null)+"/LanlaRa/"+ mPrefs.getString("inet_user", "")  + "@" + mPrefs.getString("inet_server_addr", "") + "/log.txt");
				
				FileWriter fileWriter = new FileWriter(logFile, true);
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
				String currentDateandTime = dateFormat.format(new Date());
				
				fileWriter.write(currentDateandTime + " " + text + " " +"Eviid pro:" + version + "\n");
				fileWriter.close();
			}
			else {
			
			logFile = new File(applicationcontext.getExternalFilesDir(null)+"/LanlaRa/"+ mPrefs.getString("inet_user", "")  + "@" + mPrefs.getString("inet_server_addr", "") +"/log.txt");
			
			FileWriter fileWriter = new FileWriter(logFile, true);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String currentDateandTime = dateFormat.format(new Date());
			
			fileWriter.write(currentDateandTime + " " + text + " " + "Eviid pro:" + version + "\n");
			fileWriter.close();
			}
		}
		catch (Exception e)
		{
			// getLocalizedMessage can be null, and Log.i may then throw.
			Log.i("ERROR IN LOGS", e.getLocalizedMessage());
		}
	}
}
