/*
 * Wraps MessageDigest for MD5. toHash uses a fresh digest on each call. Each instance keeps one
 * digest, which Update feeds and Final completes.
 */
package com.lanlara.b2c.Capture.secure;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 digest, in one call (toHash) or fed in parts (Update, then Final). */
public class MD5 {

    private final MessageDigest mDigest = newDigest();

    public static byte[] toHash(byte[] data) {
        return newDigest().digest(data);
    }

    public void Update(byte[] data) {
        mDigest.update(data);
    }

    public byte[] Final() {
        // digest() also resets, so the instance can hash again.
        return mDigest.digest();
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so the checked exception is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }
}
