/*
 * Protects SSL/TLS records for one direction of a connection by wrapping a single javax.crypto
 * Cipher and encrypting or decrypting records in place, either in byte arrays or in ByteBuffers.
 * create returns either the shared pass-through instance or a newly initialized one. The encrypt
 * and decrypt methods and their Buffer forms then branch on the cipher's algorithm name. On the
 * block or stream path, a random IV block is prepended from TLS 1.1 on and TLS padding is added or
 * checked. On the GCM path, the cipher is re-initialized for every record with a 12-byte nonce and
 * 13 bytes of additional data built from a per-instance sequence counter, which advances once per
 * successful record, so records must be handled in order.
 */
package com.ibm.jsse2;

import com.ibm.jsse2.CipherSuites.CipherSuite;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class represents the SSL/TLS 'bulk ciphers', including the
 * GCM authenticated encryption mode.
 */
final class BulkCipher {

    /**
     * Set in the static initializer. When it is null, every debug dump is skipped, and each dump
     * also needs Debug.isOn for its option.
     */
    private static final Debug debug;
    
    /**
     * Returned by create for the null suite. Its null cipher makes every encrypt and decrypt
     * method hand the data back unchanged.
     */
    static final BulkCipher nullInstance;	// sole instance of null cipher
    /**
     * Its rank selects the IV and padding rules, and its major and minor bytes go into the GCM
     * additional data.
     */
    private final ProtocolVersion version;
    /**
     * Null only when there is no real cipher. isNull and the early returns in encrypt and decrypt
     * test exactly this.
     */
    private final Cipher cipher;
    /**
     * Kept so the GCM methods can re-initialize the cipher for each record, and so release can
     * remove a P11Key.
     */
    private final SecretKey key;
    // block size of cipher, only for block ciphers
    private int blockSize;
    // Does the cipher require an explicit IV for each data block?
    private final boolean explicitIv;
    // To generate the explicit IV
    private SecureRandom random;

    // saved IV parameters; the IV is also the fixed part of the GCM nonce
    private AlgorithmParameterSpec paramSpec;
    /**
     * GCMParameterSpec takes the tag length in bits, hence the multiplication by 8 at each use.
     * Each GCM record is 8 explicit nonce bytes plus the ciphertext plus these 16 tag bytes.
     */
    static final int GMAC_TAG_LENGTH = 16; // Need a tag length of 128.
    /**
     * Created only for GCM ciphers at TLS 1.1 or later; the GCM methods call it without a null
     * check.
     */
    private RecordSequence sequence;

    /**
     * Construct a dummy instance for the null cipher.
     */
    private BulkCipher() {
	// With cipher left null, every data method takes its pass-through branch.
	key = null;
	cipher = null;
	explicitIv = false;
	version = ProtocolVersion.NONE;
    }

    /**
     * Non-GCM ciphers are initialized once here and then used with update across records, so CBC
     * chaining state carries from one record to the next. GCM ciphers are initialized here with an
     * empty IV and fixed additional data, and the real per-record init happens in the GCM methods.
     * Any failure other than NoSuchAlgorithmException, including an ExceptionInInitializerError,
     * is rethrown as NoSuchAlgorithmException with the suite appended.
     */
    private BulkCipher(ProtocolVersion version,
		       CipherSuite suite, SecretKey key,
		       IvParameterSpec iv, SecureRandom random,
		       boolean encrypt) throws NoSuchAlgorithmException {
	try {
	    this.version = version;

	    cipher = CipherFactory.createCipher(suite.cipherName);
	    this.key = key;
	    int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
	    explicitIv = suite.explicitIv;

	    if (random == null) {
		// The random source supplies the per-record IV blocks and GCM explicit nonce bytes.
		random = CipherFactory.createRandom();
	    }
	    this.random = random;

	    // If the specs are not specified, and zero value IV is really
	    // required, generate one for the cipher
	    if (iv == null
		    && suite.ivLength != 0
		    && mode == Cipher.DECRYPT_MODE
		    && version.rank >= ProtocolVersion.TLS_1_1.rank) {
		// From TLS 1.1 on, decrypt discards the first decrypted block, and in CBC only that block
		// depends on the initial IV, so a zero IV does not change the kept plaintext.
		iv = zeroIvSpec(suite.ivLength);
	    }
	    // The GCM methods later cast this to IvParameterSpec and use its bytes as the fixed front
	    // of every nonce.
	    paramSpec = iv;

	    if (!isGcmCipher(this.cipher)) {
		cipher.init(mode, key, iv, random);

		if (debug != null && Debug.isOn(strings[7])) {
		    System.out.println(strings[5] + suite.cipherName + strings[6] + cipher.getProvider());
		}
	    } else {
		byte[] initIV = {};
		byte[] aad = {0x01, 0x01, 0x01, 0x01, 0x01, 0x01};

		GCMParameterSpec gcmParamSpec = new GCMParameterSpec(GMAC_TAG_LENGTH * 8, initIV);
		cipher.init(mode, key, gcmParamSpec);
		cipher.updateAAD(aad, 0, aad.length);
	    }
	    // A block size of 0 here switches off IV insertion, padding and padding checks in all
	    // encrypt and decrypt paths.
	    blockSize = cipher.getBlockSize();
	    // a block size of 1 is treated like a stream cipher
	    if (blockSize == 1) {
		blockSize = 0;
	    }
	    
	    if ((version.rank >= ProtocolVersion.TLS_1_1.rank)
		    && isGcmCipher(this.cipher)) {
		// Only the GCM paths read or advance the sequence, because its number goes into their
		// additional data.
		sequence = new RecordSequence();
	    }
	} catch (NoSuchAlgorithmException e) {
	    throw e;
	} catch (Exception e) {
	    throw new NoSuchAlgorithmException( strings[8] + suite, e);
        } catch (ExceptionInInitializerError e) {
	    throw new NoSuchAlgorithmException( strings[8] + suite, e);
	}
    }

    /**
     * The enabled check comes first, so even the null suite must be enabled to obtain
     * nullInstance.
     */
    static BulkCipher create(ProtocolVersion version, CipherSuite suite,
			     SecretKey key, IvParameterSpec iv,
			     SecureRandom random, boolean encrypt)
	    throws NoSuchAlgorithmException {
	if (suite.enabled == false) {
	    throw new NoSuchAlgorithmException( strings[20] + suite);
	}
	if (suite == CipherSuites.NULL_SUITE) {
	    return nullInstance;
	}
	return new BulkCipher(version, suite, key, iv, random, encrypt);
    }

    // cache of zero IVs by size
    private static Hashtable<Integer, IvParameterSpec> ivCache;

    /**
     * Lazily creates the table and keeps one all-zero spec per size; every caller asking for a
     * given size gets the same spec object.
     */
    private static IvParameterSpec zeroIvSpec(int ivSize) {
	if (ivCache == null) {
	    ivCache = new Hashtable<Integer, IvParameterSpec>(5);
	}
	IvParameterSpec iv = ivCache.get(ivSize);
	if (iv == null) {
	    iv = new IvParameterSpec(new byte[ivSize]);
	    ivCache.put(ivSize, iv);
	}
	return iv;
    }

    /**
     * Encrypts len bytes at offset in place and returns the record length. buf must have room past
     * len for the IV block and padding. For example, with a 16-byte block at TLS 1.2 and len 37,
     * the IV makes 53 bytes and padding makes 64, which are encrypted in place and 64 is returned.
     */
    int encrypt(byte[] buf, int offset, int len, byte contentType) {
	if (cipher == null) {
	    return len;
	}

	if (isGcmCipher(this.cipher)) {
	    return encryptGcm(buf, offset, len, contentType);
	} else {
	    try {
		if (blockSize != 0) {
		    if (version.rank >= ProtocolVersion.TLS_1_1.rank) {
			// TLS v1.1 or later
			byte[] randomIV = new byte[blockSize];
			random.nextBytes(randomIV);
			// Shifts the data right by one block to make room for the IV; System.arraycopy handles
			// the overlapping ranges correctly.
			System.arraycopy(buf, offset, buf,
					 offset + randomIV.length, len);
			System.arraycopy(randomIV, 0, buf,
					 offset, randomIV.length);
			len += randomIV.length;
		    }
		    len = addPadding(buf, offset, len, blockSize);
		}

		if (debug != null && Debug.isOn(strings[10])) {
		    HexDumpEncoder hd = new HexDumpEncoder();
		    System.out.println(strings[13] + len);
		    dumpHexRange(hd, buf, offset, len);
		}

		// If the output count differs from len, the provider has held back bytes, which would
		// break the record length, so the code treats that as fatal.
		int k = cipher.update(buf, offset, len, buf, offset);
		if (k != len) {
		    throw new RuntimeException(strings[11] + cipher.getProvider().getName());
		}

		return k;
	    } catch (ShortBufferException e) {
		throw new ArrayIndexOutOfBoundsException(e.toString());
	    }
	}
    }

    /**
     * Encrypts the bytes from position to limit in place and grows the limit for the IV and
     * padding, so capacity must exceed the limit. contentType is unboxed only on the GCM path.
     */
    int encryptBuffer(ByteBuffer bb, Byte contentType) {
	int len = bb.remaining();
	if (cipher == null) {
	    bb.position(bb.limit());
	    return len;
	}
	
	if (isGcmCipher(this.cipher)) {
	    return encryptGcmBuffer(bb, contentType.byteValue());
	} else {
	    try {
		int pos = bb.position();
		if (blockSize != 0) {
		    if (version.rank >= ProtocolVersion.TLS_1_1.rank) {
			// TLS v1.1 or later
			byte[] randomIV = new byte[blockSize];
			random.nextBytes(randomIV);
			byte[] temp = null;
			int oldlimit = bb.limit();
			// An array-backed buffer is shifted directly, with positions offset by arrayOffset.
			// Otherwise the data goes through a temporary array and is written back one block
			// further on.
			if (bb.hasArray()) {
			    int offset = bb.arrayOffset();
			    byte[] buf = bb.array();
			    System.arraycopy(buf, pos + offset,
					     buf, pos + offset + randomIV.length, (oldlimit - pos));
			    bb.limit(oldlimit + randomIV.length);
			} else {
			    temp = new byte[(oldlimit - pos)];
			    bb.get(temp, 0, (oldlimit - pos));
			    bb.position(pos + randomIV.length);
			    bb.limit(oldlimit + randomIV.length);
			    bb.put(temp);
			}
			// Writes the IV at the old position, then rewinds so the padding step sees IV plus
			// data as the remaining bytes.
			bb.position(pos);
			bb.put(randomIV);
			bb.position(pos);
		    }
		    len = addPaddingBuffer(bb, blockSize);
		    // addPaddingBuffer leaves position at the end of the padding, so position is rewound
		    // before encryption.
		    bb.position(pos);
		}

		if (debug != null && Debug.isOn(strings[10])) {
		    HexDumpEncoder hd = new HexDumpEncoder();
		    System.out.println(strings[13] + len);
 		    dumpHexBuffer(hd, bb);
		    // Puts the position back in case the dump moved it.
		    bb.position(pos);
		}
		
		// The duplicate serves as the input view and bb as the output, both starting at pos, so
		// the update writes over its own input. Afterward both must have advanced by the same
		// amount.
		ByteBuffer inputBuffer = bb.duplicate();
		int k = cipher.update(inputBuffer, bb);
		if (bb.position() != inputBuffer.position()) {
		    throw new RuntimeException(strings[33]);
		}
		if (k != len) {
		    throw new RuntimeException(strings[11] + cipher.getProvider().getName());
		}

		return k;
	    } catch (ShortBufferException e) {
		RuntimeException exc = new RuntimeException(e.toString());
		exc.initCause(e);
		throw exc;
	    }
	}
    }

    /**
     * Protects position to limit as one GCM record. It writes the 8 explicit bytes, the ciphertext
     * and the 16-byte tag back starting at pos, and leaves position and limit at the end. For
     * example, a 100-byte payload becomes 124 bytes, and capacity must allow that.
     */
    int encryptGcmBuffer(ByteBuffer bb, byte contentType) {
	int pos = bb.position();
	int len = bb.remaining();
	int lim = bb.limit();
	byte[] explicitIV = new byte[8];
	random.nextBytes(explicitIV);
	// The current number is read now and advanced only after success, so this record's additional
	// data carries its own number.
	byte[] sequenceNo = this.sequence.current();
	byte[] aad = buildAad(sequenceNo, contentType, len);
	byte[] iv = ((IvParameterSpec) this.paramSpec).getIV();
	// The nonce is the saved fixed IV followed by the 8 random bytes sent in the clear at the
	// front of the record.
	byte[] nonce = buildNonce(iv, explicitIV);
 	byte[] payloadText = new byte[(lim - pos)];
 	for (int i = 0; i < payloadText.length; i++) {
	    payloadText[i] = bb.get((pos + i));
	}
	
	if (debug != null && Debug.isOn(strings[10])) {
	    HexDumpEncoder hd = new HexDumpEncoder();
	    System.out.println(strings[27]);
	    System.out.println(strings[25]);
	    dumpHex(hd, nonce);
	    System.out.println(strings[28]);
	    dumpHex(hd, aad);
	    System.out.println(strings[30] + len);
	    dumpHex(hd, payloadText);
	}
	
 	byte[] cipherText = new byte[(lim - pos) + GMAC_TAG_LENGTH];
	GCMParameterSpec gcmParamSpec = new GCMParameterSpec(GMAC_TAG_LENGTH * 8, nonce);
	try {
	    // Each record has its own nonce, so the cipher is initialized again with the new
	    // GCMParameterSpec before every record.
	    this.cipher.init(Cipher.ENCRYPT_MODE, this.key, gcmParamSpec);
	    this.cipher.updateAAD(aad, 0, aad.length);
	    this.cipher.doFinal(payloadText, 0, payloadText.length, cipherText, 0);

	    if (debug != null && Debug.isOn(strings[10])) {
		HexDumpEncoder hd = new HexDumpEncoder();
		System.out.println(strings[32]);
		dumpHex(hd, cipherText);
	    }
	} catch (Exception e) {
	    // On failure, the exception is thrown before the increment below, so the sequence number
	    // is not consumed.
	    throw new RuntimeException(strings[29] + e.getMessage()); 
	}
	byte[] recordText = new byte[cipherText.length + explicitIV.length];
	System.arraycopy(explicitIV, 0, recordText, 0, explicitIV.length);
	System.arraycopy(cipherText, 0, recordText, explicitIV.length, cipherText.length);

	this.sequence.increment();
	int newLen = pos + recordText.length;
	bb.limit(newLen);
	bb.position(pos);
	bb.put(recordText, 0, recordText.length);
	bb.position(newLen);
	return recordText.length;
    }

    /**
     * Decrypts in place and returns the plaintext length, without padding and, from TLS 1.1 on,
     * without the leading IV block. tagLen is the MAC length that the padding check must leave
     * room for; the GCM path does not use it.
     */
    int decrypt(byte[] buf, int offset, int len, int tagLen, byte contentType)
	    throws BadPaddingException {
	if (cipher == null) {
	    return len;
	}
	
	if (isGcmCipher(this.cipher)) {
	    return decryptGcm(buf, offset, len, contentType);
	} else {
	    try {
		int k = cipher.update(buf, offset, len, buf, offset);
		if (k != len) {
		    throw new RuntimeException(strings[11] + cipher.getProvider().getName());
		}
		
		if (debug != null && Debug.isOn(strings[10])) {
		    HexDumpEncoder hd = new HexDumpEncoder();
		    dumpHexRange(hd, buf, offset, k);
		}
		
		if (blockSize != 0) {
		    // Returns the length before the padding and throws BadPaddingException on bad padding.
		    k = checkPadding(buf, offset, k, tagLen, blockSize,
				     version);
		    
		    if (version.rank >= ProtocolVersion.TLS_1_1.rank) {
			// At least one whole block must remain to be removed as the IV.
			if (k < blockSize) {
			    throw new BadPaddingException(strings[9]);
			}
			// remove the leading IV block in place
			System.arraycopy(buf, offset + blockSize,
					 buf, offset, k - blockSize);
			k -= blockSize;
		    }
		}
		return k;
	    } catch (ShortBufferException e) {
		throw new ArrayIndexOutOfBoundsException(e.toString());
	    }
	}
    }

    /**
     * Same rules as decrypt, for position to limit. On every return path, position equals limit
     * and the plaintext starts at the original position.
     */
    int decryptBuffer(ByteBuffer bb, int tagLen, byte contentType)
	    throws BadPaddingException {
	int len = bb.remaining();
	if (cipher == null) {
	    bb.position(bb.limit());
	    return len;
	}
	
	if (isGcmCipher(this.cipher)) {
	    return decryptGcmBuffer(bb, contentType);
	} else {
	    try {
		int pos = bb.position();
		ByteBuffer inputBuffer = bb.duplicate();
		// Decrypts in place through a duplicate input view, as in encryptBuffer.
		int k = cipher.update(inputBuffer, bb);
		if (k != len) {
		    throw new RuntimeException(strings[11] + cipher.getProvider().getName());
		}
		
		if (debug != null && Debug.isOn(strings[10])) {
		    try {
		        HexDumpEncoder hd = new HexDumpEncoder();
			System.out.println(strings[23] + k);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Dumps from the original position through a duplicate so bb itself is not moved.
			hd.encodeBuffer(bb.duplicate().position(pos), baos);
			System.out.println(baos.toString(strings[3]));
		    } catch (IOException e) {}
		}
		
		if (blockSize != 0) {
		    bb.position(pos);
		    // On success this sets position and limit to the end of the unpadded data, and the IV
		    // removal below relies on that limit.
		    k = checkPaddingBuffer(bb, tagLen, blockSize, version);
		    
		    if (version.rank >= ProtocolVersion.TLS_1_1.rank) {
			if (k < blockSize) {
			    throw new BadPaddingException(strings[9]);
			}
			byte[] temp = null;
			// remove the leading IV block in place
			int oldlimit = bb.limit();
			// Moves the data one block toward pos over the IV, in the array directly or through a
			// copy, and shortens the limit by one block.
			if (bb.hasArray()) {
			    int offset = bb.arrayOffset();
			    byte[] buf = bb.array();
			    System.arraycopy(buf, pos + offset + blockSize, buf,
					     pos + offset, oldlimit - pos - blockSize);
			    bb.limit(oldlimit - blockSize);
			} else {
			    temp = new byte[oldlimit - pos - blockSize];
			    bb.position(pos + blockSize);
			    bb.get(temp);
			    bb.position(pos);
			    bb.put(temp);
			    bb.limit(oldlimit - blockSize);
			}
			bb.position(bb.limit());
			k -= blockSize;
		    }
		}
		return k;
	    } catch (ShortBufferException e) {
		RuntimeException exc = new RuntimeException(e.toString());
		exc.initCause(e);
		throw exc;
	    }
	}
    }

    /**
     * Appends pad bytes, each holding pad minus 1, with the last one doubling as the length byte,
     * so the result is the next block multiple strictly above len. For example, with a 16-byte
     * block, len 53 gives 64 (11 bytes of value 10), len 47 gives 48 (one 0 byte), and len 48
     * gives 64 (16 bytes of value 15).
     */
    private static int addPadding(byte[] buf, int offset, int len, int blockSize) {
	int newlen = len + 1;	// 1 pad length byte
	if (newlen % blockSize != 0) {
	    int x = newlen + (blockSize - 1);
	    newlen = x - x % blockSize;
	}
	byte pad = (byte)(newlen - len);
	// Checked before anything is written, so buf is untouched when it is too short.
	if (buf.length < newlen + offset) {
	    throw new IllegalArgumentException( strings[12]);
	}
	int n = offset + len;
	for (int i = 0; i < pad; i++) {
	    buf[n++] = (byte)(pad - 1);
	}
	return newlen;
    }

    /**
     * Applies the same padding rule to the remaining bytes. It first raises the limit so the
     * absolute puts past the old limit are allowed, and leaves position and limit both at the end
     * of the padding.
     */
    private static int addPaddingBuffer(ByteBuffer bb, int blockSize) {
	int len = bb.remaining();
	int pos = bb.position();
	int newlen = len + 1;
	if (newlen % blockSize != 0) {
	    int x = newlen + (blockSize - 1);
	    newlen = x - x % blockSize;
	}
	byte pad = (byte)(newlen - len);
	bb.limit(pos + newlen);
	int n = pos + len;
	for (int i = 0; i < pad; i++) {
	    bb.put(n++, (byte)(pad - 1));
	}
	bb.position(n);
	bb.limit(n);
	return newlen;
    }

    // returns a pair of ints: first counts mismatches; second counts matches
    private static int[] countMatches(byte[] buf, int offset, int n,
	   byte match) {
	// With n of zero, the inner loop would never advance i and the outer loop would never end, so
	// that case is refused.
	if (n <= 0) {
	    throw new RuntimeException(strings[24]);
	}

	// The loop makes exactly 257 comparisons whatever n is, cycling over the n bytes, so the work
	// does not depend on the pad length. The counts can therefore exceed n, and mismatches is zero
	// only if every one of the n bytes equals match.
	int maxTimes = 256;
	int mismatches = 0;
	int matches = 0;
	for (int i = 0; i <= maxTimes; ) {
	    for (int k = 0; (k < n) && (i <= maxTimes); k++, i++) {
		if (buf[offset + k] != match) {
		    ++mismatches;
		} else {
		    ++matches;
		}
	    }
        }
	
	return new int[] { mismatches, matches };
    }

    // returns a pair of ints: first counts mismatches; second counts matches
    private static int[] countMatchesBuffer(ByteBuffer bb, byte match) {
	// An empty buffer would never advance i, so it is refused for the same reason as in
	// countMatches.
	if (!bb.hasRemaining()) {
	    throw new RuntimeException(strings[22]);
	}

	int mismatches = 0;
	int matches = 0;
	int maxTimes = 256;
	// The mark lets reset return each pass to the same start; both callers pass duplicates, so the
	// caller's buffer does not move.
	bb.mark();
	for (int i = 0; i <= maxTimes; ) {
	    for (; bb.hasRemaining() && (i <= maxTimes); i++) {
		if (bb.get() != match) {
		    ++mismatches;
		} else {
		    ++matches;
		}
	    }
	    bb.reset();
        }
	
	return new int[] { mismatches, matches };
    }

    // returns the new data length, or throws an Exception
    private static int checkPadding(byte[] buf, int offset, int len,
	    int tagLen, int blockSize, ProtocolVersion protocolVersion)
	    throws BadPaddingException {
	// The last byte gives the pad value, and padLen also counts that byte. For example, len 64
	// ending in 10 gives padLen 11 and newlen 53.
	int padOfs = offset + len - 1;

	int padDigit = buf[padOfs] & 0x0FF;
	int padLen = padDigit + 1;
	int newlen = len - padLen;

	if (newlen - tagLen < 0) {
	    // count the matches anyway before failing
	    countMatches(buf, offset, len, (byte)(padDigit & 0x0FF));
	    throw new BadPaddingException(strings[0] + padDigit);
	}

	// Counts over the padLen trailing bytes, including the length byte itself, which always
	// matches.
	int[] results = countMatches(buf, offset + newlen,
		padLen, (byte)(padDigit & 0x0FF));
	// From TLS 1.0 on, every pad byte must equal the pad value; lower versions only require the
	// pad value to be at most blockSize.
	if (protocolVersion.rank >= ProtocolVersion.TLS_1_0.rank) {
	    if (results[0] != 0) {
		throw new BadPaddingException(strings[2]);
	    }
	} else {
	    if (padDigit > blockSize) {
		throw new BadPaddingException(strings[1]);
	    }
	}

	return newlen;
    }

    // returns the new data length, or throws an Exception
    private static int checkPaddingBuffer(ByteBuffer bb, int tagLen,
	    int blockSize, ProtocolVersion protocolVersion)
	    throws BadPaddingException {
	// Reads with absolute gets so position does not move until success, when position and limit
	// are both set to pos plus newlen.
	int len = bb.remaining();
	int pos = bb.position();
	int padOfs = pos + len - 1;

	int padDigit = bb.get(padOfs) & 0x0FF;
	int padLen = padDigit + 1;
	int newlen = len - padLen;

	if (newlen - tagLen < 0) {
	    countMatchesBuffer(bb.duplicate(), (byte)(padDigit & 0x0FF));
	    throw new BadPaddingException(strings[0] + padDigit);
	}

	ByteBuffer pd = bb.duplicate();
	pd.position(pos + newlen);

	int[] results = countMatchesBuffer(pd, (byte)(padDigit & 0x0FF));
	if (protocolVersion.rank >= ProtocolVersion.TLS_1_0.rank) {
	    if (results[0] != 0) {
		throw new BadPaddingException(strings[2]);
	    }
	} else {
	    if (padDigit > blockSize) {
		throw new BadPaddingException(strings[1]);
	    }
	}

	bb.position(pos + newlen);
	bb.limit(pos + newlen);
	return newlen;
    }

    /**
     * Returns null on any exception, including on an instance with no cipher, so callers must
     * check for null.
     */
    byte[] finishBytes(byte[] buf) {
	try {
	    return cipher.doFinal(buf);
	} catch (Exception e) {
	    return null;
   	}
    }

    /**
     * Ends the cipher with doFinal, then calls rm on the key if it is a P11Key. Every Exception is
     * swallowed, so the method never throws one.
     */
    void release() {
        try {
           if (cipher != null) {
              try { cipher.doFinal(); } catch (Exception e) {}
           }
            if (key != null) {
        	if ((key instanceof P11Key)) {
                    if (debug != null && Debug.isOn(strings[7])) {
			System.out.println(strings[21]);
                    }
        	    ((P11Key) key).rm();
        	}
            }
        }
        catch (Exception e) {}
    }
    
    boolean getExplicitIv() {
	return explicitIv;
    }

    boolean isNull() {
	// True when there is no cipher, as for nullInstance.
	return (cipher == null);
    }
    
    /**
     * Decides whether <code>remaining</code> bytes can hold a full record
     * with a tag of <code>tagLen</code> bytes. For ciphers with an explicit
     * IV the length must be a multiple of the block size and leave room for
     * the padding byte and, from TLS 1.1 on, one more block for the IV.
     */
    boolean hasFullRecord(int tagLen, int remaining) {
	if (!this.explicitIv) {
            // if the cipher does not require an explicit IV, then we know the record
            // exists if the remaining (pos->lim) data >= tagLen
            return (remaining >= tagLen);
        }

	// For example, with a 16-byte block, tagLen 20 and TLS 1.2, minLength is 21 plus 16, which is
	// 37. So 48 remaining bytes pass, 32 fail, and 40 fails for not being a block multiple.
	if ((remaining % this.blockSize) == 0) {
	    // Make sure the payloadlength is a block-size multiple
	    int minLength = tagLen + 1;
	    if (minLength < this.blockSize)
		minLength = this.blockSize;

	    if (version.rank >= ProtocolVersion.TLS_1_1.rank) {
                // TLS 1.1 and later also carry one block of explicit IV data
                minLength = minLength + this.blockSize;
            }

	    return remaining >= minLength;
	}

	return false;
    }
    
    /**
     * Array form of encryptGcmBuffer. It copies the input out first because the output is 24 bytes
     * longer and is written back at offset, so buf needs len plus 24 bytes from offset. It returns
     * that total.
     */
    private int encryptGcm(byte[] buf, int offset, int len, byte contentType) {
	byte[] inText = new byte[len];
	System.arraycopy(buf, offset, inText, 0, len);
	byte[] explicitIV = new byte[8];
	random.nextBytes(explicitIV);
	byte[] sequenceNo = this.sequence.current();
	byte[] aad = buildAad(sequenceNo, contentType, len);
	byte[] iv = ((IvParameterSpec) this.paramSpec).getIV();
	byte[] nonce = buildNonce(iv, explicitIV);
	
	if (debug != null && Debug.isOn(strings[10])) {
	    HexDumpEncoder hd = new HexDumpEncoder();
	    System.out.println(strings[27]);
	    System.out.println(strings[25]);
	    dumpHex(hd, nonce);
	    System.out.println(strings[28]);
 	    dumpHex(hd, aad);
	    System.out.println(strings[30] + len);
	    dumpHex(hd, inText);
	}
	
	byte[] cipherText = new byte[len + GMAC_TAG_LENGTH];
	GCMParameterSpec gcmParamSpec = new GCMParameterSpec(GMAC_TAG_LENGTH * 8, nonce);
	try {
	    this.cipher.init(Cipher.ENCRYPT_MODE, this.key, gcmParamSpec);
	    if (debug != null && Debug.isOn(strings[7])) {
		System.out.println(strings[5] + cipher.getAlgorithm() + strings[6] + cipher.getProvider());
	    }
	    this.cipher.updateAAD(aad, 0, aad.length);
	    this.cipher.doFinal(inText, 0, len, cipherText, 0);
	} catch (Exception e) {
	    throw new RuntimeException(strings[29] + e.getMessage()); 
	}
	
	int totalLen = len + GMAC_TAG_LENGTH + explicitIV.length;
	byte[] recordText = new byte[totalLen];
	System.arraycopy(explicitIV, 0, recordText, 0, explicitIV.length);
	System.arraycopy(cipherText, 0, recordText, explicitIV.length, cipherText.length);
	// Overwrites the plaintext area, and 24 bytes past it, with the explicit bytes, ciphertext and
	// tag.
	System.arraycopy(recordText, 0, buf, offset, recordText.length);
	
	if (debug != null && Debug.isOn(strings[10])) {
	    HexDumpEncoder hd = new HexDumpEncoder();
	    System.out.println(strings[26] + cipherText.length);
	    dumpHex(hd, cipherText);
	}
	
	this.sequence.increment();
	return totalLen;
    }
    
    /**
     * Splits position to limit into 8 explicit nonce bytes, the ciphertext and the 16-byte tag.
     * The additional data uses the plaintext length, so a different sequence number or content
     * type makes the tag check in doFinal fail, and that surfaces as RuntimeException. On success,
     * the plaintext is written from pos and the limit shrinks to its end.
     */
    private int decryptGcmBuffer(ByteBuffer bb, byte contentType) {
	
	int pos = bb.position();
	int lim = bb.limit();
	// The 24-byte minimum keeps payloadLen at zero or above; an empty plaintext is accepted.
	if (lim - pos < 8 + GMAC_TAG_LENGTH) {
	    throw new RuntimeException(strings[15] + (lim - pos));
	}
	byte[] explicitIV = new byte[8];
	for (int i = 0; i < 8; i++) {
	    explicitIV[i] = bb.get(pos + i);
	}

	byte[] iv = ((IvParameterSpec) this.paramSpec).getIV();
	byte[] nonce = buildNonce(iv, explicitIV);

	int payloadLen = lim - pos - explicitIV.length - GMAC_TAG_LENGTH;
	byte[]aad = buildAad(sequence.current(), contentType, payloadLen);
	byte[] cipherText = new byte[payloadLen + GMAC_TAG_LENGTH];
	byte[] plainText = new byte[payloadLen];
	for (int i = 0; i < cipherText.length; i++) {
	    cipherText[i] = bb.get(pos + explicitIV.length + i);
	}
	try {
	    GCMParameterSpec gcmParamSpec = new GCMParameterSpec(GMAC_TAG_LENGTH * 8, nonce);
	    this.cipher.init(Cipher.DECRYPT_MODE, this.key, gcmParamSpec);
	    if (debug != null && Debug.isOn(strings[7])) {
		System.out.println(strings[5] + cipher.getAlgorithm() + strings[6] + cipher.getProvider());
	    }
	    this.cipher.updateAAD(aad, 0, aad.length);
	    this.cipher.doFinal(cipherText, 0, cipherText.length, plainText, 0);
	} catch (Exception e) {
	    throw new RuntimeException(strings[15] + e.getMessage()); 
	}

	if (debug != null && Debug.isOn(strings[10])) {
	    HexDumpEncoder hd = new HexDumpEncoder();
	    System.out.println(strings[14]);
	    System.out.println(strings[19]);
	    dumpHex(hd, nonce);
	    System.out.println(strings[18]);
 	    dumpHex(hd, aad);
	    System.out.println(strings[17] + plainText.length);
	    dumpHex(hd, plainText);
	}

	// The absolute gets left position at pos, so this relative put writes the plaintext at the
	// record start.
	bb.put(plainText, 0, plainText.length);
	bb.limit(pos + plainText.length);
	sequence.increment();
	return plainText.length;
    }
    
    /**
     * Array form of decryptGcmBuffer. It returns len minus 24, with the plaintext copied to
     * offset. A failed tag check surfaces as RuntimeException rather than BadPaddingException.
     */
    private int decryptGcm(byte[] buf, int offset, int len, byte contentType)
		throws BadPaddingException {
	if (len < 8 + GMAC_TAG_LENGTH) {
	    throw new RuntimeException(strings[15] + len);
	}
	byte[] expanded = new byte[len];
	System.arraycopy(buf, offset, expanded, 0, len);
	byte[] explicitIV = new byte[8];
	System.arraycopy(expanded, 0, explicitIV, 0, explicitIV.length);
	byte[] iv = ((IvParameterSpec) this.paramSpec).getIV();
	byte[] nonce = buildNonce(iv, explicitIV);
	byte[] cipherText = new byte[expanded.length - explicitIV.length];
	System.arraycopy(expanded, explicitIV.length, cipherText, 0, cipherText.length);
	byte[] aad = buildAad(sequence.current(), contentType, (cipherText.length - GMAC_TAG_LENGTH));
	byte[] plainText = new byte[cipherText.length - GMAC_TAG_LENGTH];

	if (debug != null && Debug.isOn(strings[10])) {
	    HexDumpEncoder hd = new HexDumpEncoder();
	    System.out.println(strings[14]);
	    System.out.println(strings[19]);
	    dumpHex(hd, nonce);
	    System.out.println(strings[18]);
 	    dumpHex(hd, aad);
	    System.out.println(strings[16] + cipherText.length);
	    dumpHex(hd, cipherText);
	}
	
	try {
	    GCMParameterSpec gcmParamSpec = new GCMParameterSpec(GMAC_TAG_LENGTH * 8, nonce);
	    this.cipher.init(Cipher.DECRYPT_MODE, this.key, gcmParamSpec);
	    if (debug != null && Debug.isOn(strings[7])) {
		System.out.println(strings[5] + cipher.getAlgorithm() + strings[6] + cipher.getProvider());
	    }
	    this.cipher.updateAAD(aad, 0, aad.length);
	    this.cipher.doFinal(cipherText, 0, cipherText.length, plainText, 0);
	} catch (Exception e) {
	    throw new RuntimeException(strings[15] + e.getMessage()); 
	}

	if (debug != null && Debug.isOn(strings[10])) {
	    HexDumpEncoder hd = new HexDumpEncoder();
	    System.out.println(strings[17] + plainText.length);
	    dumpHex(hd, plainText);
	}

	int textLength = len - explicitIV.length - GMAC_TAG_LENGTH;	// len minus explicitIV minus tag
	System.arraycopy(plainText, 0, buf, offset, plainText.length);
	this.sequence.increment();
	return textLength;
    }
    
    /**
     * The cipher's algorithm string, compared case-insensitively with one table entry, decides the
     * GCM path on every call, independent of the suite.
     */
    private boolean isGcmCipher(Cipher cipher) {
	return cipher.getAlgorithm().equalsIgnoreCase(strings[31]);
    }
    
    /**
     * Builds 13 bytes: the sequence number from index 0 (it must be 8 bytes for the layout to
     * hold), the type at 8, major and minor at 9 and 10, and the length big-endian at 11 and 12.
     * For example, dataLen 300 gives 0x01 then 0x2C.
     */
    private byte[] buildAad (byte[] sequenceNo, byte contentType, int dataLen) {
	byte[] aad = new byte[13];
	System.arraycopy(sequenceNo, 0, aad, 0, sequenceNo.length);
	aad[8] = contentType;
	aad[9] = this.version.major;
	aad[10] = this.version.minor;
	aad[aad.length - 2] = (byte) (dataLen >> 8);
	aad[aad.length - 1] = (byte) (dataLen);
	return aad;
    }
    
    /**
     * The nonce is 12 bytes, with the fixed IV first and the 8 explicit bytes after it. A fixed IV
     * longer than 4 bytes makes the second copy throw, and a shorter one leaves zero bytes at the
     * end.
     */
    private byte[] buildNonce(byte[] iv, byte[] explicitIV) {
	byte[] nonce = new byte[12];
	int readPtr = 0;
	int fixedIvLen = iv.length;
	System.arraycopy(iv, 0, nonce, readPtr, fixedIvLen);
	readPtr += fixedIvLen;
	System.arraycopy(explicitIV, 0, nonce, readPtr, 8);
	return nonce;
    }
    
    private static void dumpHex(HexDumpEncoder hd, byte[] bytes) {
	ByteArrayOutputStream  baos = new ByteArrayOutputStream();
	// A null array prints a table entry in place of a dump.
	if (bytes == null) {
	    System.out.println(strings[4]);
 	} else {
	    try {
		hd.encodeBuffer(bytes, baos);
		System.out.println(baos.toString(strings[3]));
		baos.reset();
	    } catch (IOException e) {}
	}
    }
    
    private static void dumpHexRange(HexDumpEncoder hd, byte[] buf, int offset, int len) {
	// Copies the range out so only those bytes are dumped.
	byte[] dump = new byte[(len)];
	System.arraycopy(buf, offset, dump, 0, len);
	dumpHex(hd, dump);
    }
    
    private static void dumpHexBuffer(HexDumpEncoder hd, ByteBuffer bb) {
	ByteArrayOutputStream  baos = new ByteArrayOutputStream();
	// Tests the limit rather than the remaining bytes when deciding that there is nothing to dump.
	if (bb.limit() == 0) {
	    System.out.println(strings[4]);
	} else {
	    try {
		hd.encodeBuffer(bb, baos);
		System.out.println(baos.toString(strings[3]));
		baos.reset();
	    } catch (IOException e) {}
	}
    }

    /**
     * Messages and debug option names are indexed by fixed positions throughout the class. They
     * are filled in the static initializer before any instance exists.
     */
    private static final String[] strings;

    static {
        // Each of the 34 entries passes through Decode and then decodeString; these indices must
        // match every strings[...] use above.
        String[] decoded = new String[34];
        decoded[0] = decodeString(Decode(""));
        decoded[1] = decodeString(Decode(""));
        decoded[2] = decodeString(Decode(""));
        decoded[3] = decodeString(Decode(""));
        decoded[4] = decodeString(Decode(""));
        decoded[5] = decodeString(Decode(""));
        decoded[6] = decodeString(Decode(""));
        decoded[7] = decodeString(Decode(""));
        decoded[8] = decodeString(Decode(""));
        decoded[9] = decodeString(Decode(""));
        decoded[10] = decodeString(Decode(""));
        decoded[11] = decodeString(Decode(""));
        decoded[12] = decodeString(Decode(""));
        decoded[13] = decodeString(Decode(""));
        decoded[14] = decodeString(Decode(""));
        decoded[15] = decodeString(Decode(""));
        decoded[16] = decodeString(Decode(""));
        decoded[17] = decodeString(Decode(""));
        decoded[18] = decodeString(Decode(""));
        decoded[19] = decodeString(Decode(""));
        decoded[20] = decodeString(Decode(""));
        decoded[21] = decodeString(Decode(""));
        decoded[22] = decodeString(Decode(""));
        decoded[23] = decodeString(Decode(""));
        decoded[24] = decodeString(Decode(""));
        decoded[25] = decodeString(Decode(""));
        decoded[26] = decodeString(Decode(""));
        decoded[27] = decodeString(Decode(""));
        decoded[28] = decodeString(Decode(""));
        decoded[29] = decodeString(Decode(""));
        decoded[30] = decodeString(Decode(""));
        decoded[31] = decodeString(Decode(""));
        decoded[32] = decodeString(Decode(""));
        decoded[33] = decodeString(Decode(""));
        strings = decoded;
        // Built only after the table is filled. The private constructor touches neither the table
        // nor debug.
        nullInstance = new BulkCipher();
        // Assigned last. If getInstance yields null, all debug output stays off.
        debug = Debug.getInstance(decodeString(Decode("")));
    }

    private static char[] Decode(String s) {
	// The loop body runs once: any length other than 1 returns the characters unchanged, and a
	// length of exactly 1 leaves the loop for the masking below.
	char[] chars = s.toCharArray();
	int length;
	do {
	    length = chars.length;
	    if (length != 1) {
		return chars;
	    }
	} while (length == 0);
	// a one-character string gets an extra mask on its only character
	chars[0] ^= 0x2f;
	return chars;
    }

    private static String decodeString(char[] chars) {
	// XORs each character in place with a key character chosen by its index modulo 5, then returns
	// the interned string. Applying it twice gives back the input, since XOR undoes itself.
	int i = 0;
	while (i < chars.length) {
	    char c1 = chars[i];
	    char c2;
	    switch (i % 5) {
		case 0: c2 = 'Q'; break;
		case 1: c2 = 'f'; break;
		case 2: c2 = '2'; break;
		case 3: c2 = '['; break;
		default: c2 = '/'; break;
	    }
	    chars[i] = (char) (c1 ^ c2);
	    i++;
	}
	return new String(chars).intern();
    }
}
