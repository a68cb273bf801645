package com.weltaria.common.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCrypt {

    /**
     * AES/CBC/PKCS5Padding over Base64 text. The AES key is the SHA-256 of the given key, so a key
     * of any length can be used; the IV is the given text's UTF-8 bytes (16 of them).
     */
    public static String decrypt(String data, String key, String iv) throws Exception {
        // SHA-256 gives 32 bytes, so this is AES-256 whatever the key's length.
        byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV must be 16 bytes in UTF-8, or init throws.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        // A wrong key or IV usually fails here with a padding error. The plain text is read as
        // UTF-8.
        return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }
}
