/*
 * Reports a fixed version string, and a mutable static flag that canUseJanus returns whatever
 * context is passed.
 */
package com.lanlara.b2c.SDK.Util;

import android.content.Context;

public class GetVersionInfo {

	public static boolean isUsingJanus = true;
	
	public static boolean canUseJanus(Context context)
	{
		return isUsingJanus;
	}
	
	public static String getVersionName()
	{
		return "v1.2.43";
	}
	
}
