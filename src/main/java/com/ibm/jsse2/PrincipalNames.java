/*
 * Gives the host part of Kerberos service principals and the full name of any other principal.
 */
package com.ibm.jsse2;

import java.security.Principal;

import javax.security.auth.kerberos.KerberosPrincipal;

/**
 * Names of principals as host names are checked against.
 */
public final class PrincipalNames {

    private PrincipalNames() {}

    /** The host part of a service principal service/host@REALM, else the principal's name. */
    public static String format(Principal principal) {
        String name = principal.getName();
        int slash = name.indexOf('/');
        // For example, a Kerberos "a/b@R" gives "b", a Kerberos "a/b" also gives "b", and a
        // non-Kerberos name containing a slash is returned whole.
        if (!(principal instanceof KerberosPrincipal) || slash == -1) {
            return name;
        }
        int at = name.indexOf('@', slash);
        return name.substring(slash + 1, at == -1 ? name.length() : at);
    }
}
