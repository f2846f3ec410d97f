/*
 * Appends one timestamped line per call to log.txt in the account's folder under LanlaRa on
 * external storage, with the folder chosen from the SecurePreferences user and server. Any
 * exception, including a failed write, is swallowed, so logging never interrupts the caller.
 */
package com.lanlara.b2c.Capture.util;

import android.os.Environment;

import com.lanlara.b2c.Security.SecurePreferences;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logging {
	
	public static void Log(String s, SecurePreferences sp) {
		try {		  
			File sdCard = Environment.getExternalStorageDirectory();
		    // The existence check and both branches use the same ".../user@server//log.txt" path,
		    // and FileWriter in append mode creates the file when it is absent, provided its
		    // folder exists.
		    File logFile = new File(sdCard.getPath()+"/LanlaRa/"+sp.getString("inet_user", "")+
		    		"@"+sp.getString("inet_server_addr", "")+"/"+"/log.txt");
		    
			if(!logFile.exists()) {
				logFile = new File(sdCard.getPath()+"/LanlaRa/"+sp.getString("inet_user", "")+"@"
		    		+sp.getString("inet_server_addr", "")+"//"+"log.txt");
		    	FileWriter writer = new FileWriter(logFile, true);
				// Each line begins with a yyyyMMdd_HHmmss stamp in the default time zone, followed
				// by a space and the message.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
				String currentDateandTime = sdf.format(new Date());
		    	writer.write(currentDateandTime+" "+s+"\n");
		    	writer.close();
			} else {
				logFile = new File(sdCard.getPath()+"/LanlaRa/"+sp.getString("inet_user", "")+"@"
			    		+sp.getString("inet_server_addr", "")+"//"+"log.txt");			
				FileWriter writer = new FileWriter(logFile, true);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
				String currentDateandTime = sdf.format(new Date());
				writer.write(currentDateandTime+" "+s+"\n");
				writer.close();
			}
		} catch (Exception e) {
		}
	}
}
