/*
 * Declares one method, bitSize, through which a key reports its own size.
 */
package com.ibm.jsse2.util;

/**
 * A key that tells its own size.
 */
public interface SizedKey {
    int bitSize();
}
