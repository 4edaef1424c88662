/*
 * Counts from zero; current encodes the count as 8 big-endian bytes, so 1 becomes seven zero bytes
 * followed by 0x01.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;

/**
 * The sequence number of the records of one direction of a connection.
 */
final class RecordSequence {
    private long number;

    /** The sequence number as 8 big-endian bytes. */
    byte[] current() {
        return ByteBuffer.allocate(8).putLong(number).array();
    }

    void increment() {
        number++;
    }
}
