/*
 * Represents a failure as an integer code plus a caller-supplied description, and the completion
 * handler interfaces receive it as their error argument. The public constants name the known
 * codes. toString combines the raw code, a fixed explanation chosen by GetErrorCodeSignificance
 * and the description into one readable report. Codes without a matching case still render, with a
 * generic fallback line.
 */
package com.selsator.webserviceapi;

public class LivingActorException extends Exception {
	
	public static final int INVALID_LICENSE = 97109;
	public static final int UNKNOWN_ERROR = 99000;
	public static final int UNSUPPORTED_SYSTEM = 99001;
	public static final int UNDEFINED_TYPE = 99002;
	public static final int ANIMATION_DOES_NOT_EXIST = 98120;
	public static final int NOT_ENABLED_TO_PLAY = 98121;
	public static final int FILE_NOT_FOUND = 98123;
	public static final int IMAGE_DOES_NOT_EXIST = 98124;
	public static final int SEQUENCE_DOES_NOT_EXIST = 98125;
	public static final int AVATAR_DIRECTORY_DOES_NOT_EXIST = 98126;
	public static final int CANNOT_DOWNLOAD_FILE = 98127;
	public static final int WEB_SERVICE_ERROR = 98128;
	public static final int AVATAR_NOT_INITIALIZED = 98129;
	public static final int ANIMATION_SEQUENCE_NOT_FOUND = 98130;
	public static final int UNABLE_TO_ADD_ANIMATION = 98131;
	public static final int ANIMATION_NOT_LOADED = 98132;
	public static final int CANNOT_PLAY_WHEN_RECORDING = 98133;
	public static final int ERROR_RECORDING_MICROPHONE = 99123;
	
	/**
	 * Holds any int, not only the constants above; toString still renders unmatched values through
	 * the default branch.
	 */
	private int mErrorCode;
	/**
	 * Stored as given; a null description prints as "description: null" in toString because string
	 * concatenation turns null into that text.
	 */
	private String mErrorDescription;
	
	/**
	 * Calls super() with no message, so the inherited getMessage stays null; readable text comes
	 * only from GetErrorDescription or toString.
	 */
	public LivingActorException(int errorCode, String errorDescription) {
		super();
		mErrorCode= errorCode;
		mErrorDescription = errorDescription;
	}
	
	public int GetErrorCode()
	{
		return mErrorCode;
	}
	
	public String GetErrorDescription()
	{
		return mErrorDescription;
	}
	
	/**
	 * Builds a header line "Error with code: N | explanation", a newline, then "description:
	 * text". Many explanations contain their own newline, so the result can span three or more
	 * lines. For example, code 98120 gives the header with "Animation does not exist.", the
	 * explanation's second sentence on its own line, then the description.
	 */
	public String toString()
	{
		String result = "Error with code: ";
		result += String.valueOf(mErrorCode);
		result += " | " + GetErrorCodeSignificance(mErrorCode);
		result += "\n";
		result += "description: " + mErrorDescription;
		
		return result;
	}
	
	/**
	 * Maps each known constant to a fixed explanation through the switch. The empty starting value
	 * is never returned, because every case and the default branch assign result before the
	 * return.
	 */
	private static String GetErrorCodeSignificance(int errorCode){
	String result = "";
		switch(errorCode)
		{
			case ANIMATION_DOES_NOT_EXIST:
				result = "Animation does not exist.\nOccurs when trying to add an animation to a sequence or to play a sequence containing an animation that does not exist in the avatar.";
				break;
			case INVALID_LICENSE:
				result = "No valid license found in the license file given.\nOccurs when your license has expired or when you are trying to use a license file with another application than the one it was built for.";
				break;
			case UNKNOWN_ERROR:
				result = "Unexpected error occurred.";
				break;
			case UNSUPPORTED_SYSTEM:
				result = "Unsupported system.";
				break;
			case UNDEFINED_TYPE:
				result = "Undefined type.";
				break;
			case NOT_ENABLED_TO_PLAY:
				result = "Not enabled to play.\nOccurs when you try to play a sequence but the player is not enabled to play.";
				break;
			case FILE_NOT_FOUND:
				result = "File not found.\nOccurs when trying to change the background picture with a path to a file that does not exist.";
				break;
			case IMAGE_DOES_NOT_EXIST:
				result = "Image does not exist.\nOccurs when trying to display an image that does not exist. The cause is often that you did erase some files from the current avatar's directory.";
				break;
			case SEQUENCE_DOES_NOT_EXIST:
				result = "Sequence does not exist.\nOccurs when trying to play or to add an animation to a sequence that does not exist.";
				break;
			case AVATAR_DIRECTORY_DOES_NOT_EXIST:
				result = "Avatar directory does not exist.\nOccurs when trying to remove an avatar directory that does not exist in the application's documents directory.";
				break;
			case CANNOT_DOWNLOAD_FILE:
				result = "Unable to download file.\nOccurs when trying to load a file from an url that does not exist or while not having internet access.";
				break;
			case WEB_SERVICE_ERROR:
				result = "Web service error.\nOccurs when something went wrong with methods using Living Actor Avatar API. See the error description to get the error code returned by the web service.";
				break;
			case AVATAR_NOT_INITIALIZED:
				result = "Avatar not initialized.\nOccurs when trying to use methods before loading an avatar.";
				break;
			case ANIMATION_SEQUENCE_NOT_FOUND:
				result = "Animation sequence not found.\nOccurs when the download of an animation sequence from Living Actor Avatar API went wrong.";
				break;
			case UNABLE_TO_ADD_ANIMATION:
				result = "Unable to add animation.\nOccurs when the addition of an animation in a sequence needs to remove another animation manually added and marked non removable.";
				break;
			case ANIMATION_NOT_LOADED:
				result = "Animation not loaded.\nOccurs when trying to play an animation that is not yet loaded.";
				break;
			case CANNOT_PLAY_WHEN_RECORDING:
				result = "Cannot play when recording.\nOccurs when trying to play a sequence or an animation while currently recording microphone.";
				break;
			case ERROR_RECORDING_MICROPHONE:
				result = "Error recording microphone.\nOccurs when something went wrong when recording the device's microphone.";
				break;
			// Any code without a case lands here, for example errorCode 5 yields "Unknown error
			// code 5".
			default:
				result = "Unknown error code " + String.valueOf(errorCode);
		}	
		return result;
	}
}
