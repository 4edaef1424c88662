/*
 * Checks that the TlsConnection constructor throws IllegalStateException when its third argument
 * is null. It also checks that the listed classes initialise without error, while DhKeyExchange's
 * static initialiser fails.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.SecureRandom;

import org.junit.jupiter.api.Test;

class TlsConnectionTest {

    @Test
    void shellWithoutImplementationIsRefused() {
        assertThrows(IllegalStateException.class,
                () -> new TlsConnection("localhost", true, null, ProtocolVersion.TLS12, new SecureRandom()));
    }

    @Test
    void everyClassLoadsWithItsEmptyStringTable() throws Exception {
        String[] classes = {"AliasKeyManager", "BulkCipher", "DelegatingTrustManager", "OpaqueBytes",
            "RejectingTrustManager", "TlsConnection", "TlsSignature", "util.CertChainValidator",
            "util.HostnameChecker", "util.KeyUtil", "util.PkixChainValidator"};
        for (String name : classes) {
            // Class.forName initialises the class, so a failing static initialiser surfaces here
            // as ExceptionInInitializerError.
            Class.forName("com.ibm.jsse2." + name);
        }
        // its hidden Diffie-Hellman groups cannot be parsed, after the strings are decoded
        Throwable e = assertThrows(ExceptionInInitializerError.class, () -> Class.forName("com.ibm.jsse2.DhKeyExchange"));
        assertInstanceOf(NumberFormatException.class, e.getCause());
    }
}
