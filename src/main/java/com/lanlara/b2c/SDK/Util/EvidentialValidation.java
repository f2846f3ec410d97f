/*
 * Derives three SHA-256 validation keys for a captured media item and stores them in secure
 * preferences under its GUID, together with the user's last login time.
 * createValidationKeysAndStoreInKeychainForMetaDetails writes the keys, and the four getters read
 * them back lowercased. The media key hashes the file with a salt, and the metadata key hashes the
 * evidential parameters with that same salt. The holistic key hashes both of those keys plus the
 * stored password, so it depends on the first two.
 */
package com.lanlara.b2c.SDK.Util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanlara.b2c.Capture.media.MetaData;
import com.lanlara.b2c.Security.SecurePreferences;
import com.lanlara.b2c.Security.fileToSHA256;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EvidentialValidation {
	
	Context mContext;
	SharedPreferences mSecurePrefs;
	
	public EvidentialValidation(Context mContext)
	{
		this.mContext = mContext;
		// All reads and writes go through this one preferences instance, so the stored keys and
		// the values used as salt come from the same store.
		mSecurePrefs = new SecurePreferences(mContext);
	}
	
	public String mediaValidationKeyForMetaDetails(String GUID)
	{
		// An unknown GUID yields the empty default, lowercased.
		return mSecurePrefs.getString("mediaValidationKeyForMediaGUID_" + GUID, "").toLowerCase();
	}
	
	public String metaDetailsValidationKeyForMetaDetails(String GUID)
	{
		return mSecurePrefs.getString("metaDetailsValidationKeyForMediaGUID_" + GUID, "").toLowerCase();
	}
	
	public String holisticValidationKeyForMetaDetails(String GUID)
	{
		return mSecurePrefs.getString("holosticValidationKeyForMediaGUID_" + GUID, "").toLowerCase();
	}
	
    public String lastLoginSyncTimeForMetaDetails(String GUID)
	{
		return mSecurePrefs.getString("lastLoginTimeKeyForMediaGUID_" + GUID, "").toLowerCase();
	}
    
    
	public void createValidationKeysAndStoreInKeychainForMetaDetails(MetaData metaDetails) throws UnsupportedEncodingException 
	{
		 boolean isForCover = false;
		String username = mSecurePrefs.getString("inet_user", "");
		String servername = mSecurePrefs.getString("inet_server_addr", "");
		
		File video = new File(metaDetails.getVideoFilename());
		File picture = new File(metaDetails.getPhotoFilename());
		  
		String mediaFileToSaltWith = "ERROR";
		
		// A readable video is chosen over the photo; isForCover records the choice and later
		// selects photo or video evidential parameters for the metadata key.
		if (video.canRead())  
		{
			mediaFileToSaltWith = metaDetails.getVideoFilename();
			isForCover = false;
		}
		else if (picture.canRead()) 
		{
			mediaFileToSaltWith = metaDetails.getPhotoFilename();
			isForCover = true;

		} 

		
		String encryptedDevPassInternet = mSecurePrefs.getString("inet_password", "");
		
		
		
		//1 - Media's Validation Key
		//=====================================
		//The Validation Key (SHA-256) of the media file, salted with password, device serial and start time
		String dateStamp = metaDetails.getStartTimeAsString();
		String vendorID = GetDeviceInfo.getDeviceSerialNumber();
		// If the serial lookup returns null, string concatenation puts the text "null" into the
		// salt.
		String mediaCheckSaltString = encryptedDevPassInternet + vendorID + dateStamp;
		String mediaValidationKey  = null;
		try {
			
			// On either caught exception the trace is printed and mediaValidationKey stays null.
			mediaValidationKey = fileToSHA256.fileToSHA256(mediaFileToSaltWith, mediaCheckSaltString);
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		
		//Also store the last login time of the user
		String keyName = "lastLoginTimeForUser_" + username + "@" + servername;
		
		// Copying the per-user value under the GUID keeps the login time that was current when
		// these keys were made.
		String lastTimeStamp = mSecurePrefs.getString(keyName, "");
		
		mSecurePrefs.edit().putString("mediaValidationKeyForMediaGUID_" + metaDetails.getGUID(), mediaValidationKey).apply();
		mSecurePrefs.edit().putString("lastLoginTimeKeyForMediaGUID_" + metaDetails.getGUID(), lastTimeStamp).apply();
		
		//2 - Also compute other keys and store them in SHArPref!
		//=========================================
		//
		//2.1 - The meta details Validation KEY
		String metaDetailsString = "ERROR";
		if (isForCover)
			metaDetailsString = metaDetails.getEvidentialParametersForPhoto();
		else 
			metaDetailsString = metaDetails.getEvidentialParametersForVideo();
			
		// Uses the same password, serial and start-time salt as the media key, appended after the
		// parameter string.
		String metaDetailsValidationKey = sha256Hash(metaDetailsString + encryptedDevPassInternet + vendorID + dateStamp);
		
		//We'd need to store metaDetailsValidationKey in keychain for future validation (see below)
		mSecurePrefs.edit().putString("metaDetailsValidationKeyForMediaGUID_" + metaDetails.getGUID(), metaDetailsValidationKey).apply();
		
		//2.2 - The Holistic Validation KEY
		//holistic validation key = hash [ media validation key + metaDetails validation key, with encryptedDevPassInternet ]
		//
		String holisticKeySrcString = mediaValidationKey + metaDetailsValidationKey + encryptedDevPassInternet;
		// Must run after both component keys are computed, because their strings feed this hash; a
		// change in either one changes this key.
		String holisticValidationKey = sha256Hash(holisticKeySrcString);
		
		//We'd need to store holisticValidationKey in keychain for future validation (see below)
		mSecurePrefs.edit().putString("holosticValidationKeyForMediaGUID_" + metaDetails.getGUID(), holisticValidationKey).apply();
	}
	
	

	/**
	 * Hashes the UTF-8 bytes and renders the 32-byte digest as 64 lowercase hex characters;
	 * returns null if SHA-256 or UTF-8 is unavailable.
	 */
	private String sha256Hash( String value ){
		String hashedString = null; 
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] data = value.getBytes("UTF-8");
			md.update(data, 0, data.length);
			byte[] digest = md.digest();
			StringBuffer finalPass = new StringBuffer();
			for(int i=0; i< digest.length ; i++) {
				// Adding 0x100 forces three hex digits so substring(1) keeps a zero-padded pair:
				// byte 0x0a gives 266, then "10a", then "0a".
				finalPass.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
			}
			hashedString = finalPass.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return hashedString;
	}

}
