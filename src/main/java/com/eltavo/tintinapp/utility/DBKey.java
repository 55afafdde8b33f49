package com.eltavo.tintinapp.utility;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protects the database passphrase kept in the preferences: AES with a key derived from the
 * package name and ANDROID_ID, stored as Base64 of IV + ciphertext.
 */
public class DBKey {

    private static final String TAG = DBKey.class.getSimpleName();
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private static DBKey instance;

    private DBKey() {
    }

    public static synchronized DBKey getInstance() {
        if (instance == null)
            instance = new DBKey();
        return instance;
    }

    /**
     * Returns the stored form of plainKey, or "" when it cannot be encrypted.
     */
    public String doEncrypt(Context context, String plainKey) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(context), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plainKey.getBytes(StandardCharsets.UTF_8));

            byte[] stored = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, stored, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(stored, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            return "";
        }
    }

    /**
     * Returns the passphrase given to doEncrypt, or "" when storedKey cannot be decrypted.
     */
    public String doDecrypt(Context context, String storedKey) {
        try {
            byte[] stored = Base64.decode(storedKey, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(context),
                    new IvParameterSpec(Arrays.copyOfRange(stored, 0, IV_LENGTH)));
            byte[] plain = cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            return "";
        }
    }

    // 128-bit key from the SHA-256 of values that stay the same on this device.
    private SecretKeySpec getKey(Context context) throws Exception {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = context.getPackageName() + ":" + androidId;
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }
}
