/*
 * Encrypts strings with AES-GCM under a key derived by PBKDF2 from a cipher password and a salt.
 * Callers make the password and salt once with the generate methods and must pass the same pair to
 * encrypt and decrypt. Each result is Base64 of the IV followed by the ciphertext and tag.
 */
package com.ibm.ws.xsa.security.og;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts passwords kept in memory with a generated cipher password and salt: the AES key is
 * derived with PBKDF2, each value gets its own IV, and the result is Base64 text.
 */
public class PasswordEncryption {

    /**
     * The IV is 12 bytes, the size GCM takes without extra processing; decrypt reads it back from
     * the first 12 bytes.
     */
    private static final int IV_LENGTH = 12;

    public static char[] generateCipherPassword(SecureRandom rnd) {
        byte[] raw = new byte[32];
        rnd.nextBytes(raw);
        // 32 random bytes give a 44-character Base64 password, padding included.
        return Base64.getEncoder().encodeToString(raw).toCharArray();
    }

    public static byte[] generateSalt(SecureRandom rnd) {
        byte[] salt = new byte[16];
        rnd.nextBytes(salt);
        return salt;
    }

    public static String encrypt(String plain, char[] password, byte[] salt) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV per call, so encrypting the same text twice gives different
            // results.
            new SecureRandom().nextBytes(iv);
            byte[] enc = cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // The output is IV then ciphertext: "hello" gives 12 + 5 + 16 tag bytes = 33 bytes, or
            // 44 Base64 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + enc.length).put(iv).put(enc).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(String encrypted, char[] password, byte[] salt) {
        try {
            byte[] all = Base64.getDecoder().decode(encrypted);
            byte[] iv = new byte[IV_LENGTH];
            System.arraycopy(all, 0, iv, 0, IV_LENGTH);
            // Decrypts everything after the IV; a wrong password or salt, or altered text, fails
            // the GCM tag check and ends as IllegalStateException.
            byte[] plain = cipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Cipher cipher(int mode, char[] password, byte[] salt, byte[] iv) throws GeneralSecurityException {
        // The key is derived again on every call with 10000 HMAC-SHA256 iterations and a length of
        // 256 bits; the same password and salt always give the same key.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password, salt, 10000, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The tag is 128 bits, the 16 bytes added to each ciphertext.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
