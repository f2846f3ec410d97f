/*
 * Derives an AES key from a password with PBKDF2 and keeps it, together with one Cipher, in static
 * fields shared by every caller. generateKey must run first, or encryptBytes, decryptBytes and
 * encryptAndSaveBytes hit a null cipher. Each encrypt or decrypt call re-initialises that same
 * cipher, so calls must not overlap across threads. Two separate helpers hash text: one runs it
 * through the MD5 class, the other returns uppercase hex SHA-1.
 */
package com.lanlara.b2c.Capture.secure;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {
    /**
     * Names the SecretKeyFactory algorithm used for key derivation, not the cipher.
     */
    private static final String ENCRYPTION_ALGORITHM = "PBKDF2WithHmacSHA1";
    /**
     * Serves both as the key algorithm and as the Cipher transformation. Since no mode or padding
     * is given, the provider's defaults apply.
     */
    private static final String KEY_SPECIFICATION = "AES";
    /**
     * The salt is fixed, so the same password always derives the same key. getBytes uses the
     * platform default charset.
     */
    private static final byte[] salt = "cwondf98jwone9fdi020".getBytes();

    private static byte[] key;
    private static Cipher cipher;
    private static SecretKeySpec skeySpec;

    public static void generateKey(String password) {
        try {
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ENCRYPTION_ALGORITHM);
            // Uses 1024 iterations and a 128-bit output, giving a 16-byte AES-128 key.
            KeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, 1024, 128);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            Key key = new SecretKeySpec(secretKey.getEncoded(), KEY_SPECIFICATION);

            Encryption.key = key.getEncoded();
            // skeySpec is the key the cipher is actually initialised with in encryptBytes and
            // decryptBytes.
            skeySpec = new SecretKeySpec(Encryption.key, KEY_SPECIFICATION);
            cipher = Cipher.getInstance(KEY_SPECIFICATION);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException("Unsupported encryption (No such algorithm)");
        }
        catch (InvalidKeySpecException e)
        {
            throw new RuntimeException("Unsupported encryption (Invalid key specification)");
        } catch (NoSuchPaddingException e) {
            // This exception is only printed, so cipher keeps its earlier value, which is null on
            // a first call.
            e.printStackTrace();
        }
    }

    public static byte[] encryptBytes(byte[] clearData) {
        try {
            // Re-initialising on every call switches the shared cipher back to encrypt mode after
            // any earlier decrypt.
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            return cipher.doFinal(clearData);
        } catch (InvalidKeyException e) {
            throw new RuntimeException("Unsupported encryption (Invalid key)");
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException("Unsupported encryption (Illegal block size)");
        } catch (BadPaddingException e) {
            throw new RuntimeException("Unsupported encryption (Bad padding)");
        }
    }

    public static byte[] decryptBytes(byte[] cipherData) {
        try {
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            // Input whose length is not a block multiple, or whose padding does not check out,
            // ends up as a RuntimeException here.
            return cipher.doFinal(cipherData);
        } catch (InvalidKeyException e) {
            throw new RuntimeException("Unsupported encryption (Invalid key)");
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException("Unsupported encryption (Illegal block size)");
        } catch (BadPaddingException e) {
            throw new RuntimeException("Unsupported encryption (Bad padding)");
        }
    }

    /**
     * FileOutputStream creates or truncates the file at path, then the whole ciphertext is written
     * in one call.
     */
    public static void encryptAndSaveBytes(byte[] clearData, String path) throws IOException {
        byte[] encryptedData = encryptBytes(clearData);

        FileOutputStream fos = new FileOutputStream(new File(path));
        fos.write(encryptedData);
        fos.close();
    }
    
    /**
     * The UTF-8 bytes pass first through MD5.toHash. That result and an empty array are then fed
     * to a new MD5 instance, and its Final output is returned. Java always supports UTF-8, so the
     * empty catch does not run in practice.
     */
    public static byte[] textToMD5Hash(String plainText)
    {
    	byte[] randomData = new byte[] {};
    	byte[] plainHash = new byte[] {};
    	
		try {
			plainHash = plainText.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {
		}

		plainHash = MD5.toHash(plainHash);
    	
		MD5 md5 = new MD5();
		md5.Update(plainHash);
		md5.Update(randomData);
		plainHash = md5.Final();
    	
		return plainHash;
    }
    
	/**
	 * Returns 40 uppercase hex characters, two per digest byte, or null if SHA-1 or UTF-8 is
	 * unavailable.
	 */
	public static String sha1Hash(String toHash)
	{
	    String hash = null;
	    try  
	    {
	        MessageDigest digest = MessageDigest.getInstance("SHA-1");
	        byte[] bytes = toHash.getBytes("UTF-8");
	        digest.update(bytes, 0, bytes.length);
	        bytes = digest.digest();

	        StringBuilder sb = new StringBuilder();
	        for(byte b : bytes)
	        {
	            // For a Byte, %02X prints the unsigned value, so -1 becomes "FF" and 10 becomes
	            // "0A".
	            sb.append(String.format("%02X", b));
	        }
	        hash = sb.toString();

	    } 
	    catch(NoSuchAlgorithmException ex)
	    {
	        ex.printStackTrace();
	    }
	    catch(UnsupportedEncodingException ex)
	    {
	        ex.printStackTrace();
	    }
	    
	    return hash;
	}
}
