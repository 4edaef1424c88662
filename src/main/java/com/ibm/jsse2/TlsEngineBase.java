/*
 * Declares what each subclass must supply: a block size, a status, sending a message and dumping
 * to a stream.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;

/**
 * What every TLS protocol engine offers.
 */
abstract class TlsEngineBase {

    abstract int getBlockSize();

    public abstract int getStatus();

    public abstract void sendMessage(TlsMessage msg) throws IOException;

    public abstract void dump(PrintStream out) throws IOException;
}
