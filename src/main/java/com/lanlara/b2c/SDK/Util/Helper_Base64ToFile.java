package com.lanlara.b2c.SDK.Util;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Helper_Base64ToFile {
	/*
	* Create a file from a base64 encoded string
	*/
	public static String convertBase64ToFile(String base64ImageData, String filePath, String newFileName)
	{
		//Create the folders
		File folder = new File(filePath);
		if (folder.isDirectory() == false)
			folder.mkdirs();

		FileOutputStream fos = null;
		String newFileSpecified = null; 

		if(base64ImageData != null) 
		{
			try{
				//Create the file
				//The file name must resolve to a location inside the target folder
				if (!isInsideFolder(filePath, newFileName))
				{
					return null;
				}
				// Paths are joined by plain concatenation, so filePath must end with a separator.
				File file = new File(filePath + newFileName);
				
				//If file already exists then remove!!
				if (file.exists())
				{
					file.delete();
				}
				
				//Save to new file
				fos = new FileOutputStream(filePath + newFileName);
				//convert to byte array
				byte[] decodedString = Base64.decode(base64ImageData, Base64.DEFAULT);
				fos.write(decodedString);
				fos.flush();
				fos.close();
				
				//Save filename for caller
				newFileSpecified = filePath + newFileName;
			}
			catch(Exception e){
				// A failed decode or write still closes the stream
				try { if (fos != null) fos.close(); } catch (Exception closing) { }
			}
			//return new file name and path if succeeded
		}
		
		return newFileSpecified;
	}

	private static boolean isInsideFolder(String filePath, String newFileName) throws IOException
	{
		// Appending "x" and taking the parent canonicalises the folder itself, with or without a
		// trailing separator.
		File base = new File(filePath + "x").getCanonicalFile().getParentFile();
		if (base == null)
			return false;
		String basePath = base.getPath();
		// The trailing separator stops a sibling such as "dir2" passing as inside "dir".
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		String targetPath = new File(filePath + newFileName).getCanonicalPath();
		// Canonical paths resolve ".." and symbolic links before the prefix check.
		return targetPath.startsWith(basePath);
	}
}
