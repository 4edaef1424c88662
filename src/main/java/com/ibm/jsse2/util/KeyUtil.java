/*
 * Works out key sizes in bits and range-checks Diffie-Hellman public values. keySize uses the size
 * a key reports about itself when it gives one, and otherwise derives the size from the key's
 * type. checkKey and checkKeySpec reject null, run the DH check only for DH public keys and specs,
 * and let every other type pass without checks.
 */
package com.ibm.jsse2.util;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

public final class KeyUtil {
    /**
     * Returns -1 when no rule applies, when an RSA modulus is unavailable, or when a secret key
     * has the wrong format or no encoding.
     */
    public static final int keySize(Key key) {
        int size = -1;
        if(key instanceof SizedKey) {
            try {
                size = ((SizedKey)key).bitSize();
            } catch (UnsupportedOperationException e) {
            }

            // A negative reported size counts as unknown and falls through to the type checks.
            if(size >= 0) {
                return size;
            }
        }

        if(key instanceof SecretKey) {
            SecretKey secretKey = (SecretKey)key;
            String format = secretKey.getFormat();
            // Calling equals on the constant allows a null format. A 16-byte encoding gives 16 * 8
            // = 128 bits.
            if(strings[2].equals(format) && secretKey.getEncoded()
                                                                 != null) {
                size = secretKey.getEncoded().length*8;
            }
        } else if(key instanceof RSAKey) {
            RSAKey rsaKey = (RSAKey)key;

            try {
                size = rsaKey.getModulus().bitLength();
            } catch (UnsupportedOperationException e) {
            }
        } else if(key instanceof ECKey) {
            // Uses the bit length of the curve's group order.
            size = ((ECKey)key).getParams().getOrder().bitLength();
        } else if(key instanceof DSAKey) {
            // The DSA and DH sizes are the bit length of the prime p.
            size = ((DSAKey)key).getParams().getP().bitLength();
        } else if(key instanceof DHKey) {
            size = ((DHKey)key).getParams().getP().bitLength();
        }

        return size;
    }

    public static final void checkKey(Key key) throws InvalidKeyException {
        if(key == null) {
            // Null is reported as NullPointerException with strings[0], not as
            // InvalidKeyException.
            throw new NullPointerException(strings[0]);
        } else {
            if(key instanceof DHPublicKey) {
                checkDhPublicKey((DHPublicKey)key);
            }

        }
    }

    public static final void checkKeySpec(KeySpec spec) throws InvalidKeyException {
        if(spec == null) {
            // Same rule for specs: null throws NullPointerException with strings[1], and only DH
            // public key specs are checked further.
            throw new NullPointerException(strings[1]);
        } else {
            if(spec instanceof DHPublicKeySpec) {
                checkDhPublicKeySpec((DHPublicKeySpec)spec);
            }

        }
    }

    private static void checkDhPublicKey(DHPublicKey key) throws InvalidKeyException {
        DHParameterSpec params = key.getParams();
        checkDhParams(params.getP(), params.getG(), key.getY());
    }

    private static void checkDhPublicKeySpec(DHPublicKeySpec spec) throws InvalidKeyException {
        checkDhParams(spec.getP(), spec.getG(), spec.getY());
    }

    // The public value y must lie strictly between 1 and p - 1.
    private static void checkDhParams(BigInteger p, BigInteger g, BigInteger y) throws InvalidKeyException {
        // For p = 23 the upper bound is 22, so y = 1 fails with strings[3], y = 22 fails with
        // strings[4], and y from 2 to 21 passes. g is not examined.
        BigInteger lower = BigInteger.ONE;
        BigInteger upper = p.subtract(BigInteger.ONE);
        if(y.compareTo(lower) <= 0) {
            throw new InvalidKeyException(strings[3]);
        } else if(y.compareTo(upper) >= 0) {
            throw new InvalidKeyException(strings[4]);
        }
    }
    
    private static final String[] strings;

    // Decodes the class's string table.
    static {
    	// Starting at n = -1, the default case fills slots[0]. Cases 0, 1 and 2 fill slots 1, 2
    	// and 3, and case 3 fills slots[4] and leaves the loop.
    	String[] decoded = new String[5];
    	String[] slots = decoded;
    	int slot = 0;
    	
    	String chunk = "";
    	int n = -1;
    	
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
        			switch(pos % 5) {
        			case 0: mask = 14; break;
        			case 1: mask = 62; break;
        			case 2: mask = 93; break;
        			case 3: mask = 119; break;
        			default: mask = 111; break;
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
    		
    		String str = new String(buf).intern();
    		switch(caseId) {
    		case 0: 
    			slots[slot] = str; slots = decoded; slot = 2; chunk = ""; n = 1;
    			continue;
    		case 1: 
    			slots[slot] = str; slots = decoded; slot = 3; chunk = ""; n = 2;
    			continue;
    		case 2: 
    			slots[slot] = str; slots = decoded; slot = 4; chunk = ""; n = 3;
    			continue;
    		case 3: 
    			slots[slot] = str; break;
    		default: 
    			slots[slot] = str; slots = decoded; slot = 1; chunk = ""; n = 0; continue;
    		}
    		
    		break;
    	}
    	
    	strings = decoded;
    }
}
