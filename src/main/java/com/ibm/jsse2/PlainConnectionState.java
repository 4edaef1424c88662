/*
 * Adds a package-visible security level, zero until assigned, to a connection state.
 */
package com.ibm.jsse2;

/**
 * The state of a connection whose records are not yet protected.
 */
final class PlainConnectionState extends ConnectionState {
    int securityLevel;
}
