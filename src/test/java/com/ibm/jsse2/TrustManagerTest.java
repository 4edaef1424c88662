/*
 * Runs loopback handshakes, over sockets and over engines, against a server that presents only the
 * rsa chain. They check that DelegatingTrustManager adds host name and algorithm checks to the
 * JDK's PKIX manager and that RejectingTrustManager refuses every chain. EndpointIdentityChecker
 * is also called directly. Handshake failures are matched by finding a CertificateException among
 * the exception's causes.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.junit.jupiter.api.Test;

class TrustManagerTest {

    /** The server presents the rsa entry alone, whose SANs are localhost, *.example.test and 127.0.0.1. */
    private static SSLContext server() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // Loading null makes an empty in-memory store, which setEntry requires. Copying only rsa
        // leaves the key manager a single key to choose.
        keys.load(null, null);
        KeyStore all = Fixture.store("keys.p12");
        keys.setEntry("rsa", all.getEntry("rsa", new KeyStore.PasswordProtection(Fixture.PASSWORD)),
                new KeyStore.PasswordProtection(Fixture.PASSWORD));
        return Fixture.context(new AliasKeyManager(keys, Fixture.PASSWORD), Fixture.pkixTrustManager());
    }

    private static void handshake(boolean engine, TrustManager tm, String host, SSLParameters parameters)
            throws Exception {
        // The client has no key manager, and the null suites mean the server asks for no
        // certificate.
        SSLContext client = Fixture.context(null, tm);
        if (engine) {
            Fixture.engineHandshake(server(), client, host, parameters, null);
        } else {
            Fixture.socketHandshake(server(), client, host, parameters, null);
        }
    }

    private static void handshake(boolean engine, TrustManager tm, String host) throws Exception {
        SSLParameters parameters = new SSLParameters();
        // HTTPS identification makes the client's trust check compare the host name with the
        // server certificate.
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        handshake(engine, tm, host, parameters);
    }

    private static void assertCertificateError(Exception e) {
        Throwable cause = e;
        // The trust manager's error arrives inside SSLHandshakeException, so the loop follows
        // getCause until it finds a CertificateException or runs out of causes.
        while (cause != null && !(cause instanceof CertificateException)) {
            cause = cause.getCause();
        }
        assertTrue(cause instanceof CertificateException, e.toString());
    }

    @Test
    void delegatingManagerChecksTheHostName() throws Exception {
        DelegatingTrustManager tm = new DelegatingTrustManager(Fixture.pkixTrustManager());
        for (boolean engine : new boolean[] {false, true}) {
            handshake(engine, tm, "localhost");
            handshake(engine, tm, "www.example.test");
            assertCertificateError(assertThrows(SSLHandshakeException.class,
                    () -> handshake(engine, tm, "other.test")));
        }
        // trust.p12 holds only root, so there is one accepted issuer.
        assertEquals(1, tm.getAcceptedIssuers().length);
    }

    @Test
    void delegatingManagerAppliesTheAlgorithmConstraints() throws Exception {
        SSLParameters parameters = new SSLParameters();
        // Refusing RSA keys while permitting every signature name makes the all-RSA chain fail on
        // both transports.
        parameters.setAlgorithmConstraints(Fixture.refusing(null, "RSA"));
        DelegatingTrustManager tm = new DelegatingTrustManager(Fixture.pkixTrustManager());
        for (boolean engine : new boolean[] {false, true}) {
            assertCertificateError(assertThrows(SSLHandshakeException.class,
                    () -> handshake(engine, tm, "localhost", parameters)));
        }
    }

    @Test
    void delegatingManagerRefusesWhatItsDelegateRefuses() throws Exception {
        DelegatingTrustManager tm = new DelegatingTrustManager(Fixture.pkixTrustManager());
        // weak is self-signed and not under root, so it is refused; the rsa chain passes with no
        // socket given.
        X509Certificate[] weak = Fixture.chain("keys.p12", "weak");
        assertThrows(CertificateException.class, () -> tm.checkServerTrusted(weak, "RSA", (SSLSocket) null));
        tm.checkServerTrusted(Fixture.chain("keys.p12", "rsa"), "RSA", (SSLSocket) null);
    }

    @Test
    void rejectingManagerRefusesEveryChain() throws Exception {
        for (boolean engine : new boolean[] {false, true}) {
            assertCertificateError(assertThrows(SSLHandshakeException.class,
                    () -> handshake(engine, RejectingTrustManager.instance, "localhost")));
        }
        assertEquals(0, RejectingTrustManager.instance.getAcceptedIssuers().length);
    }

    @Test
    void endpointIdentityNeedsAHostAndAKnownAlgorithm() throws Exception {
        X509Certificate cert = Fixture.chain("keys.p12", "rsa")[0];
        // LDAPS with a.example.test passes through the *.example.test SAN, while a null host and
        // the unknown algorithm name FTPS are both refused.
        EndpointIdentityChecker.checkIdentity("a.example.test", cert, "LDAPS");
        assertThrows(CertificateException.class, () -> EndpointIdentityChecker.checkIdentity(null, cert, "HTTPS"));
        assertThrows(CertificateException.class,
                () -> EndpointIdentityChecker.checkIdentity("localhost", cert, "FTPS"));
    }
}
