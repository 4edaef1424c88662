/*
 * Checks that a certificate names a given host. verify sends an IPv4 or IPv6 literal to an exact,
 * case-insensitive match against IP-address subject alternative names. Any other name is matched
 * against DNS-name alternative names, and the subject common name is tried only when the
 * certificate has no DNS-name entries. Two shared instances give two matching styles: TLS compares
 * each dot-separated label, with wildcards allowed in any label, while LDAP allows a wildcard only
 * in the first label and requires the rest to be equal. A mismatch is reported as a
 * CertificateException whose message comes from the decoded string table.
 */
package com.ibm.jsse2.util;

import com.ibm.jsse2.PrincipalNames;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X500Name;

import java.io.IOException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.security.auth.x500.X500Principal;

import sun.net.util.IPAddressUtil;

public class HostnameChecker {
   
    /**
     * getInstance accepts only these two type codes.
     */
    public static final byte TYPE_TLS = 1;
    /**
     * An instance holds just one final field, so each type can share a single instance.
     */
    private static final HostnameChecker TLS_CHECKER =
                                           new HostnameChecker(TYPE_TLS);

    public static final byte TYPE_LDAP = 2;
    private static final HostnameChecker LDAP_CHECKER =
                                          new HostnameChecker(TYPE_LDAP);
    
    /**
     * General-name tags as returned by X509Certificate.getSubjectAlternativeNames: 2 is dNSName
     * and 7 is iPAddress.
     */
    private static final int DNS_NAME_TYPE = 2;
    private static final int IP_ADDRESS_TYPE = 7;

    private final byte type;

    private HostnameChecker(byte type) {
        this.type = type;
    }

    public static HostnameChecker getInstance(byte type) {
        if(type == TYPE_TLS) {
            return TLS_CHECKER;
        }
        if(type == TYPE_LDAP) {
            return LDAP_CHECKER;
        }
        // Any other code throws IllegalArgumentException with strings[3] followed by the code.
        throw new IllegalArgumentException(strings[3]+type);
    }

    public void verify(String hostname, X509Certificate certificate) throws CertificateException {
        if(isIpLiteral(hostname)) {
            checkIpSan(hostname, certificate);
        } else {
            checkDnsSan(hostname, certificate);
        }
    }

    public static boolean matchesSubject(String name, Principal principal) {
        // Compares case-insensitively with the name that PrincipalNames.format produces; a null
        // name throws NullPointerException.
        return name.equalsIgnoreCase(subjectName(principal));
    }

    public static String subjectName(Principal principal) {
        return PrincipalNames.format(principal);
    }

    private static boolean isIpLiteral(String hostname) {
        return IPAddressUtil.isIPv4LiteralAddress(hostname)
               || IPAddressUtil.isIPv6LiteralAddress(hostname);
    }

    private static void checkIpSan(String address, X509Certificate certificate) throws CertificateException {
        // Each entry is a List with the Integer tag at index 0 and the value at index 1. A
        // certificate with no alternative names fails at once with strings[2], and an IP literal
        // never falls back to the common name.
        Collection names = certificate.getSubjectAlternativeNames();
        if(names == null) {
            throw new CertificateException(strings[2]);
        }
        Iterator iterator = names.iterator();
        List entry;
        // Inside this do-while, continue jumps to the always-true condition and moves on to the
        // next entry. break ends the loop on the first match, and running out of entries throws
        // strings[0] + address + strings[1].
        do {
            if(iterator.hasNext()) {
                entry = (List)iterator.next();
                // The match is a textual comparison, so two different spellings of the same
                // address do not match.
                if((((Integer)entry.get(0)).intValue() != IP_ADDRESS_TYPE)
                       || !address.equalsIgnoreCase((String)entry.get(1))) {
                    continue;
                }
            } else {
                throw new CertificateException(strings[0]+address
                                               +strings[1]);
            }
            break;
        } while(true);
    }

    private void checkDnsSan(String hostname, X509Certificate certificate) throws CertificateException {
        Collection names = certificate.getSubjectAlternativeNames();
        if(names != null) {
            // Tracks whether any DNS-name entry exists at all. If one exists but none matched, the
            // method throws without looking at the common name.
            boolean hasDnsName = false;
            Iterator iterator = names.iterator();

            while(iterator.hasNext()) {
                List entry = (List)iterator.next();
                if(((Integer)entry.get(0)).intValue() == DNS_NAME_TYPE) {
                    hasDnsName = true;
                    if(matchHost(hostname, (String)entry.get(1))) {
                        return;
                    }
                }
            }

            if(hasDnsName) {
                throw new CertificateException(strings[6]+hostname
                                               +strings[4]);
            }
        }

        // Reached when there are no alternative names or none of them is a DNS name.
        X500Name subject = toX500Name(certificate);
        DerValue commonName = subject.findMostSpecificAttribute(X500Name.commonName_oid);
        if(commonName != null) {
            try {
                // A common name that cannot be decoded is ignored, and the method falls through to
                // the final exception.
                String name = commonName.getAsString();
                if(matchHost(hostname, name)) {
                    return;
                }
            } catch (IOException e) {
            }
        }

        throw new CertificateException(strings[5]+hostname+strings[1]);
    }

    public static X500Name toX500Name(X509Certificate certificate) throws CertificateParsingException {
        try {
            // The subject is reused when it is already an X500Name; otherwise it is re-parsed from
            // the X500Principal encoding.
            Principal subject = certificate.getSubjectDN();
            if(subject instanceof X500Name) {
                return (X500Name)subject;
            } else {
                X500Principal principal = certificate.getSubjectX500Principal();
                return new X500Name(principal.getEncoded());
            }
        } catch (IOException e) {
            // The IOException is kept as the cause of the parsing exception.
            throw (CertificateParsingException)(new CertificateParsingException()).initCause(e);
        }
    }

    private boolean matchHost(String hostname, String pattern) {
        if(this.type == TYPE_TLS) {
            return matchTokens(hostname, pattern);
        } else {
            return this.type == TYPE_LDAP ? matchWildcard(hostname, pattern) : false;
        }
    }

    /**
     * Both names are lower-cased and split on dots, and the label counts must be equal. For
     * example, "a.b.com" against "*.b.com" matches label by label, while "x.a.b.com" has four
     * labels against three and fails, so a wildcard never covers a dot. StringTokenizer treats
     * repeated dots as one delimiter.
     */
    private static boolean matchTokens(String hostname, String pattern) {
        hostname = hostname.toLowerCase();
        pattern = pattern.toLowerCase();
        StringTokenizer hostTokens = new StringTokenizer(hostname, ".");
        StringTokenizer patternTokens = new StringTokenizer(pattern, ".");
        if(hostTokens.countTokens() != patternTokens.countTokens()) {
            return false;
        } else {
            while(hostTokens.hasMoreTokens()) {
                String hostToken = hostTokens.nextToken();
                String patternToken = patternTokens.nextToken();
                if(!matchLabel(hostToken, patternToken)) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Only the first labels go through matchLabel, and the rest of each name, leading dot
     * included, must be equal. For example, "x.a.b.com" against "*.b.com" matches the first label,
     * but ".a.b.com" is not equal to ".b.com", so the result is false. A name without a dot counts
     * as one label with an empty rest.
     */
    private static boolean matchWildcard(String hostname, String pattern) {
        hostname = hostname.toLowerCase();
        pattern = pattern.toLowerCase();
        int patternSplit = pattern.indexOf(".");
        int hostSplit = hostname.indexOf(".");
        if(patternSplit == -1) {
            patternSplit = pattern.length();
        }

        if(hostSplit == -1) {
            hostSplit = hostname.length();
        }

        return matchLabel(hostname.substring(0, hostSplit), pattern.substring(0, patternSplit))
               ? pattern.substring(patternSplit).equals(hostname.substring(hostSplit))
               : false;
    }

    // Matches a name against a pattern split into parts at each "*"; the first part must match at the start.
    private static boolean matchLabel(String name, String pattern) {
        int split = pattern.indexOf("*");
        if(split == -1) {
            return name.equals(pattern);
        } else {
            boolean first = true;

            String rest;
            int found;
            // Each part before a "*" is found at its first occurrence in what remains of the name,
            // and the name is cut after it. For example, "foobar" against "f*r" finds "f" at 0,
            // leaves "oobar", and then the tail "r" must end it, which gives true. A leading "*"
            // gives an empty first part, which indexOf finds at 0.
            for(rest = pattern; split != -1; split = rest.indexOf("*")) {
                String part = rest.substring(0, split);
                rest = rest.substring(split+1);
                found = name.indexOf(part);
                if(found == -1 || first && found != 0) {
                    return false;
                } else {
                    first = false;
                    name = name.substring(found+part.length());
                }
            }

            // The text after the last "*" must end whatever is left of the name once the earlier
            // parts are consumed.
            return name.endsWith(rest);
        }
    }
    private static final String[] strings;

    // Decodes the class's string table.
    static {
    	// Starting at n = -1, the default case fills slots[0] and sets slot 1 with n = 0. Cases 0
    	// to 4 each fill the current slot and advance it, and case 5 fills slots[6] and leaves, so
    	// all seven entries are filled in index order.
    	String[] decoded = new String[7];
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
        			case 0: mask = 3; break;
        			case 1: mask = 6; break;
        			case 2: mask = 28; break;
        			case 3: mask = 106; break;
        			default: mask = 120; break;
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
    			slots[slot] = str; slots = decoded; slot = 5; chunk = ""; n = 4;
    			continue;
    		case 4: 
    			slots[slot] = str; slots = decoded; slot = 6; chunk = ""; n = 5;
    			continue;
    		case 5: 
    			slots[slot] = str; break;
    		default: 
    			slots[slot] = str; slots = decoded; slot = 1; chunk = ""; n = 0; continue;
    		}
    		
    		break;
    	}
    	
    	strings = decoded;
    }
}
