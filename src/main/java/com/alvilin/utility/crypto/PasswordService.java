package com.alvilin.utility.crypto;

import com.alvilin.core.TeamWorksRuntimeException;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Digests the passwords of users: a new random salt, then the key derived from password
 * and salt, written as Base64 text of the salt followed by the key.
 */
public class PasswordService {
    private static final SecureRandom random = new SecureRandom();

    private PasswordService() {
    }

    /**
     * A null password throws NullPointerException at toCharArray. A security exception is rethrown
     * unchecked.
     */
    public static String encryptNewPassword(DigestConfiguration config, String password) {
        try {
            byte[] salt = new byte[config.getSaltLength()];
            random.nextBytes(salt);
            byte[] hash = SecretKeyFactory.getInstance(config.getAlgorithm()).generateSecret(new PBEKeySpec(
                    password.toCharArray(), salt, config.getIterations(), config.getKeyLength())).getEncoded();
            // The first getSaltLength bytes are the salt and the rest is the key: 16 + 256/8 = 48
            // bytes, which is 64 Base64 characters.
            byte[] stored = new byte[salt.length + hash.length];
            System.arraycopy(salt, 0, stored, 0, salt.length);
            System.arraycopy(hash, 0, stored, salt.length, hash.length);
            return Base64.getEncoder().encodeToString(stored);
        } catch (GeneralSecurityException e) {
            throw TeamWorksRuntimeException.asTeamWorksRuntimeException(e);
        }
    }
}
