package com.ibm.jsse2;

/**
 * A message of the TLS protocol.
 */
public abstract class TlsMessage {
}
