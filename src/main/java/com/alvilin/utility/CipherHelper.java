package com.alvilin.utility;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts the passwords that Teamworks keeps in its settings:
 * a cipher with the product's fixed key, ciphertext as Base64 text. The Teamworks
 * instance uses AES; the Blowfish instance reads passwords of older releases.
 */
public class CipherHelper {
    private static final byte[] TEAMWORKS_KEY = "Tw7Lombardi!Key0".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] BLOWFISH_KEY = "TeamworksBlowfish".getBytes(StandardCharsets.US_ASCII);

    /**
     * Both instances are shared. Each call builds its own Cipher, since a Cipher holds state
     * between init and doFinal.
     */
    private static final CipherHelper teamworksInstance = new CipherHelper("AES", TEAMWORKS_KEY);
    private static final CipherHelper blowfishInstance = new CipherHelper("Blowfish", BLOWFISH_KEY);

    private final SecretKeySpec key;
    private final String algorithm;

    private CipherHelper(String algorithm, byte[] key) {
        this.algorithm = algorithm;
        this.key = new SecretKeySpec(key, algorithm);
    }

    public static CipherHelper getTeamworksInstance() {
        return teamworksInstance;
    }

    public static CipherHelper getBlowfishInstance() {
        return blowfishInstance;
    }

    public String encrypt(String plain) throws GeneralSecurityException {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    public String decrypt(String encrypted) throws GeneralSecurityException {
        // Expects Base64 text as encrypt writes it; text that is not Base64 makes decode throw
        // IllegalArgumentException.
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        // Changing this transformation string changes the ciphertext, so values already stored
        // would no longer decrypt.
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(mode, key);
        return cipher;
    }
}
