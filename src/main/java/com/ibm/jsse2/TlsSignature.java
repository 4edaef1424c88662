package com.ibm.jsse2;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Signature and digest support for TLS.
 */
final class TlsSignature {
    private final static Debug debug;
    private final static String[] strings;

    static {
        strings = new String[5];
        strings[0] = decode(toChars(""));
        strings[1] = decode(toChars(""));
        strings[2] = decode(toChars(""));
        strings[3] = decode(toChars(""));
        strings[4] = decode(toChars(""));
        debug = Debug.getInstance(decode(toChars("")));
    }

  /** MessageDigest for MD5 (combined version) */
  private MessageDigest md5;
  /** MessageDigest for SHA1 (combined version) */
  private MessageDigest sha1;

  /** Whether the MD5 and SHA-1 digests are combined for the signature */
  boolean dualDigest = false;

  /** Indicate current state of the digest objects */
  private boolean digestsReset;

  /** Digital signature engine */
  private Signature signature;

  /**
   * Create a Signature according to the algorithm specified to the method.
   */
  TlsSignature(String signatureAlgorithm) throws NoSuchAlgorithmException {
    signature = CipherFactory.createSignature(signatureAlgorithm);
    if (signatureAlgorithm.equals(strings[3])) {
      dualDigest = true;
      md5 = CipherFactory.createMd5();
      sha1 = CipherFactory.createSha1();
      // Initially they do not store any intermediate digest values
      digestsReset = true;
    }
  }

  /**
   * Create a Signature according to the algorithm specified to the method.
   */
  TlsSignature(String signatureAlgorithm, ProtocolVersion protocolVersion) throws NoSuchAlgorithmException {
    signature = CipherFactory.createSignature(signatureAlgorithm);
    if (signatureAlgorithm.equals(strings[3]) && protocolVersion.rank < ProtocolVersion.TLS12.rank) {
      dualDigest = true;
      md5 = CipherFactory.createMd5();
      sha1 = CipherFactory.createSha1();
      // Initially they do not store any intermediate digest values
      digestsReset = true;
    }
  }

  /**
   * Specify the two digests to be used
   */
  void setDigests(MessageDigest md5, MessageDigest sha1) {
    this.md5 = md5;
    this.sha1 = sha1;
  }

  /**
   * Reset the saved states of the two digests
   */
  private void resetDigests() {
    if (!digestsReset) {
      md5.reset();
      sha1.reset();
      digestsReset = true;
    }
  }

  /**
   * Initialize the signature object for verifying TLS signatures with the specified public key.
   *
   * @param peerPublicKey The PublicKey whose signature we need to verify
   *
   * @exception InvalidKeyException If the key is invalid.
   */
  void initVerify(PublicKey peerPublicKey) throws InvalidKeyException {
    if (dualDigest) {
      resetDigests();
    }
    signature.initVerify(peerPublicKey);

    if (debug != null && Debug.isOn(strings[1]))
      System.out.println(strings[0] + peerPublicKey.getAlgorithm() + strings[4] + signature.getProvider());
  }

  /**
   * Initialize the signature object for signing TLS signatures with the specified private key.
   *
   * @param ownPrivateKey The PrivateKey whose signature we need to generate
   *
   * @exception InvalidKeyException If the key is invalid.
   */
  void initSign(PrivateKey ownPrivateKey) throws InvalidKeyException {
    if (dualDigest) {
      resetDigests();
    }
    signature.initSign(ownPrivateKey);

    if (debug != null && Debug.isOn(strings[1]))
      System.out.println(strings[0] + ownPrivateKey.getAlgorithm() + strings[2] + signature.getProvider());
  }

  /**
   * Initialize the signature object for signing TLS signatures with the specified private key.
   *
   * @param ownPrivateKey The PrivateKey whose signature we need to generate
   * @param random The SecureRandom to use for signing
   *
   * @exception InvalidKeyException If the key is invalid.
   */
  void initSign(PrivateKey ownPrivateKey, SecureRandom random) throws InvalidKeyException {
    if (dualDigest) {
      resetDigests();
    }
    signature.initSign(ownPrivateKey, random);

    if (debug != null && Debug.isOn(strings[1]))
      System.out.println(strings[0] + ownPrivateKey.getAlgorithm() + strings[2] + signature.getProvider());
  }

  /**
   * Updates the data to be signed or verified with an input byte.
   *
   * @param b The input byte
   *
   * @exception SignatureException If the object is not initialized properly, or if the signature algorithm is unable to
   *            process the input data provided.
   */
  void update(byte b) throws SignatureException {
    if (dualDigest) {
      // When called, the two digests store some data
      digestsReset = false;

      md5.update(b);
      sha1.update(b);
    } else {
      signature.update(b);
    }
  }

  /**
   * Updates the data to be signed or verified with bytes from the input buffer.
   *
   * @param b The input buffer
   *
   * @exception SignatureException If the object is not initialized properly, or if the signature algorithm is unable to
   *            process the input data provided.
   */
  void update(byte[] b) throws SignatureException {
    update(b, 0, b.length);
  }

  /**
   * Updates the data to be signed or verified with bytes from the input buffer at the specified offset and length.
   *
   * @param b The input buffer
   * @param offset The offset where the data starts
   * @param length The number of bytes to use from the buffer, starting from the offset
   *
   * @exception SignatureException If the object is not initialized properly, or if the signature algorithm is unable to
   *            process the input data provided.
   */
  void update(byte[] b, int offset, int length) throws SignatureException {
    if (dualDigest) {
      // When called, the two digests store some data
      digestsReset = false;

      md5.update(b, offset, length);
      sha1.update(b, offset, length);
    } else {
      signature.update(b, offset, length);
    }
  }

  /**
   * Returns the MD5 digest followed by the SHA-1 digest, or null when the digests are not combined.
   */
  private byte[] computeMd5Sha1() throws DigestException {
    if (!dualDigest)
      return null;

    byte[] hash = new byte[36];

    md5.digest(hash, 0, 16);
    sha1.digest(hash, 16, 20);

    digestsReset = true;

    return hash;
  }

  /**
   * Generates a signature for the data input so far. This method resets the internal state of this object back to the
   * state it was in when last initialised.
   *
   * @return A signature for the data updated so far
   *
   * @exception SignatureException If this method has been called without initializing the object properly, or if the
   *            signature was unable to be generated.
   */
  byte[] sign() throws SignatureException {
    if (dualDigest) {
      try {
        byte[] md5sha1 = computeMd5Sha1();
        signature.update(md5sha1);
      } catch (GeneralSecurityException e) {
        throw (SignatureException)new SignatureException().initCause(e);
      }
    }

    return signature.sign();
  }
  
  /**
   * Verifies a signature for the data so far against the signature bytes supplied. This method resets the internal
   * state of this object back to the state it was in when last initialised.
   *
   * @param signatureBytes Signature against which the verification should be carried out.
   *
   * @return <code>true</code> if the verification passed; <code>false</code> if not.
   *
   * @exception SignatureException If this method has been called without initializing the object properly, if the
   *            input signature data is improperly encoded, of the wrong type, if this signature algorithm is unable to
   *            process the input data provided, etc.
   */
  boolean verify(byte[] signatureBytes) throws SignatureException {
    return verify(signatureBytes, 0, signatureBytes.length);
  }

  /**
   * Verifies a signature for the data so far against the signature bytes supplied. This method resets the internal
   * state of this object back to the state it was in when last initialised.
   *
   * @param signatureBytes Signature against which the verification should be carried out.
   * @param offset The offset where the signature starts
   * @param length The number of bytes to use from the buffer, starting from the offset
   *
   * @return <code>true</code> if the verification passed; <code>false</code> if not.
   *
   * @exception SignatureException If this method has been called without initializing the object properly, if the
   *            input signature data is improperly encoded, of the wrong type, if this signature algorithm is unable to
   *            process the input data provided, etc.
   */
  boolean verify(byte[] signatureBytes, int offset, int length) throws SignatureException {
    if (dualDigest) {
      try {
        byte[] md5sha1 = computeMd5Sha1();
        signature.update(md5sha1);
      } catch (GeneralSecurityException e) {
        throw (SignatureException)new SignatureException().initCause(e);
      }
    }

    return signature.verify(signatureBytes, offset, length);
  }

    /**
     * First decoding step: a one-char string gets its char masked.
     */
    private static char[] toChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x33;
        }
        return cs;
    }

    /**
     * Second decoding step: XORs each char with a five-value key.
     */
    private static String decode(char[] cs) {
        int[] key = {93, 108, 75, 44, 51};
        int i = 0;
        while (i < cs.length) {
            cs[i] = (char) (cs[i] ^ key[i % 5]);
            i++;
        }
        return new String(cs).intern();
    }
}
