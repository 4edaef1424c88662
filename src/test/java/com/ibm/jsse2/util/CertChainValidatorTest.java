/*
 * Checks the collection type of CertChainValidator against the fixture chain rsa, int, root. It
 * covers what comes back for complete, shortened and partly trusted chains. It also checks that
 * untrusted, broken, non-CA-issued, expired, constraint-refused and revoked chains are refused.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.ibm.jsse2.Fixture;

class CertChainValidatorTest {

    private static CertChainValidator trusting(X509Certificate... trusted) {
        // The anchors are exactly the given certificates.
        return CertChainValidator.getInstance(CertChainValidator.COLLECTION_TYPE, "generic", Arrays.asList(trusted));
    }

    @Test
    void chainUpToTheTrustStoreIsReturned() throws Exception {
        X509Certificate[] chain = Fixture.chain("keys.p12", "rsa");
        CertChainValidator validator = CertChainValidator.getInstance(CertChainValidator.COLLECTION_TYPE,
                "generic", Fixture.store("trust.p12"));
        assertEquals(Collections.singleton(chain[2]), validator.getTrustedCertificates());
        assertArrayEquals(chain, validator.validate(chain));
        // Given only rsa and int, the validator adds root from its anchors, so the full chain
        // comes back.
        assertArrayEquals(chain, validator.validate(Arrays.copyOf(chain, 2)));
        // a trusted intermediate ends the chain there
        assertArrayEquals(Arrays.copyOf(chain, 2), trusting(chain[1]).validate(chain));
    }

    @Test
    void untrustedBrokenOrExpiredChainsAreRefused() throws Exception {
        X509Certificate[] chain = Fixture.chain("keys.p12", "rsa");
        X509Certificate root = chain[2];
        assertThrows(ValidatorException.class, () -> trusting(Fixture.chain("keys.p12", "weak")).validate(chain));
        // Leaving out int breaks the link from rsa to root.
        X509Certificate[] noIntermediate = {chain[0], root};
        assertThrows(CertificateException.class, () -> trusting(root).validate(noIntermediate));
        // A lone leaf with no path to an anchor is refused.
        assertThrows(ValidatorException.class, () -> trusting(root).validate(new X509Certificate[] {chain[0]}));
        try (InputStream in = Files.newInputStream(Fixture.dir().resolve("evil.cer"))) {
            X509Certificate evil = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            // rsa, no CA, issued evil
            assertThrows(CertificateException.class, () -> trusting(root).validate(
                    new X509Certificate[] {evil, chain[0], chain[1], root}));
        }

        CertChainValidator validator = trusting(root);
        // One day, 86400000 ms, past the leaf's notAfter makes the leaf expired at that date.
        validator.setValidationDate(new Date(chain[0].getNotAfter().getTime() + 86400000L));
        assertThrows(CertificateException.class, () -> validator.validate(chain));
    }

    @Test
    void refusedSignatureAlgorithmOrKeyRefusesTheChain() throws Exception {
        X509Certificate[] chain = Fixture.chain("keys.p12", "rsa");
        // The null arguments are left unset. The first call refuses the name SHA256withRSA and the
        // second any RSA key, and each must refuse the chain.
        assertThrows(CertificateException.class, () -> trusting(chain[2]).validate(chain, null, Fixture.refusing("SHA256withRSA", null), null));
        assertThrows(CertificateException.class, () -> trusting(chain[2]).validate(chain, null, Fixture.refusing(null, "RSA"), null));
    }

    @Test
    void revokedCertificateIsRefused() throws Exception {
        X509Certificate[] chain = Fixture.chain("keys.p12", "rsa");
        CertChainValidator validator = trusting(chain[2]);
        // revoked.crl lists rsa's serial, and in a list one CRL naming it is enough to refuse the
        // chain.
        assertThrows(CertificateException.class, () -> validator.validate(chain, null, Fixture.crl("revoked.crl")));
        assertThrows(CertificateException.class, () -> validator.validate(chain, null,
                Arrays.asList(Fixture.crl("other.crl"), Fixture.crl("revoked.crl"))));
        // other.crl does not name rsa, so the whole chain comes back.
        assertArrayEquals(chain, validator.validate(chain, null, Fixture.crl("other.crl")));
    }
}
