package com.eltavo.tintinapp.utility;

import android.util.Base64;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * RSA (2048 bit, RSA/ECB/PKCS1Padding) for the socket key exchange: the app sends its public key
 * (X.509, Base64) and gets the AES key and IV back encrypted with it.
 */
public class RSAUtils {

    private static final String TAG = RSAUtils.class.getSimpleName();
    private static final String KEY_ALGORITHM = "RSA";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final int KEY_SIZE = 2048;

    private static final String PUBLIC_KEY = "publicKey";
    private static final String PRIVATE_KEY = "privateKey";

    /**
     * A new key pair under the keys "publicKey" and "privateKey".
     */
    public static Map<String, Key> generateKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
        generator.initialize(KEY_SIZE);
        KeyPair keyPair = generator.generateKeyPair();
        Map<String, Key> keyMap = new HashMap<>();
        keyMap.put(PUBLIC_KEY, keyPair.getPublic());
        keyMap.put(PRIVATE_KEY, keyPair.getPrivate());
        return keyMap;
    }

    /**
     * The encoded key (X.509 for a public key) in Base64 without line breaks.
     */
    public static String getKeyBase64String(Key key) {
        return Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);
    }

    /**
     * Decrypts Base64 ciphertext with the private key and returns the plain bytes in Base64.
     */
    public static String decryptToBase64Str(String base64Cipher, Key privateKey) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] plain = cipher.doFinal(Base64.decode(base64Cipher, Base64.DEFAULT));
        return Base64.encodeToString(plain, Base64.NO_WRAP);
    }
}
