/*
 * Wraps a byte array as a value with content-based equality, hashing and a brace-delimited text
 * form. An instance is built from fresh bytes of a RandomBytesGenerator, as an empty array, or
 * around a caller's array without copying. Only copyBytes hands out a copy.
 */
package com.ibm.jsse2;

import java.security.SecureRandom;

/**
 * An OpaqueBytes represents a series of 8-bit values, just like
 * an array of bytes.  Stores references to the respective objects
 * directly (doesn't copy).
 */
final class OpaqueBytes {
    /**
     * Shared with whoever supplied it to the byte[] constructor, so their later changes show
     * through.
     */
    private byte[] bytes;

    private final static String separator;

    static {
        char[] chars = "".toCharArray();
        // Each character is XORed with a key that cycles through 81, 64, 70, 82 and 127 by
        // position modulo five, and the result is interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 127;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        separator = new String(chars).intern();
    }

    OpaqueBytes(boolean generate, SecureRandom s) {
        if (generate) {
            bytes = new RandomBytesGenerator(s).randomBytes;
        } else {
            bytes = new byte[0];
        }
    }

    OpaqueBytes(byte[] b) {
        bytes = b;
    }

    int length() {
        return bytes.length;
    }

    byte[] copyBytes() {
        return bytes.clone();
    }

    @Override
    public String toString() {
        // Values print unsigned with the separator between them: bytes {-1, 2} render as "{255",
        // the separator, then "2}". An empty array renders as "{}".
        int l = bytes.length;
        StringBuffer sb = new StringBuffer(2*l + 10);
        sb.append("{");
        for (int i = 0; i < l; i++) {
            sb.append(0xFF & bytes[i]);  // unsigned
            if (i != l-1)
                sb.append(separator);
        }
        sb.append("}");
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Sums the signed byte values, so equal contents always give equal hashes; {1, -1} and {}
        // both hash to 0.
        int val = 0;
        for (int i = 0; i < bytes.length; i++) {
            val += bytes[i];
        }
        return val;
    }

    @Override
    public boolean equals(Object o) {
        if (! (o instanceof OpaqueBytes)) {
            return false;
        }
        OpaqueBytes o2 = (OpaqueBytes) o;
        // Compares against a copy of the other array, so each equals call allocates an array as
        // long as the other's contents.
        byte[] b2 = o2.copyBytes();
        if (b2.length != bytes.length) {
            return false;
        }
        for (int i = 0; i < bytes.length; i++) {
            if (b2[i] != bytes[i]) {
                return false;
            }
        }
        return true;
    }

}
