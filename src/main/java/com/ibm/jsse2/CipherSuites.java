/*
 * Holds cipher suite descriptions, with NULL_SUITE as the one predefined entry; instances are
 * immutable and compare by identity, since equals is not overridden.
 */
package com.ibm.jsse2;

/**
 * The cipher suites.
 */
final class CipherSuites {
    /**
     * Has a null cipher name, zero IV length and no explicit IV, yet is marked enabled.
     */
    static final CipherSuite NULL_SUITE = new CipherSuite("TLS_NULL_WITH_NULL_NULL", null, 0, false, true);

    private CipherSuites() {}

    /**
     * A cipher suite and the bulk cipher it uses.
     */
    static final class CipherSuite {
        private final String name;
        /** The JCA transformation of the bulk cipher. */
        final String cipherName;
        final int ivLength;
        final boolean explicitIv;
        final boolean enabled;

        CipherSuite(String name, String cipherName, int ivLength, boolean explicitIv, boolean enabled) {
            this.name = name;
            this.cipherName = cipherName;
            this.ivLength = ivLength;
            this.explicitIv = explicitIv;
            this.enabled = enabled;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
