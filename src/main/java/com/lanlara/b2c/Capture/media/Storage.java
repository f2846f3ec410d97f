/*
 * Reports usable bytes on the external storage root, or -1 when that root is missing or
 * unreadable, so callers can tell "unknown" apart from zero free space.
 */
package com.lanlara.b2c.Capture.media;

import android.os.Environment;

import java.io.File;

public class Storage {
	public static long getAvailableBytes() {
		File sdcard = Environment.getExternalStorageDirectory();
        long bytesAvailable = -1;

        if (sdcard.exists() && sdcard.canRead()) {
        	bytesAvailable = sdcard.getUsableSpace();
        }
        return bytesAvailable;
	}
}
