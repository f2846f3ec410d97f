/*
 * Reads a whole file into a byte array sized from File.length.
 */
package com.lanlara.b2c.Capture.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtils {

    /** The whole file's bytes, or null when it can't be read. */
    public static byte[] convertFileToByteArray(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            // read may return fewer bytes than asked for, so the loop repeats until the array is
            // full or the stream ends.
            for (int n; read < data.length && (n = in.read(data, read, data.length - read)) > 0; ) {
                read += n;
            }
            return data;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
