/*
 * Collects the certificates a key store lists per alias into a set, skipping aliases that have no
 * X.509 certificate.
 */
package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The certificates of a key store that a chain may be trusted by.
 */
final class KeyStoreCertificates {

    private KeyStoreCertificates() {}

    /** The certificates of trusted-certificate entries and the first certificate of each key entry. */
    static Set<X509Certificate> fromStore(KeyStore store) {
        Set<X509Certificate> certs = new HashSet<X509Certificate>();
        try {
            for (String alias : Collections.list(store.aliases())) {
                // For a key entry, getCertificate gives the chain's first certificate; the set
                // drops duplicates by equals.
                Certificate cert = store.getCertificate(alias);
                if (cert instanceof X509Certificate) {
                    certs.add((X509Certificate) cert);
                }
            }
        } catch (KeyStoreException e) {
            // aliases throws KeyStoreException on a store that was never loaded; it is rethrown
            // unchecked.
            throw new IllegalArgumentException(e);
        }
        return certs;
    }
}
