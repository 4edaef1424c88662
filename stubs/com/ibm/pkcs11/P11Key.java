/*
 * Stand-in for the host JDK's PKCS#11 key: a key held in a PKCS#11 device. No device is
 * rebuilt here; a key of a device implements this type.
 */
package com.ibm.pkcs11;

import java.security.Key;

public interface P11Key extends Key {
    /** Releases the key from its device. */
    void rm();
}
