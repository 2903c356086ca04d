package com.alvilin.utility.crypto;

/**
 * How PasswordService digests passwords: the key derivation algorithm, its iterations,
 * the length of the derived key in bits and the length of the salt.
 */
public class DigestConfiguration {
    /**
     * PasswordService stores only salt and key, not these settings, so nothing in a digest records
     * which values made it.
     */
    private final String algorithm = "PBKDF2WithHmacSHA256";
    private final int iterations = 65536;
    private final int keyLength = 256;
    private final int saltLength = 16;

    public String getAlgorithm() {
        return algorithm;
    }

    public int getIterations() {
        return iterations;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public int getSaltLength() {
        return saltLength;
    }
}
