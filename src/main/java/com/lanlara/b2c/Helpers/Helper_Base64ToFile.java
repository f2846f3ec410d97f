/*
 * Decodes Base64 text and writes the bytes to a file whose path is path and newFileName joined
 * together. It returns that full path, or null when the input is null or when decoding or writing
 * fails.
 */
package com.lanlara.b2c.Helpers;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;

public class Helper_Base64ToFile {

    public static String convertBase64ToFile(String base64ImageData, String path, String newFileName) {

        File dir = new File(path);
        // Creates any missing directories. The file name is appended to path with no separator
        // added, so path must end with one.
        if (!dir.isDirectory())
            dir.mkdirs();

        FileOutputStream fos = null;
        String savedPath = null;

        try {
            if (base64ImageData != null) {
                File file = new File(path + newFileName);
                // An existing file is deleted first, so the output holds only the new bytes.
                if (file.exists())
                    file.delete();

                fos = new FileOutputStream(path + newFileName);

                byte[] decodedBytes = Base64.decode(base64ImageData, Base64.DEFAULT);
                fos.write(decodedBytes);
                fos.flush();
                fos.close();
                // This is set only after a successful write, so any failure leaves null to return.
                savedPath = path + newFileName;
            }
        } catch (Exception e) {
            // A failed decode or write still closes the stream
            try { if (fos != null) fos.close(); } catch (Exception closing) { }
        }
        return savedPath;
    }
}
