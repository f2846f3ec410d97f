package com.lanlara.b2c.Security;

import com.lanlara.b2c.Capture.secure.Encryption;

public class Sha1Hash {

    /** Upper-case hex SHA-1 of the UTF-8 text; the login hash and the server depend on this exact form. */
    public static String sha1Hash(String text) {
        // Gives the same result as SDK.Util.Encryption.sha1Hash, since both delegate here.
        return Encryption.sha1Hash(text);
    }
}
