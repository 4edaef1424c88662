/*
 * Gives a shared trust manager that fails every chain. Each check method throws a
 * CertificateException without looking at its arguments, and getAcceptedIssuers offers no issuers.
 * Any handshake that relies on it therefore fails certificate validation.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Rejecting trust manager.
 * This trust manager always rejects certificate chains and has no accepted issuers.
 */
final class RejectingTrustManager extends X509ExtendedTrustManager implements X509TrustManager {
    /**
     * The single shared instance; the private constructor stops any other instance from being
     * created.
     */
    static final X509TrustManager instance;
    private final static String[] strings;

    static {
        int[] key = {41, 107, 100, 38, 54};
        strings = new String[2];
        strings[0] = decode("", key);
        strings[1] = decode("", key);
        // Created after the message strings are filled in, within the same static initializer.
        instance = new RejectingTrustManager();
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

    private RejectingTrustManager() {}

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // This two-argument client check is the only method that uses strings[1]; every other
        // rejection uses strings[0].
        throw new CertificateException(strings[1]);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException(strings[0]);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // A new empty array is returned on each call, so no caller shares an array with another.
        return new X509Certificate[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        throw new CertificateException(strings[0]);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        throw new CertificateException(strings[0]);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
        throws CertificateException {
        throw new CertificateException(strings[0]);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
        throws CertificateException {
        throw new CertificateException(strings[0]);
    }
}
