/*
 * Callback contract delivering a string result with an optional LivingActorException.
 */
package com.selsator.webserviceapi;

public interface StringCompletionHandler {

	public void completionHandler(String  result, LivingActorException error);
	
}
