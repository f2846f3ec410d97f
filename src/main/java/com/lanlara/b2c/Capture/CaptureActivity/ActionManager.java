/*
 * Tracks a set of pending named actions and tells one listener either when the last of them
 * completes or as soon as any one fails. registerActions adds the names and stores the listener,
 * so it must run before completedAction or failedAction, which call the listener.
 */
package com.lanlara.b2c.Capture.CaptureActivity;

import java.util.ArrayList;

public class ActionManager {
	public interface ActionsCompleteListener {
		public void actionsComplete();
		public void actionsFailed();
	}
	
	public abstract class Action {
		public abstract String getDescription();
	}
	
	/**
	 * Pending action names. ArrayList.remove(Object) drops only the first match, so a name
	 * registered twice needs two completions.
	 */
	private ArrayList<String> mActions = new ArrayList<String>();
	private ActionsCompleteListener mActionsCompleteListener;
	
	public void addAction(String action)
	{
		mActions.add(action);
	}
	
	public boolean allActionsAreComplete()
	{
		return mActions.size() == 0;
	}
	
	public void failedAction(String failedAction) {
		mActions.clear();
		mActionsCompleteListener.actionsFailed();
	}
	
	public void completedAction(String completedAction) {
		int numberBefore = mActions.size();
		if (numberBefore != 0)
		{
			mActions.remove(completedAction);
			// Fires only when this call removed the final entry. An unknown name at size 1 removes
			// nothing, so the list stays non-empty and the listener is not called.
			if (numberBefore == 1 && allActionsAreComplete())
			{
				mActionsCompleteListener.actionsComplete();
			}
		}
	}
	
	public void registerActions(String[] actions, ActionsCompleteListener actionsCompleteListener)
	{
		for (String action : actions) {
			addAction(action);
		}
		mActionsCompleteListener = actionsCompleteListener;
	}
}
