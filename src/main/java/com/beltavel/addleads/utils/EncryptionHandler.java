package com.beltavel.addleads.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.pvryan.easycrypt.ECResultListener;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based encryption of short texts (the remembered password). The AES key is derived
 * from the given key with PBKDF2WithHmacSHA256 and a random salt; the text is encrypted with
 * AES/GCM, so a wrong key or damaged text is detected on decryption. The result is the Base64 of
 * salt, IV and ciphertext together.
 * The work runs on a background thread; the listener is called on the main thread, with the
 * result String in onSuccess or a message and the exception in onFailure.
 */
public class EncryptionHandler {

    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;
    private static final int KEY_LENGTH_BITS = 256;
    private static final int ITERATIONS = 10000;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static EncryptionHandler instance = null;

    /**
     * One worker thread, so requests finish in the order they were made. It is a daemon thread and
     * does not keep the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "EncryptionHandler");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final SecureRandom random = new SecureRandom();

    private EncryptionHandler() {
    }

    public static synchronized EncryptionHandler getInstance() {
        if (instance == null) {
            instance = new EncryptionHandler();
        }
        return instance;
    }

    /**
     * Encrypts text with key; onSuccess receives the Base64 text that decrypt takes.
     */
    public void encrypt(final ECResultListener listener, final String text, final String key) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (text == null) {
                        throw new IllegalArgumentException("Nothing to encrypt");
                    }
                    byte[] salt = new byte[SALT_LENGTH];
                    byte[] iv = new byte[IV_LENGTH];
                    random.nextBytes(salt);
                    random.nextBytes(iv);
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.ENCRYPT_MODE, deriveKey(key, salt), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
                    byte[] encrypted = cipher.doFinal(text.getBytes(UTF_8));

                    byte[] result = new byte[SALT_LENGTH + IV_LENGTH + encrypted.length];
                    System.arraycopy(salt, 0, result, 0, SALT_LENGTH);
                    System.arraycopy(iv, 0, result, SALT_LENGTH, IV_LENGTH);
                    System.arraycopy(encrypted, 0, result, SALT_LENGTH + IV_LENGTH, encrypted.length);
                    deliverSuccess(listener, Base64.encodeToString(result, Base64.NO_WRAP));
                } catch (Exception e) {
                    deliverFailure(listener, "Encryption failed", e);
                }
            }
        });
    }

    /**
     * Decrypts what encrypt produced. A wrong key, an empty or damaged text ends in onFailure.
     */
    public void decrypt(final ECResultListener listener, final String cipherText, final String key) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (cipherText == null || cipherText.isEmpty()) {
                        throw new IllegalArgumentException("Nothing to decrypt");
                    }
                    byte[] data = Base64.decode(cipherText, Base64.NO_WRAP);
                    // at least the GCM tag must follow salt and IV
                    if (data.length < SALT_LENGTH + IV_LENGTH + TAG_LENGTH_BITS / 8) {
                        throw new IllegalArgumentException("Encrypted text is too short");
                    }
                    byte[] salt = new byte[SALT_LENGTH];
                    byte[] iv = new byte[IV_LENGTH];
                    System.arraycopy(data, 0, salt, 0, SALT_LENGTH);
                    System.arraycopy(data, SALT_LENGTH, iv, 0, IV_LENGTH);
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, deriveKey(key, salt), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
                    byte[] decrypted = cipher.doFinal(data, SALT_LENGTH + IV_LENGTH, data.length - SALT_LENGTH - IV_LENGTH);
                    deliverSuccess(listener, new String(decrypted, UTF_8));
                } catch (Exception e) {
                    // Base64.decode throws IllegalArgumentException for text that is not Base64,
                    // doFinal AEADBadTagException for a wrong key or changed bytes.
                    deliverFailure(listener, "Decryption failed", e);
                }
            }
        });
    }

    private SecretKeySpec deriveKey(String key, byte[] salt) throws GeneralSecurityException {
        char[] password = (key == null ? "" : key).toCharArray();
        PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, KEY_LENGTH_BITS);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
        } finally {
            spec.clearPassword();
        }
    }

    private void deliverSuccess(final ECResultListener listener, final String result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuccess(result);
                }
            }
        });
    }

    private void deliverFailure(final ECResultListener listener, final String message, final Exception exception) {
        Log.e("AddLeads", "EncryptionHandler: " + message + ": " + exception);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailure(message, exception);
                }
            }
        });
    }
}
