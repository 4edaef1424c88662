/*
 * Picks and runs a certificate-chain validator. The factory methods choose a concrete subclass by
 * comparing the requested type with the decoded type constants. Every public validate overload
 * ends in the four-argument form. That form hands the chain to the subclass's validateChain and
 * then gives the leaf of the result to the revocation checker built in the constructor. The static
 * initializer fills the constants and the message table once, before any factory call can compare
 * types.
 */
package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

public abstract class CertChainValidator {
    
    static final X509Certificate[] EMPTY_CHAIN = new X509Certificate[0];
    public static final String COLLECTION_TYPE;
    
    public static final String PKIX_TYPE;
    public static final String TRUST_ALGORITHM;
    public static final String DEFAULT_ALGORITHM;
    public static final String ALGORITHM_PARAM;
    public static final String ALGORITHM_CONSTRAINT;
    public static final String KEY_STORE_NAME;
    public static final String ALGORITHM_ALT;
    public static final String ALGORITHM_LAST;
    /**
     * Built once per instance from the same type and provider as the validator, and consulted
     * after each successful validateChain whose result holds more than one certificate.
     */
    final RevocationChecker revocationChecker;
    final String provider;
    @Deprecated
    volatile Date validationDate;

    /**
     * Package-private, so only classes in this package can extend the validator.
     */
    CertChainValidator(String type, String provider) {
        this.provider = provider;
        this.revocationChecker = RevocationChecker.create(type, provider);
    }

    public static CertChainValidator getInstance(String type, String provider, KeyStore store) {
        // Turns the key store into a certificate collection first, so the type rules and
        // exceptions of the collection factory apply unchanged.
        return getInstance(type, provider, KeyStoreCertificates.fromStore(store));
    }

    public static CertChainValidator getInstance(String type, String provider, Collection<X509Certificate> trusted) {
        // The type is compared with equals, so the match is case-sensitive and a null type throws
        // NullPointerException. The collection type is tested before the PKIX type.
        if(type.equals(COLLECTION_TYPE)) {
            return new CollectionChainValidator(provider, trusted);
        } else if(type.equals(PKIX_TYPE)) {
            return new PkixChainValidator(provider, trusted);
        } else {
            // Any other type fails with strings[0] followed by the rejected type.
            throw new IllegalArgumentException(strings[0]+type);
        }
    }

    public static CertChainValidator getInstance(String type, String provider, PKIXBuilderParameters parameters) {
        // Only the PKIX type can take builder parameters; any other type throws strings[1].
        if(!type.equals(PKIX_TYPE)) {
            throw new IllegalArgumentException(strings[1]);
        } else {
            return new PkixChainValidator(provider, parameters);
        }
    }

    public final X509Certificate[] validate(X509Certificate[] chain) throws CertificateException {
        return this.validate(chain, null, null);
    }

    public final X509Certificate[] validate(X509Certificate[] chain, Collection<X509Certificate> additional) throws CertificateException {
        return this.validate(chain, additional, null);
    }

    public final X509Certificate[] validate(X509Certificate[] chain, Collection<X509Certificate> additional, Object parameter) throws CertificateException {
        // Passes null constraints, as the shorter overloads also do.
        return this.validate(chain, additional, null, parameter);
    }

    public final X509Certificate[] validate(X509Certificate[] chain, Collection<X509Certificate> additional, AlgorithmConstraints constraints, Object parameter) throws CertificateException {
        // The subclass must return a non-null array, because its length is read next.
        X509Certificate[] validated = this.validateChain(chain, additional, constraints, parameter);
        // Revocation is checked only for the first certificate and only for results longer than
        // one. A three-certificate result checks validated[0] with the caller's parameter, while a
        // one-element or empty result skips the check.
        if(validated.length > 1) {
            this.revocationChecker.check(validated[0], parameter);
        }

        return validated;
    }

    abstract X509Certificate[] validateChain(X509Certificate[] chain, Collection<X509Certificate> additional, AlgorithmConstraints constraints, Object parameter) throws CertificateException;

    public abstract Collection<X509Certificate> getTrustedCertificates();

    @Deprecated
    public void setValidationDate(Date date) {
        this.validationDate = date;
    }
    
    /**
     * Message table filled by the static initializer; this class reads indices 0 and 1.
     */
    private static final String[] strings;

    // Decodes the type names and the class's string table.
    static {
    	String[] decoded = new String[2];
    	String[] slots = decoded;
    	int slot = 0;
    	
    	String collectionType = null;
    	String keyStoreName = null;
    	String trustAlgorithm = null;
    	String algorithmAlt = null;
    	String pkixType = null;
    	String algorithmParam = null;
    	String defaultAlgorithm = null;
    	String algorithmConstraint = null;
    	String algorithmLast = null;
    	
    	String chunk = "";
    	int n = 1;
    	
    	// Each pass copies chunk to chars, XORs every char with a mask picked by position mod 5,
    	// interns the result and stores it according to caseId. The pass order is: n = 1 through 9
    	// assign the nine constants, then n = -1 (default) fills slots[0] and moves to slot 1 with
    	// n = 0, and case 0 fills slots[1] and leaves the loop.
    	while(true) {
    		int caseId = n;
    		char[] chars = chunk.toCharArray();
    		int len = chars.length;
    		
    		int pos = 0, end = len;
    		char[] buf = chars;
    		
    		// a one-character string is decoded before the end check
    		boolean checkEnd = len != 1;
    		while(true) {
    			if(!checkEnd) {
        			char ch = buf[pos];
        			int mask;
        			// The masks repeat every five characters, so position 7 uses 7 % 5 = 2, which
        			// gives 61.
        			switch(pos % 5) {
        			case 0: mask = 41; break;
        			case 1: mask = 39; break;
        			case 2: mask = 61; break;
        			case 3: mask = 109; break;
        			default: mask = 112; break;
        			}
        			
        			buf[pos] = (char) (ch ^ mask);
        			++pos;
        			checkEnd = true;
        			continue;
    			}
    			if(end <= pos)
    				break;
    			checkEnd = false;
    		}
    		
    		// Interning makes equal decoded strings share one instance.
    		String str = new String(buf).intern();
    		switch(caseId) {
    		case 0: 
    			slots[slot] = str; break;
    		case 1: 
    			collectionType = str; chunk = ""; n = 2;
    			continue;
    		case 2: 
    			keyStoreName = str; chunk = ""; n = 3;
    			continue;
    		case 3: 
    			trustAlgorithm = str; chunk = ""; n = 4;
    			continue;
    		case 4: 
    			algorithmAlt = str; chunk = ""; n = 5;
    			continue;
    		case 5: 
    			pkixType = str; chunk = ""; n = 6;
    			continue;
    		case 6: 
    			algorithmParam = str; chunk = ""; n = 7;
    			continue;
    		case 7: 
    			defaultAlgorithm = str; chunk = ""; n = 8;
    			continue;
    		case 8: 
    			algorithmConstraint = str; chunk = ""; n = 9;
    			continue;
    		case 9: 
    			algorithmLast = str; chunk = ""; n = -1;
    			continue;
    		default: 
    			slots[slot] = str; slots = decoded; slot = 1; chunk = ""; n = 0; continue;
    		}
    		
    		break;
    	}
    	
    	// Blank static finals must be definitely assigned exactly once, so they are set here after
    	// the loop and not inside it.
    	strings = decoded;
    	COLLECTION_TYPE = collectionType;
    	KEY_STORE_NAME = keyStoreName;
    	TRUST_ALGORITHM = trustAlgorithm;
    	ALGORITHM_ALT = algorithmAlt;
    	PKIX_TYPE = pkixType;
    	ALGORITHM_PARAM = algorithmParam;
    	DEFAULT_ALGORITHM = defaultAlgorithm;
    	ALGORITHM_CONSTRAINT = algorithmConstraint;
    	ALGORITHM_LAST = algorithmLast;
    }
}
