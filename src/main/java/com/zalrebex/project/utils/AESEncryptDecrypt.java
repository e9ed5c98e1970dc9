package com.zalrebex.project.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 padding) with a 16-byte key given as text; the result is Base64 without line
 * breaks. Used to build the gift-minutes invite link.
 */
public final class AESEncryptDecrypt {
    private static SecretKeySpec secretKey;
    private static String encryptedString;

    private AESEncryptDecrypt() {
    }

    public static void setKey(String key) {
        secretKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
    }

    /** Encrypts the text; getEncryptedString gives the result, or null when it failed. */
    public static void encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            encryptedString = Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            encryptedString = null;
        }
    }

    public static String getEncryptedString() {
        return encryptedString;
    }
}
