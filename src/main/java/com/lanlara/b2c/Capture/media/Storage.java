package com.lanlara.b2c.Capture.media;

import android.os.Environment;

import java.io.File;

public class Storage {
	public static long getAvailableBytes() {
		File sdcard = Environment.getExternalStorageDirectory();
        long bytesAavailable = -1;

        if (sdcard.exists() && sdcard.canRead()) {
        	bytesAavailable = sdcard.getUsableSpace();
        }
        return bytesAavailable;
	}
}
