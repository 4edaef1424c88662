package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;

import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.action.GetBooleanAction;

public final class PkixChainValidator extends CertChainValidator {

    private static final String[] strings = new String[16];

    static {
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        strings[6] = decode("");
        strings[7] = decode("");
        strings[8] = decode("");
        strings[9] = decode("");
        strings[10] = decode("");
        strings[11] = decode("");
        strings[12] = decode("");
        strings[13] = decode("");
        strings[14] = decode("");
        strings[15] = decode("");
    }

    /** Reverses the character-wise XOR applied to the stored string constants. */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 125;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static final boolean defaultFlag = true;  // default is true

    private final static boolean revocationCheckEnabled =
            AccessController.doPrivileged(new GetBooleanAction(strings[15]));

    /** The trusted certificates are those contained in the trust store. */
    private final Set<X509Certificate> trustedCerts;

    /** The parameters for the PKIX validator. */
    private final PKIXBuilderParameters params;

    /** The length of the chain last passed to the path validator. */
    private int chainLength = -1;

    /** Public keys of the trusted certificates, by subject. */
    private final Map<X500Principal, List<PublicKey>> keysBySubject;

    /** An X.509 certificate factory. */
    private final CertificateFactory certFactory;

    /**
     * Flag indicating whether to verify the last certificate of a chain using
     * the trusted keys of its purported issuer, and to reject chains that are
     * not anchored in the trust store instead of building a path.
     */
    private final boolean verifyKeys;


    /**
     * Creates a PkixChainValidator instance from a set of trusted certificates.
     *
     * @param trustAnchors
     *            The trust anchors (root CA certificates).
     */
    PkixChainValidator(String type, Collection<X509Certificate> trustAnchors) {
        super(strings[4], type);

        // use set of unique trusted certificates
        if (trustAnchors instanceof Set<?>) {
            trustedCerts = (Set<X509Certificate>) trustAnchors;
        } else {
            trustedCerts = new HashSet<X509Certificate>(trustAnchors);
        }

        Set<TrustAnchor> trustAnchorSet = new HashSet<TrustAnchor>();

        for (X509Certificate trustedCertificate : trustAnchors) {
            trustAnchorSet.add(new TrustAnchor(trustedCertificate, null));
        }

        //
        // Initialize the PKIX parameters. Trusted certificates are those
        // contained in the trust store
        //
        try {
            params = new PKIXBuilderParameters(trustAnchorSet, null);
        } catch (InvalidAlgorithmParameterException exc) {
            throw new RuntimeException(strings[6] + exc.toString(), exc);
        }

        configureRevocation(type);

        // Initialize the map of subject keys.
        keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
        for (X509Certificate cert : trustAnchors) {
            List<PublicKey> keys;
            X500Principal subject = cert.getSubjectX500Principal();
            if (!keysBySubject.containsKey(subject)) {
                keys = new ArrayList<PublicKey>();
                keysBySubject.put(subject, keys);
            } else {
                keys = keysBySubject.get(subject);
            }
            keys.add(cert.getPublicKey());
        }

        // Instantiate the certificate factory.
        try {
            certFactory = CertificateFactory.getInstance(strings[0], strings[2]);
        } catch (CertificateException exc) {
            throw new RuntimeException(strings[5], exc);
        } catch (NoSuchProviderException exc) {
            throw new RuntimeException(strings[1], exc);
        }

        verifyKeys = type.equals(strings[3]);
    }


    /**
     * Creates a PkixChainValidator instance from an existing PKIXBuilderParameters instance.
     *
     * @param parameters The parameter object.
     */
    PkixChainValidator(String variant, PKIXBuilderParameters parameters) {
        super(strings[4], variant);
        trustedCerts = new HashSet<X509Certificate>();
        for (TrustAnchor ta : parameters.getTrustAnchors()) {
            X509Certificate cert = ta.getTrustedCert();
            if (cert != null) trustedCerts.add(cert);

        }

        this.params = parameters;

        // Initialize the map of subject keys.
        keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
        for (X509Certificate cert : trustedCerts) {
            List<PublicKey> keys;
            X500Principal subject = cert.getSubjectX500Principal();
            if (!keysBySubject.containsKey(subject)) {
                keys = new ArrayList<PublicKey>();
                keysBySubject.put(subject, keys);
            } else {
                keys = keysBySubject.get(subject);
            }
            keys.add(cert.getPublicKey());
        }

        // Instantiate the certificate factory.
        try {
            certFactory = CertificateFactory.getInstance(strings[0], strings[2]);
        } catch (CertificateException exc) {
            throw new RuntimeException(strings[5], exc);
        } catch (NoSuchProviderException exc) {
            throw new RuntimeException(strings[1], exc);
        }

        verifyKeys = variant.equals(strings[3]);
    }

    @Override
    public Collection<X509Certificate> getTrustedCertificates() {
        return trustedCerts;
    }

    /**
     * Gets the length of the certificate chain last passed to the PKIX
     * path validator.
     *
     * @return The certification path length, or -1 if no chain has been
     *         passed to the path validator yet.
     */
    public int getChainLength() {
        return chainLength;
    }

    private void configureRevocation(String type) {
        if ((type == strings[13]) || (type == strings[12])) {
            params.setRevocationEnabled(revocationCheckEnabled);
        } else {
            params.setRevocationEnabled(false);
        }
    }

    /**
     * Returns the <code>PKIXBuilderParameters</code> used by this validator.
     *
     * @return The PKIX builder parameters of this validator.
     */
    public PKIXBuilderParameters getParameters() {
        return this.params;
    }


    @Override
    X509Certificate[] validateChain(
            X509Certificate[] chain,
            Collection<X509Certificate> additionalCerts,
            AlgorithmConstraints constraints,
            Object parameter
        ) throws CertificateException {
        // Examine the chain and check for a shortcut.
        if ((chain == null) || (chain.length == 0)) {
            throw new CertificateException(strings[11]);
        }

        PKIXBuilderParameters p = (PKIXBuilderParameters) params.clone();

        // Add the algorithm checker if constraints are provided.
        if (constraints != null) {
            p.addCertPathChecker(new AlgorithmChecker(constraints));
        }

        X500Principal issuer = null;
        for (int i = 0; i < chain.length; i++) {
            X509Certificate cert = chain[i];
            X500Principal subject = cert.getSubjectX500Principal();
            if (i != 0) {
                // Each certificate must be the issuer of the one before it;
                // otherwise the path builder has to sort out the chain.
                if (!subject.equals(issuer)) return buildPathWithStores(chain, additionalCerts, p);
            }
            if ((trustedCerts.contains(cert))
                    || (keysBySubject.containsKey(subject) && keysBySubject
                            .get(subject).contains(cert.getPublicKey()))) {
                if (i == 0) {
                    // The end entity certificate was found in the trust store.
                    return new X509Certificate[] { chain[0] };
                }
                // Validate the part of the chain below the trusted certificate.
                X509Certificate[] shorterChain = new X509Certificate[i];
                System.arraycopy(chain, 0, shorterChain, 0, i);
                return validatePath(shorterChain, p);
            }
            issuer = cert.getIssuerX500Principal();

        }
        // The chain does not contain any of the trusted certificates.
        // Check whether the trust store includes any certificates for
        // which the key matches the signature of the last certificate in the
        // given chain:
        X509Certificate root = chain[chain.length - 1];
        issuer = root.getIssuerX500Principal();
        if (keysBySubject.containsKey(issuer)
                && isVerifiedBy(keysBySubject.get(issuer), root)) {
            // The last certificate is signed by a trusted certificate.
            // Use the PKIX validator and exit.
            return validatePath(chain, p);
        }
        if (verifyKeys) {
            if (chain.length > 1) {
                // Validate the rest of the chain with its last certificate
                // as the only trust anchor.
                X509Certificate[] shorterChain = new X509Certificate[chain.length - 1];
                System.arraycopy(chain, 0, shorterChain, 0, shorterChain.length);
                try {
                    p.setTrustAnchors(Collections
                            .<TrustAnchor> singleton(new TrustAnchor(
                                    chain[chain.length - 1], null)));
                } catch (InvalidAlgorithmParameterException cannotHappen) {
                    throw new CertificateException(cannotHappen);
                }
                validatePath(shorterChain, p);
            }

            throw new ValidatorException(ValidatorException.NO_TRUST_ANCHOR);
        }

        // The only remaining strategy is building a path from the given
        // certificates.
        return buildPathWithStores(chain, additionalCerts, p);
    }


    private boolean isVerifiedBy(List<PublicKey> keys, X509Certificate cert) {
        if (verifyKeys) {
            for(PublicKey testKey: keys) {
                try {
                    cert.verify(testKey);
                } catch (Exception exc) {
                    continue;
                }
                return true;
            }

            return false;
        }

        return true;
    }

    private static X509Certificate[] pathWithAnchor(CertPath path, TrustAnchor anchor) throws CertificateException {
        List<?> l = path.getCertificates();
        X509Certificate[] p = new X509Certificate[l.size() + 1];
        l.toArray(p);
        X509Certificate ta = anchor.getTrustedCert();
        if (ta == null)
            throw new ValidatorException(strings[10]);
        p[p.length - 1] = ta;
        return p;
    }


    private void applyDate(PKIXBuilderParameters params) {
        Date date = validationDate;
        if (date != null)
            params.setDate(date);
    }

    private X509Certificate[] validatePath(X509Certificate[] chain, PKIXBuilderParameters params) throws CertificateException {
        try {
            applyDate(params);
            CertPathValidator pkixValidator = CertPathValidator.getInstance(strings[4], strings[9]);
            CertPath path = certFactory.generateCertPath(Arrays.asList(chain));
            chainLength = chain.length;
            PKIXCertPathValidatorResult r = (PKIXCertPathValidatorResult) pkixValidator.validate(path, params);
            return pathWithAnchor(path, r.getTrustAnchor());
        } catch (GeneralSecurityException exc) {
            throw new ValidatorException(strings[14] + exc.toString(), exc);
        }
    }

    private X509Certificate[] buildPathWithStores(X509Certificate[] chain,
            Collection<X509Certificate> stores, PKIXBuilderParameters params)
            throws CertificateException {
        // Build a path from the first certificate of the chain to a trust anchor.
        try {
            applyDate(params);

            X509CertSelector target = new X509CertSelector();
            target.setCertificate(chain[0]);
            params.setTargetCertConstraints(target);

            Collection<X509Certificate> storeCerts = new ArrayList<X509Certificate>();
            storeCerts.addAll(Arrays.asList(chain));

            if (stores != null) {
                storeCerts.addAll(stores);
            }

            params.addCertStore(CertStore.getInstance(
                    strings[7],
                    new CollectionCertStoreParameters(storeCerts),
                    strings[9]));

            CertPathBuilder pkixBuilder = CertPathBuilder.getInstance(strings[4], strings[9]);
            PKIXCertPathBuilderResult pathResult = (PKIXCertPathBuilderResult) pkixBuilder
                    .build(params);
            return pathWithAnchor(pathResult.getCertPath(), pathResult
                    .getTrustAnchor());
        } catch (GeneralSecurityException exc) {
            throw new ValidatorException(strings[8] + exc.toString(), exc);
        }
    }


}
