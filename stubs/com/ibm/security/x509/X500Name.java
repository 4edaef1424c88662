/*
 * Stand-in for the host JDK's X.500 name; hands on to sun.security.x509.X500Name.
 */
package com.ibm.security.x509;

import java.io.IOException;

import com.ibm.security.util.DerValue;

import sun.security.util.ObjectIdentifier;

public class X500Name {
    public static final ObjectIdentifier commonName_oid = sun.security.x509.X500Name.commonName_oid;

    private final sun.security.x509.X500Name name;

    public X500Name(byte[] encoded) throws IOException {
        name = new sun.security.x509.X500Name(encoded);
    }

    public DerValue findMostSpecificAttribute(ObjectIdentifier oid) {
        sun.security.util.DerValue value = name.findMostSpecificAttribute(oid);
        return value == null ? null : new DerValue(value);
    }
}
