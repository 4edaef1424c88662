/*
 * Wraps another X509TrustManager. The two-argument checks and getAcceptedIssuers pass straight
 * through to it. The Socket and SSLEngine variants first let the delegate validate the chain, then
 * run checkSocketIdentity or checkEngineIdentity. Those helpers read the in-progress handshake
 * session and match the peer host against the leaf certificate when an endpoint identification
 * algorithm is set. They then pass every certificate, from the root end down to the leaf, through
 * an AlgorithmChecker built from TLS algorithm constraints. The exception messages in strings are
 * built once in the static initializer, before any check can run.
 */
package com.ibm.jsse2;

import com.ibm.security.cert.AlgorithmChecker;

import java.net.Socket;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that delegates to a separate trust manager, but performs additional chain validation such
 * as endpoint identification and algorithm constraints checking.
 */
final class DelegatingTrustManager extends X509ExtendedTrustManager implements X509TrustManager {

    private final X509TrustManager delegate;
    /**
     * Holds the exception messages: index 0 for a missing handshake session, index 1 for a failed
     * algorithm check.
     */
    private final static String[] strings;

    static {
        // Both messages are decoded with this one key.
        int[] key = {58, 100, 1, 88, 127};
        strings = new String[2];
        strings[0] = decode("", key);
        strings[1] = decode("", key);
    }

    /**
     * XORs each char with the five-value key.
     */
    private static String decode(String encoded, int[] key) {
        // Character i is XORed with key[i % 5], so the key repeats every five characters; for
        // example, index 7 uses key[2]. XOR undoes itself, so decoding the output again with the
        // same key gives back the input.
        char[] cs = encoded.toCharArray();
        int i = 0;
        while (i < cs.length) {
            cs[i] = (char) (cs[i] ^ key[i % 5]);
            i++;
        }
        // Interning makes equal results share the pooled String instance.
        return new String(cs).intern();
    }
    
    /**
     * Construct a new {@link com.ibm.jsse2.DelegatingTrustManager DelegatingTrustManager}.
     *
     * @param delegate inner trust manager to which certificate validation tasks are delegated
     */
    DelegatingTrustManager(final X509TrustManager delegate) {
        // Must be non-null, because every override calls through it.
        this.delegate = delegate;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        // The delegate runs first, so an untrusted chain is rejected before any identity or
        // algorithm work. The extra checks can only narrow what the delegate accepts.
        delegate.checkClientTrusted(chain, authType);
        checkSocketIdentity(chain, authType, socket, true);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        delegate.checkServerTrusted(chain, authType);
        checkSocketIdentity(chain, authType, socket, false);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
        throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
        checkEngineIdentity(chain, authType, engine, true);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
        throws CertificateException {
        delegate.checkServerTrusted(chain, authType);
        checkEngineIdentity(chain, authType, engine, false);
    }

    private void checkSocketIdentity(X509Certificate[] chain, String authType, Socket socket, boolean client)
        throws CertificateException {
        TlsAlgorithmConstraints tlsAlgorithmConstraints;
        // With no socket, an unconnected socket or a non-SSL socket, only the delegate's
        // validation applies and this returns silently.
        if (socket == null || !socket.isConnected() || !(socket instanceof SSLSocket))
            return;

        SSLSocket sslSocket = (SSLSocket)socket;
        // A null handshake session means the call came outside a handshake, and that is reported
        // as a CertificateException.
        SSLSession session = sslSocket.getHandshakeSession();
        if (session == null)
            throw new CertificateException(strings[0]);

        String identityAlg = sslSocket.getSSLParameters().getEndpointIdentificationAlgorithm();
        // The check is skipped for a null or empty algorithm. When it runs it reads chain[0], the
        // leaf, so the chain must not be empty.
        if (identityAlg != null && identityAlg.length() != 0)
            EndpointIdentityChecker.checkIdentity(session.getPeerHost(), chain[0], identityAlg);

        ProtocolVersion negotiatedProtocol = ProtocolVersion.fromName(session.getProtocol());
        // Only TLS 1.2 or later on an ExtendedSSLSession adds the locally supported signature
        // algorithms to the constraints. Earlier protocols and plain sessions both use the same
        // two-argument constructor.
        if (negotiatedProtocol.rank >= ProtocolVersion.TLS12.rank) {
            if (session instanceof ExtendedSSLSession) {
                String[] localSignAlgs = ((ExtendedSSLSession)session).getLocalSupportedSignatureAlgorithms();
                tlsAlgorithmConstraints = new TlsAlgorithmConstraints(sslSocket, localSignAlgs, true);
            } else {
                tlsAlgorithmConstraints = new TlsAlgorithmConstraints(sslSocket, true);
            }
        } else {
            tlsAlgorithmConstraints = new TlsAlgorithmConstraints(sslSocket, true);
        }

        AlgorithmChecker algChecker = new AlgorithmChecker(tlsAlgorithmConstraints);
        try {
            // Because the chain is leaf-first, the loop below starts at the far end; for a chain
            // of length 3 it visits indexes 2, 1, 0. Each check passes an empty set of unresolved
            // critical extensions.
            algChecker.init(false);
            for (int i = chain.length - 1; i >= 0; i--) {
                algChecker.check(chain[i], Collections.<String>emptySet());
            }
        } catch (CertPathValidatorException e) {
            // A rejection by the checker is rethrown as the CertificateException that the trust
            // manager contract declares.
            throw new CertificateException(strings[1]);
        }
    }

    private void checkEngineIdentity(X509Certificate[] chain, String authType, SSLEngine engine, boolean client)
        throws CertificateException {
        TlsAlgorithmConstraints tlsAlgorithmConstraints;
        // Unlike the socket variant, the only early exit here is a null engine; there is no
        // connection-state test.
        if (engine == null)
            return;

        SSLSession session = engine.getHandshakeSession();
        if (session == null)
            throw new CertificateException(strings[0]);

        String identityAlg = engine.getSSLParameters().getEndpointIdentificationAlgorithm();
        if (identityAlg != null && identityAlg.length() != 0)
            EndpointIdentityChecker.checkIdentity(session.getPeerHost(), chain[0], identityAlg);

        ProtocolVersion negotiatedProtocol = ProtocolVersion.fromName(session.getProtocol());
        if (negotiatedProtocol.rank >= ProtocolVersion.TLS12.rank) {
            if (session instanceof ExtendedSSLSession) {
                String[] localSignAlgs = ((ExtendedSSLSession)session).getLocalSupportedSignatureAlgorithms();
                tlsAlgorithmConstraints = new TlsAlgorithmConstraints(engine, localSignAlgs, true);
            } else {
                tlsAlgorithmConstraints = new TlsAlgorithmConstraints(engine, true);
            }
        } else {
            tlsAlgorithmConstraints = new TlsAlgorithmConstraints(engine, true);
        }

        AlgorithmChecker algChecker = new AlgorithmChecker(tlsAlgorithmConstraints);
        try {
            algChecker.init(false);
            for (int i = chain.length - 1; i >= 0; i--) {
                algChecker.check(chain[i], Collections.<String>emptySet());
            }
        } catch (CertPathValidatorException e) {
            throw new CertificateException(strings[1]);
        }
    }
}
