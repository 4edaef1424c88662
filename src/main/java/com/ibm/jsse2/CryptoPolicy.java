/*
 * Maps system properties to small integer codes on every call, so a change takes effect at the
 * next query without any caching.
 */
package com.ibm.jsse2;

/**
 * The crypto policy in force, read from system properties each time it is asked.
 */
final class CryptoPolicy {

    private CryptoPolicy() {}

    /** 0 none, 1 SP 800-131 strict, 2 SP 800-131 transition. */
    static int getProfile() {
        String profile = System.getProperty("com.ibm.jsse2.sp800-131");
        if ("strict".equalsIgnoreCase(profile)) {
            return 1;
        }
        return "transition".equalsIgnoreCase(profile) ? 2 : 0;
    }

    /** 0 off, 1 Suite B 128, 2 Suite B 192. */
    static int getSuiteBLevel() {
        String level = System.getProperty("com.ibm.jsse2.suiteb");
        if ("128".equals(level)) {
            return 1;
        }
        return "192".equals(level) ? 2 : 0;
    }

    /** 1 in FIPS mode, else 0. */
    static int getMode() {
        return Boolean.getBoolean("com.ibm.jsse2.usefipsprovider") ? 1 : 0;
    }

    /** Nonzero while an SP 800-131 or Suite B restriction is in force. */
    static int getFlags() {
        // The profile fills bits 0 and 1 and the Suite B level fills bits 2 and 3: strict with
        // Suite B 192 gives 1 | (2 << 2) = 9, and no properties give 0.
        return getProfile() | (getSuiteBLevel() << 2);
    }
}
