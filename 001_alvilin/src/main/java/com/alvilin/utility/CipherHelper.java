package com.alvilin.utility;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts the passwords that Teamworks keeps in its settings:
 * a cipher with the product's fixed key, ciphertext as Base64 text.
 */
public class CipherHelper {
    private static final byte[] TEAMWORKS_KEY = "Tw7Lombardi!Key0".getBytes(StandardCharsets.US_ASCII);

    private static final CipherHelper teamworksInstance = new CipherHelper("AES", TEAMWORKS_KEY);

    private final SecretKeySpec key;
    private final String algorithm;

    private CipherHelper(String algorithm, byte[] key) {
        this.algorithm = algorithm;
        this.key = new SecretKeySpec(key, algorithm);
    }

    public static CipherHelper getTeamworksInstance() {
        return teamworksInstance;
    }

    public String decrypt(String encrypted) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
    }
}
