package com.lanlara.b2c.SDK.Util;

import android.content.Context;

import java.util.LinkedHashMap;

/**
 * Process-wide singleton variant; the context passed to getInstance is ignored.
 */
public class QAAutoFillers2 {

	private LinkedHashMap<String, String> autoFillers = new LinkedHashMap<String,String>();

	private static QAAutoFillers2 instance=null;
	public static QAAutoFillers2 getInstance(Context context){
		// Lazy creation is not synchronised, so first calls from two threads can create two
		// instances.
		if (instance==null){
			instance = new QAAutoFillers2(context);
		}
		return instance;
	}



	public void setValueForKey(String key,String value) {
		autoFillers.put(key, value);
	}

	public void resetFiller(){
		autoFillers.clear();
	}	

	
	public void setAutoFillers(LinkedHashMap<String, String> autofillers) {
		// Keeps the caller's map by reference, so later changes by either side are shared.
		this.autoFillers = autofillers;
	}

	private QAAutoFillers2(Context context) {

	}

	public LinkedHashMap<String, String> getAutoFillers() {
		return autoFillers;
	}

}
