/*
 * Wraps the JCA getInstance lookups the protocol code needs, so each call returns a fresh engine
 * from the installed providers and nothing is cached or shared between callers. Failures surface
 * as NoSuchAlgorithmException, the one checked exception every lookup declares.
 */
package com.ibm.jsse2;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;

/**
 * Looks up the JCA engines that the protocol uses.
 */
final class CipherFactory {

    private CipherFactory() {}

    /**
     * NoSuchPaddingException is rewrapped with the transformation as its message, so callers
     * handle a single exception type; for example, an unknown padding in "AES/CBC/Foo" surfaces as
     * NoSuchAlgorithmException.
     */
    static Cipher createCipher(String transformation) throws NoSuchAlgorithmException {
        try {
            return Cipher.getInstance(transformation);
        } catch (NoSuchPaddingException e) {
            throw new NoSuchAlgorithmException(transformation, e);
        }
    }

    static SecureRandom createRandom() {
        return new SecureRandom();
    }

    static Signature createSignature(String algorithm) throws NoSuchAlgorithmException {
        return Signature.getInstance(algorithm);
    }

    /**
     * Fixed standard names that every Java platform must provide.
     */
    static MessageDigest createMd5() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("MD5");
    }

    static MessageDigest createSha1() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-1");
    }

    static KeyPairGenerator getKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
        return KeyPairGenerator.getInstance(algorithm);
    }

    static KeyFactory getKeyFactory(String algorithm) throws NoSuchAlgorithmException {
        return KeyFactory.getInstance(algorithm);
    }

    static KeyAgreement getKeyAgreement(String algorithm) throws NoSuchAlgorithmException {
        return KeyAgreement.getInstance(algorithm);
    }
}
