/*
 * Defines the supported protocol versions as shared singletons, so versions compare by identity,
 * and maps session protocol names to them.
 */
package com.ibm.jsse2;

/**
 * A TLS protocol version; <code>rank</code> orders the versions.
 */
public final class ProtocolVersion {
    public static final ProtocolVersion NONE = new ProtocolVersion(0, 0);
    public static final ProtocolVersion TLS_1_0 = new ProtocolVersion(3, 1);
    public static final ProtocolVersion TLS_1_1 = new ProtocolVersion(3, 2);
    public static final ProtocolVersion TLS12 = new ProtocolVersion(3, 3);

    final byte major;
    final byte minor;
    final int rank;

    private ProtocolVersion(int major, int minor) {
        this.major = (byte) major;
        this.minor = (byte) minor;
        // The major byte sits above the minor: TLS 1.0 ranks 3*256+1 = 769 and TLS 1.2 ranks 771,
        // while NONE ranks 0, below all of them.
        this.rank = (major << 8) | minor;
    }

    /** Returns the version for a name such as SSLSession.getProtocol() gives, else NONE. */
    static ProtocolVersion fromName(String name) {
        // Names are matched exactly and case-sensitively, so null or "TLSv1.3" gives NONE.
        if ("TLSv1".equals(name)) {
            return TLS_1_0;
        } else if ("TLSv1.1".equals(name)) {
            return TLS_1_1;
        } else if ("TLSv1.2".equals(name)) {
            return TLS12;
        }
        return NONE;
    }
}
