/*
 * Holds one stateless decryption helper. A new Cipher is made on each call, so concurrent callers
 * share no cipher state.
 */
package com.eltavo.tintinapp.utility;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding for the socket's result messages.
 */
public class AESUtils {

    private static final String TAG = AESUtils.class.getSimpleName();
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * Decrypts Base64 ciphertext with the Base64 key and IV; returns the UTF-8 text.
     */
    public static String decryptWithKeyAndSpecIVBase64(String base64Cipher, String base64Key, String base64Iv) throws Exception {
        SecretKeySpec keySpec = new SecretKeySpec(Base64.decode(base64Key, Base64.DEFAULT), "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(Base64.decode(base64Iv, Base64.DEFAULT));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The key must decode to 16, 24 or 32 bytes and the IV to 16 bytes; otherwise init throws,
        // and the exception goes to the caller.
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        // A wrong key or IV, or altered data, usually makes the PKCS5 padding check fail here, and
        // doFinal throws BadPaddingException.
        byte[] plain = cipher.doFinal(Base64.decode(base64Cipher, Base64.DEFAULT));
        return new String(plain, StandardCharsets.UTF_8);
    }
}
