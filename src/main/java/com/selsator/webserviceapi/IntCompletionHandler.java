/*
 * Callback contract delivering an integer connection id with an optional LivingActorException.
 */
package com.selsator.webserviceapi;

public interface IntCompletionHandler {

	public void completionHandler(int connectionId, LivingActorException error);
	
}
