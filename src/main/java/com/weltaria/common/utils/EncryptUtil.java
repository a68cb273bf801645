package com.weltaria.common.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Encodings of the requests sent to the game's servers.
 */
public class EncryptUtil {

    /**
     * Reversible and URL-safe (Base64 with the URL alphabet, no padding, no line breaks), since the
     * result goes into a URL query as it is.
     */
    public static String DBT_EasyEncrypt(String data) {
        // For example, "hi" becomes "aGk" ("aGk=" without its padding).
        return Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * The same encoding, for header values.
     */
    public static String DBT_DynamicEncrypt(String data) {
        return DBT_EasyEncrypt(data);
    }

    /**
     * Lower-case hex MD5 of the UTF-8 text: the request's "sign".
     */
    public static String getMD5String(String data) throws NoSuchAlgorithmException {
        // 16 digest bytes give 32 hex characters.
        byte[] digest = MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // %02x keeps leading zeros, so byte 0x0a gives "0a", not "a".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
