/*
 * Keeps an insertion-ordered map of case filler values and one QAAutoFillers reference. A repeated
 * key overwrites its value but keeps its first position. The constructor ignores its Context.
 */
package com.lanlara.b2c.SDK.Util;

import android.content.Context;

import java.util.LinkedHashMap;

public class AutoCaseGeneratorHelper
{
	private LinkedHashMap<String, String> caseFillers = new LinkedHashMap<String, String>();
	private QAAutoFillers qaAutoFillers;
		
	public void setValueForKey(String key, String value)
	{
		caseFillers.put(key, value);
	}
	
	public void resetFiller()
	{
		caseFillers.clear();
	}
	
	public void setQaAutoFillers(QAAutoFillers Qafillers)
	{
		qaAutoFillers = Qafillers;
	}
	
	public QAAutoFillers getQaAutoFillers()
	{
		return qaAutoFillers;
	}

	public AutoCaseGeneratorHelper(Context context)
	{
	}

	/**
	 * Returns the map itself, so changes made by callers show up here and are wiped by
	 * resetFiller.
	 */
	public LinkedHashMap<String, String> getAutoFillers()
	{
		return caseFillers;
	}

}
