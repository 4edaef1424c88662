/*
 * A CertificateException subclass, so handlers of CertificateException also catch it.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;

/**
 * A chain that could not be validated.
 */
public class ValidatorException extends CertificateException {
    private static final long serialVersionUID = 1L;

    /**
     * The message thrown when no certificate of the chain is trusted or issued by a trusted one.
     */
    public static final String NO_TRUST_ANCHOR = "No trusted certificate found";

    public ValidatorException(String message) {
        super(message);
    }

    public ValidatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
