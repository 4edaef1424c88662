/*
 * Tests BulkCipher record encryption and decryption through both the array and ByteBuffer methods.
 * It uses an AES-CBC suite under TLS 1.0 and TLS 1.2, a stream suite and the null suite. It checks
 * ciphertext lengths, round trips, refusal of altered padding, the full-record check, key removal
 * on release, and refusal of disabled or unknown suites. Every cipher is created fresh per
 * operation from the same key and IV, so an encrypter and its decrypter agree.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import com.ibm.jsse2.CipherSuites.CipherSuite;
import com.ibm.pkcs11.P11Key;

class BulkCipherTest {
    private static final CipherSuite AES_CBC =
            new CipherSuite("TLS_RSA_WITH_AES_128_CBC_SHA", "AES/CBC/NoPadding", 16, true, true);
    private static final CipherSuite RC4 = new CipherSuite("TLS_RSA_WITH_RC4_128_SHA", "RC4", 0, false, true);
    private static final SecretKeySpec KEY = new SecretKeySpec(new byte[16], "AES");
    private static final IvParameterSpec IV = new IvParameterSpec(new byte[16]);
    /**
     * 3072 bytes is a whole number of 16-byte blocks, 192, so CBC padding adds a full block; ROOM
     * leaves space for that block and the explicit IV.
     */
    private static final byte[] RECORD = new byte[3072];
    private static final int ROOM = RECORD.length + 64;

    static {
        new SecureRandom().nextBytes(RECORD);
    }

    private static BulkCipher cipher(ProtocolVersion version, CipherSuite suite, boolean encrypt) throws Exception {
        if (suite == RC4) {
            // The stream suite takes an RC4 key and no IV.
            return BulkCipher.create(version, suite, new SecretKeySpec(new byte[16], "RC4"), null, null, encrypt);
        }
        return BulkCipher.create(version, suite, KEY, IV, null, encrypt);
    }

    /** Encrypts the record in a larger array; returns the ciphertext. */
    private static byte[] encrypt(ProtocolVersion version, CipherSuite suite) throws Exception {
        byte[] buf = Arrays.copyOf(RECORD, ROOM);
        // encrypt works in place and returns the new length, which cuts the copy down to the
        // ciphertext.
        return Arrays.copyOf(buf, cipher(version, suite, true).encrypt(buf, 0, RECORD.length, (byte) 23));
    }

    private static ByteBuffer encryptBuffer(ProtocolVersion version) throws Exception {
        ByteBuffer bb = ByteBuffer.allocate(ROOM);
        bb.put(RECORD).flip();
        int len = cipher(version, AES_CBC, true).encryptBuffer(bb, (byte) 23);
        // The limit must end at the ciphertext length. flip then sets the limit to the position,
        // so the position must also end there for remaining to equal that length.
        assertEquals(len, bb.limit());
        return bb.flip();
    }

    @Test
    void blockCipherRoundTrips() throws Exception {
        for (ProtocolVersion version : new ProtocolVersion[] {ProtocolVersion.TLS_1_0, ProtocolVersion.TLS12}) {
            // TLS 1.0 adds one 16-byte padding block, giving 3088 bytes, and TLS 1.2 also adds the
            // 16-byte explicit IV, giving 3104.
            int expected = version == ProtocolVersion.TLS12 ? RECORD.length + 32 : RECORD.length + 16;
            byte[] cipherText = encrypt(version, AES_CBC);
            assertEquals(expected, cipherText.length);
            int len = cipher(version, AES_CBC, false).decrypt(cipherText, 0, cipherText.length, 0, (byte) 23);
            // Plaintext is expected at the start of the array, with the TLS 1.2 IV already
            // removed.
            assertArrayEquals(RECORD, Arrays.copyOf(cipherText, len));

            ByteBuffer bb = encryptBuffer(version);
            assertEquals(expected, bb.remaining());
            len = cipher(version, AES_CBC, false).decryptBuffer(bb, 0, (byte) 23);
            assertEquals(RECORD.length, len);
            assertEquals(ByteBuffer.wrap(RECORD), bb.flip());
        }
    }

    @Test
    void badPaddingIsRefused() throws Exception {
        for (ProtocolVersion version : new ProtocolVersion[] {ProtocolVersion.TLS_1_0, ProtocolVersion.TLS12}) {
            // In CBC, flipping a bit of one ciphertext block flips the same bit of the next
            // plaintext block. Byte length-17 is the last byte of the second-to-last block, so
            // flipping it alters the last plaintext byte.
            byte[] cipherText = encrypt(version, AES_CBC);
            // flips the padding length byte of the last block
            cipherText[cipherText.length - 17] ^= 1;
            assertThrows(BadPaddingException.class,
                    () -> cipher(version, AES_CBC, false).decrypt(cipherText, 0, cipherText.length, 0, (byte) 23));
            ByteBuffer bb = encryptBuffer(version);
            // Absolute get and put alter the same byte without moving the position.
            bb.put(bb.limit() - 17, (byte) (bb.get(bb.limit() - 17) ^ 1));
            assertThrows(BadPaddingException.class,
                    () -> cipher(version, AES_CBC, false).decryptBuffer(bb, 0, (byte) 23));
        }
    }

    /** A key held in a device, which release removes. */
    private static final class DeviceKey extends SecretKeySpec implements P11Key {
        /**
         * Set by rm, so the test can see that release removed the key.
         */
        boolean removed;

        DeviceKey() {
            super(new byte[16], "AES");
        }

        @Override
        public void rm() {
            removed = true;
        }
    }

    @Test
    void releaseRemovesTheDeviceKeyAfterAPartialBlock() throws Exception {
        DeviceKey key = new DeviceKey();
        BulkCipher decrypter = BulkCipher.create(ProtocolVersion.TLS12, AES_CBC, key, IV, null, false);
        // 20 bytes leave a partial block in the cipher, so its final step fails
        assertThrows(RuntimeException.class, () -> decrypter.decrypt(new byte[20], 0, 20, 0, (byte) 23));
        // release is expected to remove the key even though the last decryption failed.
        decrypter.release();
        assertTrue(key.removed);
    }

    @Test
    void nullAndStreamCiphersKeepLengths() throws Exception {
        BulkCipher none = BulkCipher.create(ProtocolVersion.TLS12, CipherSuites.NULL_SUITE, null, null, null, true);
        // The null suite yields the shared nullInstance, and encrypting with it leaves both bytes
        // and length unchanged.
        assertSame(BulkCipher.nullInstance, none);
        byte[] buf = RECORD.clone();
        assertEquals(RECORD.length, none.encrypt(buf, 0, buf.length, (byte) 23));
        assertArrayEquals(RECORD, buf);

        byte[] cipherText = encrypt(ProtocolVersion.TLS12, RC4);
        // A stream cipher adds no bytes, so ciphertext and record lengths match, and decryption
        // restores the record in place.
        assertEquals(RECORD.length, cipherText.length);
        assertNotEquals(ByteBuffer.wrap(RECORD), ByteBuffer.wrap(cipherText));
        BulkCipher decrypter = cipher(ProtocolVersion.TLS12, RC4, false);
        assertEquals(RECORD.length, decrypter.decrypt(cipherText, 0, cipherText.length, 0, (byte) 23));
        assertArrayEquals(RECORD, cipherText);
        // With no blocks involved, 20 bytes suffice for 20 and 19 do not.
        assertTrue(decrypter.hasFullRecord(20, 20));
        assertFalse(decrypter.hasFullRecord(20, 19));
    }

    @Test
    void blockCipherNeedsWholeBlocks() throws Exception {
        BulkCipher tls10 = cipher(ProtocolVersion.TLS_1_0, AES_CBC, false);
        // For CBC the second length must be a whole number of 16-byte blocks reaching beyond the
        // first: 32 passes, 31 is not whole blocks and 16 is under 20. TLS 1.2 needs the explicit
        // IV's extra block, so 32 fails and 48 passes.
        assertTrue(tls10.hasFullRecord(20, 32));
        assertFalse(tls10.hasFullRecord(20, 31));
        assertFalse(tls10.hasFullRecord(20, 16));
        BulkCipher tls12 = cipher(ProtocolVersion.TLS12, AES_CBC, false);
        assertFalse(tls12.hasFullRecord(20, 32));
        assertTrue(tls12.hasFullRecord(20, 48));
    }

    @Test
    void disabledOrUnknownSuiteIsRefused() {
        CipherSuite disabled = new CipherSuite("TLS_DISABLED", "AES/CBC/NoPadding", 16, true, false);
        CipherSuite unknown = new CipherSuite("TLS_UNKNOWN", "NoSuchCipher/CBC/NoPadding", 16, true, true);
        // A suite marked not enabled and one whose transformation no provider knows are both
        // refused at create with NoSuchAlgorithmException.
        assertThrows(NoSuchAlgorithmException.class, () -> cipher(ProtocolVersion.TLS12, disabled, true));
        assertThrows(NoSuchAlgorithmException.class, () -> cipher(ProtocolVersion.TLS12, unknown, true));
    }
}
