/*
 * Dispatches endpoint identification to HostnameChecker, choosing TLS rules for HTTPS and LDAP
 * rules for LDAPS, with algorithm names matched case-insensitively.
 */
package com.ibm.jsse2;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import com.ibm.jsse2.util.HostnameChecker;

/**
 * Checks a peer's certificate against the host name by an endpoint identification algorithm.
 */
final class EndpointIdentityChecker {

    private EndpointIdentityChecker() {}

    static void checkIdentity(String host, X509Certificate cert, String algorithm) throws CertificateException {
        // A null host is refused before the algorithm is looked at; a null algorithm falls through
        // to the last branch and is refused as unknown.
        if (host == null) {
            throw new CertificateException("No host name to identify the peer by");
        }
        if ("HTTPS".equalsIgnoreCase(algorithm)) {
            HostnameChecker.getInstance(HostnameChecker.TYPE_TLS).verify(host, cert);
        } else if ("LDAPS".equalsIgnoreCase(algorithm)) {
            HostnameChecker.getInstance(HostnameChecker.TYPE_LDAP).verify(host, cert);
        } else {
            throw new CertificateException("Unknown identification algorithm: " + algorithm);
        }
    }
}
