/*
 * Tests AliasKeyManager against the fixture key stores. It covers alias lists and choices by key
 * type and issuer, the constraints set on an engine, the SP 800-131 and Suite B system properties,
 * and full socket and engine handshakes using the chosen aliases. Each case builds a fresh manager
 * from a store and Fixture.PASSWORD.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.security.Principal;
import java.util.Arrays;
import java.util.TreeSet;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

class AliasKeyManagerTest {
    private static final String[] ECDSA_SUITE = {"TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256"};

    private static AliasKeyManager manager(String store) throws Exception {
        return new AliasKeyManager(Fixture.store(store), Fixture.PASSWORD);
    }

    private static String aliases(String[] aliases) {
        // Sorting into a TreeSet makes the text independent of alias order, as in [rsa, weak];
        // null is kept so an absent result can be compared.
        return aliases == null ? null : new TreeSet<>(Arrays.asList(aliases)).toString();
    }

    private static Principal[] issuers(String name) {
        return new Principal[] {new X500Principal(name)};
    }

    @Test
    void choosesAliasesByKeyTypeAndIssuer() throws Exception {
        AliasKeyManager km = manager("keys.p12");
        assertEquals("[rsa, weak]", aliases(km.getServerAliases("RSA", null)));
        assertEquals("[ec]", aliases(km.getClientAliases("EC", null)));
        // Issuer CN=int admits rsa but not ec, while CN=root admits both, because their chains
        // differ; the ec chain holds two certificates.
        assertEquals("ec", km.chooseServerAlias("EC_RSA", null, null));
        assertEquals("rsa", km.chooseServerAlias("RSA", issuers("CN=int"), null));
        // DSA has no alias in this store, so the RSA entry decides the choice.
        assertEquals("rsa", km.chooseEngineClientAlias(new String[] {"DSA", "RSA"}, issuers("CN=root"), null));
        assertEquals("ec", km.chooseEngineServerAlias("EC", issuers("CN=root"), null));
        assertNull(km.chooseServerAlias("EC_EC", null, null));
        assertNull(km.chooseClientAlias(new String[] {"EC"}, issuers("CN=int"), null));
        assertNull(km.getServerAliases("DSA", null));
        assertEquals(2, km.getCertificateChain("ec").length);
        assertEquals("EC", km.getPrivateKey("ec").getAlgorithm());
        assertNull(km.getCertificateChain("none"));
        assertNull(km.getPrivateKey(null));
    }

    @Test
    void engineConstraintsSkipChainsTheyRefuse() throws Exception {
        SSLEngine engine = SSLContext.getDefault().createSSLEngine();
        SSLParameters parameters = engine.getSSLParameters();
        // The engine's constraints refuse SHA256withECDSA, so the engine-based choice passes over
        // p256 for p384, while getServerAliases, given no engine, still lists both.
        parameters.setAlgorithmConstraints(Fixture.refusing("SHA256withECDSA", null));
        engine.setSSLParameters(parameters);
        AliasKeyManager km = manager("other.p12");
        assertEquals("p384", km.chooseEngineServerAlias("EC", null, engine));
        assertEquals("[p256, p384]", aliases(km.getServerAliases("EC", null)));
    }

    @Test
    void policySkipsChainsThatDoNotMeetIt() throws Exception {
        // CryptoPolicy reads these properties on every call, and the finally block clears them so
        // later tests run without a profile.
        try {
            System.setProperty("com.ibm.jsse2.sp800-131", "strict");
            assertEquals("[rsa]", aliases(manager("keys.p12").getServerAliases("RSA", null)));
            System.setProperty("com.ibm.jsse2.sp800-131", "transition");
            assertEquals("[rsa, weak]", aliases(manager("keys.p12").getServerAliases("RSA", null)));
            // The SP 800-131 property is cleared first so the Suite B cases are not also held to
            // the strict or transition profile.
            System.clearProperty("com.ibm.jsse2.sp800-131");
            System.setProperty("com.ibm.jsse2.suiteb", "128");
            // Suite B 128 admits no EC chain of keys.p12 but both curves of other.p12; at 192 only
            // p384 remains, because ConstraintChecks allows only secp384r1 with SHA384withECDSA
            // there.
            assertNull(manager("keys.p12").getServerAliases("EC", null));
            assertEquals("[p256, p384]", aliases(manager("other.p12").getServerAliases("EC", null)));
            System.setProperty("com.ibm.jsse2.suiteb", "192");
            assertEquals("[p384]", aliases(manager("other.p12").getServerAliases("EC", null)));
        } finally {
            System.clearProperty("com.ibm.jsse2.sp800-131");
            System.clearProperty("com.ibm.jsse2.suiteb");
        }
    }

    @Test
    void handshakesWithTheChosenAliases() throws Exception {
        AliasKeyManager km = manager("keys.p12");
        // The same manager serves both sides with only the ECDSA suite, so both handshakes must
        // pick the ec chain on each side and agree on TLS 1.2.
        SSLSession[][] results = {
            Fixture.socketHandshake(Fixture.context(km, Fixture.pkixTrustManager()),
                    Fixture.context(km, Fixture.pkixTrustManager()), "localhost", new SSLParameters(), ECDSA_SUITE),
            Fixture.engineHandshake(Fixture.context(km, Fixture.pkixTrustManager()),
                    Fixture.context(km, Fixture.pkixTrustManager()), "localhost", new SSLParameters(), ECDSA_SUITE)};
        for (SSLSession[] sessions : results) {
            assertEquals("TLSv1.2", sessions[0].getProtocol());
            assertArrayEquals(km.getCertificateChain("ec"), sessions[1].getLocalCertificates());
            assertArrayEquals(km.getCertificateChain("ec"), sessions[0].getLocalCertificates());
        }
    }
}
