package com.ibm.jsse2;

import javax.net.ssl.SSLEngine;

/**
 * The provider's own engine; its implementation is not part of this code.
 */
abstract class TlsEngine extends SSLEngine {
    ConnectionState connectionState;
}
