/*
 * Combines up to three AlgorithmConstraints checks, all of which must pass. The first is the
 * constraints from the socket's or engine's SSLParameters. The second is the JDK's
 * jdk.certpath.disabledAlgorithms, applied only when withDefaults is set. The third is an
 * allow-list of signature algorithm names, applied only by the two permits methods that name an
 * algorithm. The public constructors read the constraints from the given socket or engine once and
 * pass everything to the private constructor.
 */
package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;

import sun.security.util.DisabledAlgorithmConstraints;

/**
 * The algorithm constraints of a connection: those set on its socket or engine,
 * the signature algorithms it may use, and optionally the JDK's default
 * certificate path constraints.
 */
final class TlsAlgorithmConstraints implements AlgorithmConstraints {
    /**
     * Built once and shared by every instance.
     */
    private static final AlgorithmConstraints certPathDefaults =
            new DisabledAlgorithmConstraints("jdk.certpath.disabledAlgorithms");

    /**
     * Null when there is no socket or engine, or when its parameters carry no constraints; null
     * counts as permitting everything.
     */
    private final AlgorithmConstraints userConstraints;
    private final String[] signatureAlgorithms;
    private final boolean withDefaults;

    TlsAlgorithmConstraints(SSLSocket socket, boolean withDefaults) {
        this(socket, null, withDefaults);
    }

    TlsAlgorithmConstraints(SSLSocket socket, String[] signatureAlgorithms, boolean withDefaults) {
        // getSSLParameters is read at construction, so constraints set on the socket afterwards
        // are not seen.
        this(socket == null ? null : socket.getSSLParameters().getAlgorithmConstraints(),
                signatureAlgorithms, withDefaults);
    }

    TlsAlgorithmConstraints(SSLEngine engine, boolean withDefaults) {
        this(engine, null, withDefaults);
    }

    TlsAlgorithmConstraints(SSLEngine engine, String[] signatureAlgorithms, boolean withDefaults) {
        this(engine == null ? null : engine.getSSLParameters().getAlgorithmConstraints(),
                signatureAlgorithms, withDefaults);
    }

    private TlsAlgorithmConstraints(AlgorithmConstraints userConstraints, String[] signatureAlgorithms,
            boolean withDefaults) {
        this.userConstraints = userConstraints;
        this.signatureAlgorithms = signatureAlgorithms;
        this.withDefaults = withDefaults;
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
        return (userConstraints == null || userConstraints.permits(primitives, algorithm, parameters))
                && (!withDefaults || certPathDefaults.permits(primitives, algorithm, parameters))
                && permitsSignature(primitives, algorithm);
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
        return (userConstraints == null || userConstraints.permits(primitives, key))
                && (!withDefaults || certPathDefaults.permits(primitives, key));
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key,
            AlgorithmParameters parameters) {
        return (userConstraints == null || userConstraints.permits(primitives, algorithm, key, parameters))
                && (!withDefaults || certPathDefaults.permits(primitives, algorithm, key, parameters))
                && permitsSignature(primitives, algorithm);
    }

    /**
     * Returns true when there is no list or when SIGNATURE is not among the primitives. Otherwise
     * the name must equal an entry, ignoring case: {"SHA256withRSA"} admits "sha256withrsa" but
     * not "SHA1withRSA", and an empty list admits none.
     */
    private boolean permitsSignature(Set<CryptoPrimitive> primitives, String algorithm) {
        if (signatureAlgorithms == null || !primitives.contains(CryptoPrimitive.SIGNATURE)) {
            return true;
        }
        for (String permitted : signatureAlgorithms) {
            if (permitted.equalsIgnoreCase(algorithm)) {
                return true;
            }
        }
        return false;
    }
}
