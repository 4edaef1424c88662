/*
 * Fills its 32-byte array once, at construction, from the given SecureRandom.
 */
package com.ibm.jsse2;

import java.security.SecureRandom;

/**
 * The 32 random bytes of a hello message.
 */
final class RandomBytesGenerator {
    final byte[] randomBytes = new byte[32];

    RandomBytesGenerator(SecureRandom random) {
        random.nextBytes(randomBytes);
    }
}
