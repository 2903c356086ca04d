package com.alvilin.utility.crypto;

import com.alvilin.core.TeamWorksRuntimeException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Digests the passwords of users: a new random salt, then the digest of salt and
 * password, written as Base64 text of the salt followed by the digest.
 */
public class PasswordService {
    private static final SecureRandom random = new SecureRandom();

    private PasswordService() {
    }

    public static String encryptNewPassword(DigestConfiguration config, String password) {
        try {
            byte[] salt = new byte[config.getSaltLength()];
            random.nextBytes(salt);
            MessageDigest digest = MessageDigest.getInstance(config.getAlgorithm());
            digest.update(salt);
            byte[] hash = digest.digest(password.getBytes(StandardCharsets.UTF_8));
            byte[] stored = new byte[salt.length + hash.length];
            System.arraycopy(salt, 0, stored, 0, salt.length);
            System.arraycopy(hash, 0, stored, salt.length, hash.length);
            return Base64.getEncoder().encodeToString(stored);
        } catch (GeneralSecurityException e) {
            throw TeamWorksRuntimeException.asTeamWorksRuntimeException(e);
        }
    }
}
