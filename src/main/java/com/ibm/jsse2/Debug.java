/*
 * Gives debug output only when javax.net.debug is set, so getInstance returns null otherwise and
 * callers must test for null before printing.
 */
package com.ibm.jsse2;

import java.util.Locale;

/**
 * Debug output, switched by the <code>javax.net.debug</code> system property:
 * an option is on when the property names it or says "all".
 */
final class Debug {

    private Debug() {}

    /** Returns a Debug for the option, or null when debugging is off. */
    static Debug getInstance(String option) {
        return isOn(option) ? new Debug() : null;
    }

    static boolean isOn(String option) {
        String property = System.getProperty("javax.net.debug");
        if (property == null || property.isEmpty()) {
            return false;
        }
        property = property.toLowerCase(Locale.ENGLISH);
        // Matching is by case-insensitive substring, so the value "ssl,handshake" turns on
        // "handshake" and "hand" but not "record".
        return property.contains("all") || property.contains(option.toLowerCase(Locale.ENGLISH));
    }

    void println(String message) {
        System.out.println(Thread.currentThread().getName() + ", " + message);
    }
}
