/*
 * Adds a package-visible security level, zero until assigned, to the state for protected records.
 */
package com.ibm.jsse2;

/**
 * The state of a connection whose records are protected.
 */
final class SecureConnectionState extends ConnectionState {
    int securityLevel;
}
