/*
 * Callback contract delivering a success flag together with an optional LivingActorException.
 */
package com.selsator.webserviceapi;

public interface BoolCompletionHandler {

	public void completionHandler(boolean success, LivingActorException error);
	
}
