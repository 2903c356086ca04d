package com.alvilin.utility.crypto;

/**
 * How PasswordService digests passwords: the algorithm and the length of the salt.
 */
public class DigestConfiguration {
    private final String algorithm = "SHA-256";
    private final int saltLength = 8;

    public String getAlgorithm() {
        return algorithm;
    }

    public int getSaltLength() {
        return saltLength;
    }
}
