package com.ibm.jsse2;

/**
 * The parameters of a key exchange algorithm.
 */
public abstract class KeyExchangeParams {
}
