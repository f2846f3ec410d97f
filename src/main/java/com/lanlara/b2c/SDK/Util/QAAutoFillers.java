package com.lanlara.b2c.SDK.Util;

import android.content.Context;

import java.util.LinkedHashMap;

/**
 * Ordered key map: LinkedHashMap keeps first insertion order, and setting an existing key replaces
 * its value in place.
 */
public class QAAutoFillers {

	private LinkedHashMap<String, String> autoFillers = new LinkedHashMap<String,String>();


	public QAAutoFillers(Context context) {

	}


	public void setValueForKey(String key,String value) {
		autoFillers.put(key, value);
	}

	public void resetFiller(){
		autoFillers.clear();
	}	

	public LinkedHashMap<String, String> getAutoFillers() {
		// Returns the live map, so callers' changes alter this filler directly.
		return autoFillers;
	}	

	public void setAutoFillers(LinkedHashMap<String, String> qaAutofillers) {
		autoFillers = qaAutofillers;
	}


}
