/*
 * Hashes a file's bytes, with an optional salt after them, and returns the digest as lower-case
 * hex. SHA-256 and the MD5 helper both use hexDigest.
 */
package com.lanlara.b2c.Security;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class fileToSHA256 {

    /** Lower-case hex SHA-256 of the file's bytes followed by the salt's UTF-8 bytes. */
    public static String fileToSHA256(String filePath, String salt) throws NoSuchAlgorithmException, IOException {
        return hexDigest("SHA-256", filePath, salt);
    }

    static String hexDigest(String algorithm, String filePath, String salt) throws NoSuchAlgorithmException, IOException {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        try (InputStream in = new FileInputStream(filePath)) {
            byte[] buffer = new byte[8192];
            // Reads the file in 8 KB chunks, so a large file is never held in memory whole.
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
        }
        if (salt != null) {
            // A null salt, which the MD5 helper passes, adds nothing to the digest.
            digest.update(salt.getBytes("UTF-8"));
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            // Each byte becomes two digits; a byte of -1 prints as ff.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
