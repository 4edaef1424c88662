/*
 * Checks that KeyUtil reports the size of RSA, EC, DSA and DH keys made by the installed providers
 * and of a key implementing SizedKey, and that it rejects Diffie-Hellman public values outside the
 * group. A helper builds each key pair at the requested size, and a nested key supplies a fixed
 * bit size.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class KeyUtilTest {

    /**
     * The size goes to initialize unchanged, so a size the provider does not support throws here
     * before any assertion runs.
     */
    private static KeyPair generate(String algorithm, int size) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        generator.initialize(size);
        return generator.generateKeyPair();
    }

    /** A key that tells its own size. */
    private static final class Sized extends SecretKeySpec implements SizedKey {
        Sized() {
            super(new byte[16], "AES");
        }

        public int bitSize() {
            // This differs from the 128 bits of the 16-byte key, so expecting 100 shows that
            // keySize takes bitSize rather than the key bytes.
            return 100;
        }
    }

    @Test
    void keySizesByKind() throws Exception {
        assertEquals(2048, KeyUtil.keySize(generate("RSA", 2048).getPublic()));
        // The EC case measures the private key, so keySize is expected to handle private keys as
        // well as public ones.
        assertEquals(384, KeyUtil.keySize(generate("EC", 384).getPrivate()));
        assertEquals(2048, KeyUtil.keySize(generate("DSA", 2048).getPublic()));
        assertEquals(2048, KeyUtil.keySize(generate("DH", 2048).getPublic()));
        assertEquals(100, KeyUtil.keySize(new Sized()));
    }

    @Test
    void diffieHellmanPublicValueMustLieInsideTheGroup() throws Exception {
        DHPublicKey key = (DHPublicKey) generate("DH", 2048).getPublic();
        BigInteger p = key.getParams().getP();
        BigInteger g = key.getParams().getG();
        KeyUtil.checkKey(key);
        KeyUtil.checkKeySpec(new DHPublicKeySpec(key.getY(), p, g));
        // Y = 1 and Y = p - 1 both lie below p but generate subgroups of order at most 2, so each
        // must be rejected.
        assertThrows(InvalidKeyException.class, () -> KeyUtil.checkKeySpec(new DHPublicKeySpec(BigInteger.ONE, p, g)));
        assertThrows(InvalidKeyException.class,
                () -> KeyUtil.checkKeySpec(new DHPublicKeySpec(p.subtract(BigInteger.ONE), p, g)));
        // A null key or spec must fail with NullPointerException, not InvalidKeyException.
        assertThrows(NullPointerException.class, () -> KeyUtil.checkKey(null));
        assertThrows(NullPointerException.class, () -> KeyUtil.checkKeySpec(null));
    }
}
