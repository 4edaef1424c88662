package com.ibm.jsse2;

/**
 * The state of a connection's record layer; its implementation is not part of this code.
 */
abstract class ConnectionState {
}
