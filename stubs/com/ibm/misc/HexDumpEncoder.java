/*
 * Stand-in for the host JDK's hex dump encoder; hands on to sun.security.util.HexDumpEncoder.
 */
package com.ibm.misc;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class HexDumpEncoder {
    private final sun.security.util.HexDumpEncoder encoder = new sun.security.util.HexDumpEncoder();

    public void encodeBuffer(byte[] bytes, OutputStream out) throws IOException {
        encoder.encodeBuffer(bytes, out);
    }

    public void encodeBuffer(ByteBuffer buffer, OutputStream out) throws IOException {
        encoder.encodeBuffer(buffer, out);
    }
}
