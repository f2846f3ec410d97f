package com.lanlara.b2c.Security;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class fileToMD5 {

    /** Lower-case hex MD5 of the file's bytes. */
    public static String fileToMD5(String filePath) throws NoSuchAlgorithmException, IOException {
        // With no salt, the digest covers the file's bytes only.
        return fileToSHA256.hexDigest("MD5", filePath, null);
    }
}
