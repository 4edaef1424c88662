/*
 * Checks both HostnameChecker types against the SANs of the rsa certificate and against a
 * certificate that has only a common name. It also checks Kerberos service principals through
 * subjectName and matchesSubject.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

import com.ibm.jsse2.Fixture;

class HostnameCheckerTest {
    private static final HostnameChecker TLS = HostnameChecker.getInstance(HostnameChecker.TYPE_TLS);
    private static final HostnameChecker LDAP = HostnameChecker.getInstance(HostnameChecker.TYPE_LDAP);

    private static void refused(HostnameChecker checker, String host, X509Certificate cert) {
        assertThrows(CertificateException.class, () -> checker.verify(host, cert), host);
    }

    @Test
    void namesAreCheckedAgainstTheSubjectAlternativeNames() throws Exception {
        X509Certificate cert = Fixture.chain("keys.p12", "rsa")[0];
        for (HostnameChecker checker : new HostnameChecker[] {TLS, LDAP}) {
            checker.verify("localhost", cert);
            // Matching ignores case.
            checker.verify("WWW.Example.Test", cert);
            checker.verify("127.0.0.1", cert);
            // An IP matches only the exact ip SAN, and the wildcard covers exactly one label, so
            // a.b.example.test and the bare example.test fail.
            refused(checker, "127.0.0.2", cert);
            refused(checker, "a.b.example.test", cert);
            refused(checker, "example.test", cert);
            refused(checker, "localhost.example", cert);
        }
    }

    @Test
    void withoutDnsNamesTheCommonNameCounts() throws Exception {
        X509Certificate cert = Fixture.chain("other.p12", "cn")[0];
        // the common name is www.*.test: a wildcard in a label other than the first is TLS's alone
        TLS.verify("www.example.test", cert);
        refused(LDAP, "www.example.test", cert);
        // ftp.example.test differs in the fixed www label, and an IP never matches this common
        // name.
        refused(TLS, "ftp.example.test", cert);
        refused(TLS, "127.0.0.1", cert);
        assertThrows(IllegalArgumentException.class, () -> HostnameChecker.getInstance((byte) 3));
    }

    @Test
    void servicePrincipalsMatchByTheirHost() {
        KerberosPrincipal service = new KerberosPrincipal("host/www.example.test@EXAMPLE.TEST");
        // For a service principal the subject name is the part between the slash and the realm,
        // and matching against it ignores case.
        assertEquals("www.example.test", HostnameChecker.subjectName(service));
        assertTrue(HostnameChecker.matchesSubject("WWW.example.test", service));
        assertFalse(HostnameChecker.matchesSubject("example.test", service));
        // An X500Principal's name comes back whole, slash included.
        assertEquals("CN=a/b", HostnameChecker.subjectName(new X500Principal("CN=a/b")));
    }
}
