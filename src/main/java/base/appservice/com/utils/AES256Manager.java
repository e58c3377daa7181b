package base.appservice.com.utils;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import base.appservice.com.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the server's encrypted payloads: Base64 of a 16-byte IV followed by the
 * AES/CBC/PKCS5Padding ciphertext, keyed with the SHA-256 of the app key.
 */
public class AES256Manager {
    private static final String TAG = "AES256Manager";

    /**
     * @return the plain text, or null when the payload cannot be decrypted
     */
    public static String decryption(String encrypted, Context context) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256")
                    .digest(context.getString(R.string.app_key).getBytes(StandardCharsets.UTF_8));
            byte[] data = Base64.decode(encrypted, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(Arrays.copyOf(data, 16)));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "decryption failed", e);
            return null;
        }
    }
}
