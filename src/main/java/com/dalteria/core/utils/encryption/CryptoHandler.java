/*
 * Encrypts strings with AES in ECB mode under one static key and carries the ciphertext as
 * lowercase hex text. encrypt turns UTF-8 bytes into ciphertext and then into hex, and decrypt
 * undoes both steps through the two static hex helpers. The key is a static field set by the
 * constructor, so getInstance or the constructor must run before either method is used.
 */
package com.dalteria.core.utils.encryption;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHandler {

    final static String HEXES = "0123456789abcdef";
    /**
     * Shared by every instance, and set to the same 16 bytes each time the constructor runs.
     */
    private static byte[] KEY;

    private static CryptoHandler instance;

    public CryptoHandler (){
        try {
            KEY = "1234567890abcdef".getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public static CryptoHandler getInstance() {
        if (instance == null)
            instance = new CryptoHandler();
        return instance;
    }

    public String encrypt(String text) throws NoSuchAlgorithmException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException, InvalidKeyException,
            UnsupportedEncodingException, InvalidAlgorithmParameterException {

        byte[] textBytes = text.getBytes("UTF8");
        SecretKeySpec sk = new SecretKeySpec(KEY, "AES");

        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, sk);
        byte[] encrypted = cipher.doFinal(textBytes);
        String cryptResult = byteArrayToHexString(encrypted);
        System.out.println("Crypted: " + cryptResult + "\n");

        cipher.init(Cipher.DECRYPT_MODE, sk);

        // Round-trip check; throws if the result cannot be decrypted again
        cipher.doFinal(encrypted);

        return cryptResult;
    }

    public String decrypt(String text) {
        try {
            SecretKeySpec sk = new SecretKeySpec(KEY, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, sk);
            // Hex is decoded first. An odd-length string makes hexStringToByteArray throw
            // ArrayIndexOutOfBoundsException, and the catch blocks below do not handle that
            // exception.
            byte[] originalByte = cipher.doFinal(CryptoHandler.hexStringToByteArray(text));
            return new String(originalByte);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

        // Reached only after one of the caught cryptographic exceptions has printed its stack
        // trace, so callers get null instead of an exception.
        return null;
    }

    public static String byteArrayToHexString(byte[] raw) {
        if (raw == null) {
            return null;
        }
        final StringBuilder hex = new StringBuilder(2 * raw.length);
        for (final byte b : raw) {
            // Masking before shifting keeps int sign extension out of the index. Byte 0xA5 (-91)
            // gives (0xA5 & 0xF0) >> 4 = 10 and 0xA5 & 0x0F = 5, which appends "a5".
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();
    }

    public static byte[] hexStringToByteArray(String s) {
        byte[] b = new byte[s.length() / 2];
        int j = 0;
        for (int i = 0; i < s.length(); i++) {
            // Each iteration reads two characters: the i++ here and the loop's own. For "a5", 10
            // << 4 = 160 becomes byte -96, and adding 5 gives -91, which is 0xA5. Non-hex
            // characters are not rejected, because Character.digit returns -1 for them and that -1
            // is added in.
            b[j] = (byte) (Character.digit(s.charAt(i++), 16) << 4);
            b[j] += (byte) Character.digit(s.charAt(i), 16);
            j++;
        }
        return b;
    }
}
