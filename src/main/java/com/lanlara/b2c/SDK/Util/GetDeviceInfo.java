package com.lanlara.b2c.SDK.Util;

import android.os.Build;

//This class can return a null, please do use checks as data is not always available!
public class GetDeviceInfo {

	//MARK: Device Serial Number
	public static String getDeviceSerialNumber() {
		String result = null;
		
		try {
			// Read by reflection; any failure is swallowed and null is returned to the caller.
			result = (String) Build.class.getField("SERIAL").get(null);
		} catch (Exception e) {
		}
			
		return result;
	}
}
