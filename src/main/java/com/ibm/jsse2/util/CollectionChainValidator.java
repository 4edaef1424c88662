/*
 * Walks the chain from index 0, checking each certificate's validity at one date and its signature
 * algorithm and key against the optional constraints. It returns the chain up to and including the
 * first trusted certificate, or up to the first certificate signed by a trusted one with that
 * anchor appended. Only certificates before the stopping point are held to the next-issuer and CA
 * checks.
 */
package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;

/**
 * Validates a chain against a collection of trusted certificates: each
 * certificate must be issued and signed by the next, a CA, until one is trusted
 * or issued by a trusted one.
 */
final class CollectionChainValidator extends CertChainValidator {
    private final Collection<X509Certificate> trusted;

    CollectionChainValidator(String variant, Collection<X509Certificate> trusted) {
        super(COLLECTION_TYPE, variant);
        this.trusted = trusted;
    }

    @Override
    X509Certificate[] validateChain(X509Certificate[] chain, Collection<X509Certificate> additional,
            AlgorithmConstraints constraints, Object parameter) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("Empty certificate chain");
        }
        // Uses validationDate when it is set, else the current time, and applies the same instant
        // to every certificate.
        Date date = validationDate != null ? validationDate : new Date();
        for (int i = 0; i < chain.length; i++) {
            X509Certificate cert = chain[i];
            // Validity and constraints are checked before trust, so an expired or refused
            // certificate fails even when it is itself trusted.
            cert.checkValidity(date);
            if (constraints != null) {
                if (!constraints.permits(EnumSet.of(CryptoPrimitive.SIGNATURE), cert.getSigAlgName(), null)) {
                    throw new CertificateException("Signature algorithm not permitted: " + cert.getSigAlgName());
                }
                if (!constraints.permits(EnumSet.of(CryptoPrimitive.SIGNATURE), cert.getPublicKey())) {
                    throw new CertificateException("Key not permitted: " + cert.getPublicKey().getAlgorithm());
                }
            }
            // Returns the chain cut after the trusted certificate; for example, a trusted leaf
            // gives a one-element result.
            if (trusted.contains(cert)) {
                return Arrays.copyOf(chain, i + 1);
            }
            for (X509Certificate anchor : trusted) {
                if (issues(anchor, cert)) {
                    // copyOf truncates or pads with null, then the anchor takes slot i+1. For
                    // [leaf, int] with int signed by a trusted root, i=1 gives [leaf, int, root].
                    X509Certificate[] validated = Arrays.copyOf(chain, i + 2);
                    validated[i + 1] = anchor;
                    return validated;
                }
            }
            if (i + 1 < chain.length) {
                if (!issues(chain[i + 1], cert)) {
                    throw new CertificateException("Certificate " + i + " is not issued by the next one");
                }
                if (chain[i + 1].getBasicConstraints() < 0) {
                    throw new CertificateException("Certificate " + (i + 1) + " is not a CA");
                }
            }
        }
        // Reached when the whole chain passed its checks without meeting a trusted certificate.
        throw new ValidatorException(ValidatorException.NO_TRUST_ANCHOR);
    }

    private static boolean issues(X509Certificate issuer, X509Certificate cert) {
        // The cheap name comparison runs first; any failure of the signature check, including an
        // unsupported algorithm, counts as not issued.
        if (!issuer.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
            return false;
        }
        try {
            cert.verify(issuer.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    @Override
    public Collection<X509Certificate> getTrustedCertificates() {
        return trusted;
    }
}
