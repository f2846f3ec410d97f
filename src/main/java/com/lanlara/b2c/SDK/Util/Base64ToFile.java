package com.lanlara.b2c.SDK.Util;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;

public class Base64ToFile {

	/**
	 * The folder and file name are joined with no separator, so tempFolder must end with "/".
	 * Returns the full path, or null when the data is null or any write or decode step throws.
	 */
	public static String convertBase64ToFile(String base64ImageData, String tempFolder, String newFileName) {

		File f = new File(tempFolder);
		if (!f.isDirectory()) {
			f.mkdirs();
		}

		String returnFile = null;
		FileOutputStream fos = null;

		if (base64ImageData != null) {
			try {
				// Any existing file at the target path is deleted first, so a failed write leaves
				// no stale file behind under the same name.
				File oldFile = new File(tempFolder + newFileName);
				if (oldFile.exists()) {
					oldFile.delete();
				}
				fos = new FileOutputStream(tempFolder + newFileName);
				byte[] decodedString = Base64.decode(base64ImageData, Base64.DEFAULT);

				fos.write(decodedString);
				fos.flush();
				fos.close();
				returnFile = tempFolder + newFileName;

			} catch (Exception e) {
				// A failed decode or write still closes the stream
				try { if (fos != null) fos.close(); } catch (Exception closing) { }
			}
		}

		return returnFile;
	}

}
