package com.ibm.jsse2;

import javax.net.ssl.SSLSocket;

/**
 * The provider's own socket; its implementation is not part of this code.
 */
abstract class TlsSocket extends SSLSocket {
    ConnectionState connectionState;
}
