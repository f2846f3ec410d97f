package com.lanlara.b2c.SDK.Util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Text encryption: AES/CBC/PKCS5Padding under a key derived from a password and a salt
 * (PBKDF2WithHmacSHA1), with the given IV; the cipher text is Base64 without line breaks.
 * An instance holds only the key and IV, so it can be shared between threads.
 */
public class Encryption {

    private static final String CIPHER = "AES/CBC/PKCS5Padding";

    private final SecretKeySpec mKey;
    private final IvParameterSpec mIv;

    private Encryption(SecretKeySpec key, byte[] iv) {
        mKey = key;
        mIv = new IvParameterSpec(iv);
    }

    /** null when the key can't be derived. */
    public static Encryption getDefault(String key, String salt, byte[] iv) {
        try {
            // 1000 iterations and a 128-bit output give an AES-128 key. Changing either makes text
            // encrypted earlier undecryptable.
            PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), salt.getBytes("UTF-8"), 1000, 128);
            byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return new Encryption(new SecretKeySpec(derived, "AES"), iv);
        } catch (Exception e) {
            e.printStackTrace();
            // Also null for a null key or salt, since the resulting exception is caught here.
            return null;
        }
    }

    public String encryptOrNull(String data) {
        try {
            // A new Cipher is made per call because Cipher objects hold state. This is what lets
            // one instance serve several threads.
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, mKey, mIv);
            return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            // null on any failure, including null data.
            return null;
        }
    }

    public String decryptOrNull(String data) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, mKey, mIv);
            // Base64.DEFAULT decoding also accepts input that contains line breaks.
            return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /** Upper-case hex SHA-1 of the UTF-8 text. */
    public static String sha1Hash(String text) {
        return com.lanlara.b2c.Capture.secure.Encryption.sha1Hash(text);
    }
}
