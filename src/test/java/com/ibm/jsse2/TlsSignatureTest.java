/*
 * Signs data with one TlsSignature and verifies it with another: for RSA and ECDSA with TLS 1.2,
 * and for NONEwithRSA over MD5 and SHA-1 digests. A single changed data byte must make
 * verification fail.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

class TlsSignatureTest {

    @Test
    void signaturesVerifyUntilADataByteChanges() throws Exception {
        byte[] data = "ClientHello and ServerHello randoms, ServerKeyExchange params".getBytes("UTF-8");
        String[][] cases = {{"RSA", "SHA256withRSA"}, {"EC", "SHA256withECDSA"}};
        for (String[] c : cases) {
            KeyPair keys = KeyPairGenerator.getInstance(c[0]).generateKeyPair();
            // The signer uses the constructor that takes a protocol version and the verifier the
            // one that does not, so both forms meet on one signature.
            TlsSignature signer = new TlsSignature(c[1], ProtocolVersion.TLS12);
            signer.initSign(keys.getPrivate());
            // One byte and then the rest covers two update forms; the verifier's whole-array
            // update must see the same bytes.
            signer.update(data[0]);
            signer.update(data, 1, data.length - 1);
            byte[] signature = signer.sign();

            TlsSignature verifier = new TlsSignature(c[1]);
            verifier.initVerify(keys.getPublic());
            verifier.update(data);
            assertTrue(verifier.verify(signature), c[1]);

            // Flipping the low bit of byte 5 alters the data, and flipping it back afterwards
            // restores the array for the next case.
            data[5] ^= 1;
            verifier.update(data);
            // Verifies through the offset-and-length form, over the whole signature.
            assertFalse(verifier.verify(signature, 0, signature.length), c[1]);
            data[5] ^= 1;
        }
    }

    /** Signs or verifies the MD5 and SHA-1 digests of the data, as before TLS 1.2. */
    private static TlsSignature combined() throws Exception {
        TlsSignature signature = new TlsSignature("NONEwithRSA");
        // The flag is set on the field directly before the digests are given. Signer and verifier
        // must both be built this way.
        signature.dualDigest = true;
        signature.setDigests(MessageDigest.getInstance("MD5"), MessageDigest.getInstance("SHA-1"));
        return signature;
    }

    @Test
    void combinedDigestSignaturesVerifyWithOffsetAndLength() throws Exception {
        byte[] data = "ServerKeyExchange params".getBytes("UTF-8");
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        TlsSignature signer = combined();
        signer.initSign(keys.getPrivate());
        signer.update(data);
        byte[] signature = signer.sign();

        TlsSignature verifier = combined();
        verifier.initVerify(keys.getPublic());
        verifier.update(data);
        assertTrue(verifier.verify(signature, 0, signature.length));
    }
}
