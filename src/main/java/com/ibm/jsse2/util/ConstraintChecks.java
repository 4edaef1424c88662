/*
 * Checks every certificate of a chain, first against optional AlgorithmConstraints for its
 * signature algorithm and public key, then against the rules of one profile. The first failure
 * returns false, and an empty chain passes.
 */
package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import com.ibm.jsse2.ECCurves;

/**
 * Checks certificate chains against the SP 800-131 and Suite B profiles.
 */
public final class ConstraintChecks {
    private static final Set<CryptoPrimitive> SIGNATURE = EnumSet.of(CryptoPrimitive.SIGNATURE);

    public enum ConstraintMode { SP800_131_STRICT, SP800_131_TRANS, SUITEB_128, SUITEB_192 }

    private ConstraintChecks() {}

    /**
     * Returns whether every certificate of the chain meets the profile and, when
     * constraints are given, whether they permit its signature algorithm and key.
     */
    public static boolean check(X509Certificate[] chain, ConstraintMode mode, AlgorithmConstraints constraints) {
        for (X509Certificate cert : chain) {
            PublicKey key = cert.getPublicKey();
            String sigAlg = cert.getSigAlgName();
            if (constraints != null
                    && !(constraints.permits(SIGNATURE, sigAlg, null) && constraints.permits(SIGNATURE, key))) {
                return false;
            }
            // The name is upper-cased so matching ignores case; for example, SHA1withRSA becomes
            // SHA1WITHRSA.
            if (!meets(mode, key, sigAlg.toUpperCase(Locale.ENGLISH))) {
                return false;
            }
        }
        return true;
    }

    private static boolean meets(ConstraintMode mode, PublicKey key, String sigAlg) {
        boolean ec = key instanceof ECPublicKey;
        switch (mode) {
            case SP800_131_STRICT:
                // A 2048-bit RSA key signed with SHA1withRSA fails strict mode but passes
                // transition mode, which bars only MD5 and needs 1024 bits, or 160 for EC.
                return !sigAlg.contains("MD5") && !sigAlg.contains("SHA1")
                        && KeyUtil.keySize(key) >= (ec ? 224 : 2048);
            case SP800_131_TRANS:
                return !sigAlg.contains("MD5") && KeyUtil.keySize(key) >= (ec ? 160 : 1024);
            case SUITEB_128:
                // Ids 23 and 24 are secp256r1 and secp384r1 in ECCurves; a non-EC key gets -1 and
                // so fails every Suite B mode.
                int curveId = curveId(key);
                return (curveId == 23 || curveId == 24)
                        && (sigAlg.equals("SHA256WITHECDSA") || sigAlg.equals("SHA384WITHECDSA"));
            // Only SUITEB_192 reaches this branch, which requires secp384r1 with SHA384withECDSA.
            default:
                return curveId(key) == 24 && sigAlg.equals("SHA384WITHECDSA");
        }
    }

    private static int curveId(PublicKey key) {
        return key instanceof ECPublicKey ? ECCurves.getCurveId(((ECPublicKey) key).getParams()) : -1;
    }
}
