/*
 * Checks that OpaqueBytes built with true and a SecureRandom holds 32 fresh bytes, that equals and
 * hashCode follow content through copyBytes, and that false gives length 0.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.security.SecureRandom;

import org.junit.jupiter.api.Test;

class OpaqueBytesTest {

    @Test
    void generatedBytesAreFreshAndCompareByContent() {
        SecureRandom random = new SecureRandom();
        OpaqueBytes first = new OpaqueBytes(true, random);
        OpaqueBytes second = new OpaqueBytes(true, random);
        assertEquals(32, first.length());
        // Two values drawn from the same source must still differ.
        assertNotEquals(first, second);
        OpaqueBytes copy = new OpaqueBytes(first.copyBytes());
        assertEquals(first, copy);
        assertEquals(first.hashCode(), copy.hashCode());
        assertEquals(0, new OpaqueBytes(false, random).length());
    }
}
