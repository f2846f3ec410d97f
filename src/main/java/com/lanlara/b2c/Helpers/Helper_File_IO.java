package com.lanlara.b2c.Helpers;

import java.io.File;

public class Helper_File_IO {

    /** Deletes the file at path; false when there is none (or no path) or it can't be deleted. */
    public static boolean deleteFile(String path) {
        // Returns before new File, which throws on a null path.
        if (path == null || path.length() == 0) {
            return false;
        }
        File file = new File(path);
        // exists() is checked first, so a missing file gives false without a delete attempt.
        return file.exists() && file.delete();
    }
}
