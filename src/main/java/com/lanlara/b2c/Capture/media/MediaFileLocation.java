/*
 * Builds and parses paths for captured media kept in one fixed folder under external storage. Each
 * file is named as case number, a dash, a timestamp and an extension. getFilename creates the
 * folder before building a name. The two string helpers cut the timestamp out of such a name, or
 * swap its extension, by searching for the last dash and the last dot.
 */
package com.lanlara.b2c.Capture.media;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaFileLocation {
	public static final String FILE_EXTENSION_META_DATA = "yrfxtt";
	public static final String FILE_EXTENSION_PHOTO = "yrfcip";
	public static final String FILE_EXTENSION_VIDEO = "yrfdiv";
	
	/**
	 * The path is resolved against the external storage root. Returns true when the directory
	 * already exists or mkdirs succeeds, and false only when creation failed.
	 */
	public static boolean createDirIfNotExists(String path) {
		boolean ret = true;

		File file = new File(Environment.getExternalStorageDirectory(), path);
		if (!file.exists()) {
			if (!file.mkdirs())
				ret = false;
		}
		return ret;
	}

	public static String getFilename(String caseNumber, Date date, String extension) {
		MediaFileLocation.createDirIfNotExists("/LanlaRa/");
		// The pattern gives day, month, four-digit year, an underscore, then 24-hour hours,
		// minutes and seconds, all zero-padded.
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy_HHmmss");
		String currentDateTime = sdf.format(date);
		File sdCardRoot = Environment.getExternalStorageDirectory();
		File sdImageMainDirectory = new File(sdCardRoot + "/LanlaRa");
		String filename = sdImageMainDirectory.toString() + "/" + caseNumber + "-" + currentDateTime + "." + extension;

		return filename;
	}

	/**
	 * Returns the text between the last dash and the last dot, so a name ending "-X.ext" gives
	 * "X". A name with no dot after its last dash makes the second substring throw.
	 */
	public static String getDateFromFilename(String path) {
		String date = path.substring(path.lastIndexOf('-') + 1);
		return date.substring(0, date.lastIndexOf('.'));
	}

	/**
	 * Everything after the last dot is replaced. A name with no dot makes lastIndexOf return -1
	 * and substring throw.
	 */
	static public String changeFilenameExtension(String filename, String extension) {
		String baseName = filename.substring(0, filename.lastIndexOf('.'));
		return baseName + "." + extension;
	}
}
