/*
 * Scans the validation parameter for CRLs and throws when one lists the certificate as revoked;
 * anything that is not a CRL is ignored.
 */
package com.ibm.jsse2.util;

import java.security.cert.CRL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;

/**
 * Checks a certificate against the CRLs passed as a validation parameter.
 */
final class RevocationChecker {

    private RevocationChecker() {}

    /**
     * Type and variant are ignored, and each call returns a new checker.
     */
    static RevocationChecker create(String type, String variant) {
        return new RevocationChecker();
    }

    /** Refuses the certificate when the parameter, a CRL or a collection of them, lists it as revoked. */
    void check(X509Certificate cert, Object parameter) throws CertificateException {
        // A single object is wrapped as a one-element collection, so a null parameter yields no
        // CRL and refuses nothing.
        Collection<?> crls = parameter instanceof Collection ? (Collection<?>) parameter
                : Collections.singleton(parameter);
        for (Object crl : crls) {
            if (crl instanceof CRL && ((CRL) crl).isRevoked(cert)) {
                throw new CertificateException("Certificate has been revoked: " + cert.getSubjectX500Principal());
            }
        }
    }
}
