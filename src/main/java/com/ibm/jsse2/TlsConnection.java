package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.SecureRandom;

import javax.crypto.SecretKey;

/**
 * Connection is a secure socket connection using TLS. This class is a shell that forwards its work to an
 * implementation class loaded through the bootstrap class loader.
 */
public class TlsConnection extends TlsEngineBase {
    private static final String className;
    private static final Class<?> implClass;
    private static final String strings;

    static {
        int[] key = {66, 68, 120, 47, 116};
        strings = decode("", key);
        className = decode("", key);
        implClass = AccessController.doPrivileged(new PrivilegedAction<Class<?>>() {
            private static final String name;

            static {
                name = decode("", new int[] {92, 1, 111, 7, 66});
            }

            @Override
            public Class<?> run() {
                try {
                    return Class.forName(name, true, null);
                } catch (ClassNotFoundException e) {
                    return null;
                }
            }
        });
    }

    /**
     * XORs each char with the five-value key.
     */
    private static String decode(String encoded, int[] key) {
        char[] cs = encoded.toCharArray();
        int i = 0;
        while (i < cs.length) {
            cs[i] = (char) (cs[i] ^ key[i % 5]);
            i++;
        }
        return new String(cs).intern();
    }

  /**
   * The delegate that performs the actual TLS processing.
   */
  private final TlsConnection delegate = newInstance();

  /**
   * Creates the implementation instance when this class itself, not a subclass, is instantiated and the
   * implementation class was found.
   */
  private TlsConnection newInstance() {
    if (getClass() == TlsConnection.class && implClass != null) {
      try {
        return ((TlsConnection)implClass.newInstance());
      } catch (InstantiationException e) {
        throw new AssertionError(e);
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
    }

    return null;
  }

  public TlsConnection() {}

  /**
   * Creates an unconfigured TLS Protocol connection.
   *
   * @param peer A {@code String} that represents the peer that the TLS Protocol will be connecting to
   * @param useClientMode A {@code boolean} value stating that the TLS connection must run in client mode
   * @param acc An {@code AccessControlContext} to be used when running authentication operations
   */
  public TlsConnection(String peer, boolean useClientMode, AccessControlContext acc, ProtocolVersion maxVersion,
      SecureRandom secureRandom) throws IOException {
    if (delegate != null)
      initialize(peer, useClientMode, acc, maxVersion, secureRandom);
    else
      throw new IllegalStateException(strings);
  }

  /**
   * Creates a TLS Protocol connection initialized with the given security parameters.
   *
   * @param secureRandom Secure random number generator
   * @param keyParms Parameters for the key exchange algorithm
   * @param sks Array of keys
   */
  public TlsConnection(ProtocolVersion minVersion, ProtocolVersion maxVersion, SecureRandom secureRandom,
      KeyExchangeParams keyParms, SecretKey[] sks) throws IOException {
    if (delegate != null)
      initialize(minVersion, maxVersion, secureRandom, keyParms, sks);
    else
      throw new IllegalStateException(strings);
  }

  @Override
  int getBlockSize() {
      return 16;
  }

  @Override
  public int getStatus() {
    return delegate.getStatus();
  }

  /**
   * Send the given message to the peer.
   *
   * @exception IOException If an error occurs on transport
   */
  @Override
  public void sendMessage(TlsMessage msg) throws IOException {
    delegate.sendMessage(msg);
  }

  /**
   * Print dump information about the handshake based on the current state.
   */
  @Override
  public void dump(PrintStream out) throws IOException {
    delegate.dump(out);
  }

  /**
   * Initialize a connection.
   *
   * @param peer A {@code String} that represents the peer that the TLS Protocol will be connecting to
   * @param useClientMode A {@code boolean} value stating that the TLS connection must run in client mode
   * @param acc An {@code AccessControlContext} to be used when running authentication operations
   */
  public void initialize(String peer, boolean useClientMode, AccessControlContext acc, ProtocolVersion maxVersion,
      SecureRandom secureRandom) throws IOException {
    if (delegate != null)
      delegate.initialize(peer, useClientMode, acc, maxVersion, secureRandom);
  }

  /**
   * Initialize a connection with security parameters.
   *
   * @param secureRandom Secure random number generator
   * @param keyParms Parameters for the key exchange algorithm
   * @param sks Array of keys
   */
  public void initialize(ProtocolVersion minVersion, ProtocolVersion maxVersion, SecureRandom secureRandom,
      KeyExchangeParams keyParms, SecretKey[] sks) throws IOException {
    if (delegate != null)
      delegate.initialize(minVersion, maxVersion, secureRandom, keyParms, sks);
  }

  public byte[] getSessionId() {
    return delegate.getSessionId();
  }

  /**
   * Return the peer's identity.
   */
  public Principal getPeerPrincipal() {
    return delegate.getPeerPrincipal();
  }

  /**
   * Return the identity sent to the peer.
   */
  public Principal getLocalPrincipal() {
    return delegate.getLocalPrincipal();
  }
}
