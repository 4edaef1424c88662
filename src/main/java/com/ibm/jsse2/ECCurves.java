/*
 * Resolves EC domain parameters to TLS named-curve ids. A static initializer asks the EC
 * AlgorithmParameters for each listed curve once, and getCurveId compares a given spec against
 * those results. Curves the installed providers cannot produce stay null and never match.
 */
package com.ibm.jsse2;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * The TLS named curves.
 */
public final class ECCurves {
    private static final String[] names = {"secp256r1", "secp384r1", "secp521r1"};
    /**
     * Ids are assigned by position starting at 23, so secp256r1 is 23, secp384r1 is 24 and
     * secp521r1 is 25.
     */
    private static final int firstId = 23;
    /** The parameters of each named curve, null where it is not available here. */
    private static final ECParameterSpec[] specs = new ECParameterSpec[names.length];

    static {
        for (int i = 0; i < names.length; i++) {
            try {
                AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
                parameters.init(new ECGenParameterSpec(names[i]));
                specs[i] = parameters.getParameterSpec(ECParameterSpec.class);
            } catch (GeneralSecurityException e) {
                // the curve is not available here
            }
        }
    }

    private ECCurves() {}

    /** Returns the TLS named-curve id of the curve, or -1 for another curve. */
    public static int getCurveId(ECParameterSpec spec) {
        for (int i = 0; i < specs.length; i++) {
            ECParameterSpec named = specs[i];
            // Compares curve, generator and order but not the cofactor, so a spec built separately
            // from the same parameters still matches.
            if (named != null && named.getCurve().equals(spec.getCurve())
                    && named.getGenerator().equals(spec.getGenerator())
                    && named.getOrder().equals(spec.getOrder())) {
                return firstId + i;
            }
        }
        return -1;
    }
}
