/*
 * Holds an insertion-ordered map of string keys to fill values, shared through a lazily created
 * singleton; callers add entries, clear them, or swap in a whole map.
 */
package com.lanlara.b2c.SDK.Util;

import android.content.Context;

import java.util.LinkedHashMap;

public class QAAutoFillers {

	private LinkedHashMap<String, String> autoFillers = new LinkedHashMap<String,String>();

	private static QAAutoFillers instance=null;
	/**
	 * One process-wide filler; the context passed to getInstance is ignored.
	 */
	public static QAAutoFillers getInstance(Context context){
		if (instance==null){
			instance = new QAAutoFillers(context);
		}
		return instance;
	}


	public QAAutoFillers(Context context) {

	}


	public void setValueForKey(String key,String value) {
		// Putting an existing key again replaces its value but keeps its original position.
		autoFillers.put(key, value);
	}

	public void resetFiller(){
		autoFillers.clear();
	}	

	public LinkedHashMap<String, String> getAutoFillers() {
		// Returns the live map, so changes made by the caller affect the singleton.
		return autoFillers;
	}	

	public void setAutoFillers(LinkedHashMap<String, String> qaAutofillers) {
		autoFillers = qaAutofillers;
	}


}
