/*
 * Selects local private keys and certificate chains for TLS handshakes by keystore alias. The
 * constructor loads every private-key entry that has a non-empty X.509 chain into keyEntries, and
 * after that the map is only read. Each choose and get alias method funnels into findAliases. It
 * filters entries by key type, by the active crypto policy profile or Suite B level, by algorithm
 * constraints built from the socket or engine, and by the requested issuers. Server choices made
 * without issuers are cached per key type in serverAliasCache, while every other call searches
 * again.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.security.auth.x500.X500Principal;

import com.ibm.jsse2.util.ConstraintChecks;

final class AliasKeyManager extends X509ExtendedKeyManager {
    /**
     * Every debug trace below runs only when this is non-null and Debug.isOn(strings[0]) holds.
     */
    private static final Debug debug = Debug.getInstance(decode(convert("")));

    /*
     * This keymanager maintains a set of aliases which correspond to private
     * key entries. (It silently ignores trusted-cert entries. )
     */

    /**
     * The primary map is keyEntries, which contains Entry objects containing
     * the private keys and certificate chains with a given alias. The Entry
     * also caches the issuers of its chain.
     */
    private Map<String, KeyEntry> keyEntries;
    /**
     * Caches the aliases found for a key type when a server alias is chosen
     * without any issuers.
     */
    private Map<String, String[]> serverAliasCache;

    /**
     * Store a non-null zero-length array here to avoid repeated allocation
     * overhead.
     */
    private static final String[] noAliases;

    static {
        // Shared by every call: it is the cached "no match" value in serverAliasCache and the
        // typed template passed to List.toArray in findAliases.
        noAliases = new String[0];
    }

    /**
     * Return from the KeyStore object the (PrivateKey, Certificate[]) pair
     * representing the user's keys and chain. Add these to this class for later
     * retrieval based on location within the keystore (its alias)
     */
    AliasKeyManager(KeyStore ks, char[] password)
            throws KeyStoreException,
                NoSuchAlgorithmException,
                UnrecoverableKeyException {
        // Filled only by this constructor; the server alias cache is a ConcurrentHashMap because
        // it is written during handshakes, after construction.
        this.keyEntries = new HashMap<String, KeyEntry>();
        this.serverAliasCache = new ConcurrentHashMap<String, String[]>();

        // A null keystore gives a manager with no entries, so every lookup returns null.
        if (ks == null) {
            return;
        }
        for (Enumeration<String> aliases = ks.aliases(); aliases
                .hasMoreElements();) {
            final String aliasKey = aliases.nextElement();
            // Skip over any certificate entries - and process only those
            // that have private keys and thus matching certificate chains.
            if (!ks.isKeyEntry(aliasKey)) {
                continue;
            }
            // The same password is used for every entry; a wrong password raises
            // UnrecoverableKeyException, which aborts the whole constructor rather than skipping
            // the alias.
            Key key = ks.getKey(aliasKey, password);
            // Secret keys and any other keys that are not private keys are skipped.
            if (!(key instanceof PrivateKey)) {
                continue;
            }
            Certificate[] tmpChain = ks.getCertificateChain(aliasKey);
            // the chain has to start with an X509Certificate.
            if (tmpChain == null || tmpChain.length == 0
                    || !(tmpChain[0] instanceof X509Certificate)) {
                continue;
            }
            // copy so that we can guarantee it is (X509Certificate[])
            X509Certificate[] x509Chain;
            // When the array's runtime type is already X509Certificate[] it is kept; otherwise its
            // elements are copied into a new typed array so later code can index it as
            // X509Certificate[].
            if (tmpChain instanceof X509Certificate[]) {
                x509Chain = (X509Certificate[]) tmpChain;
            } else {
                x509Chain = new X509Certificate[tmpChain.length];
                System.arraycopy(tmpChain, 0, x509Chain, 0, tmpChain.length);
            }
            // cache keys and certs

            KeyEntry entry = new KeyEntry((PrivateKey) key, x509Chain);
            // The issuers for this entry are computed lazily by getIssuers, not here.
            keyEntries.put(aliasKey, entry);

            // Prints the alias and each chain certificate with its index, framed by a separator
            // line.
            if (debug != null && Debug.isOn(strings[0])) {
                System.out.println(strings[4]);
                System.out.println(strings[1] + aliasKey);
                for (int k = 0; k < x509Chain.length; k++) {
                    System.out.println(strings[2] + k + strings[3] + x509Chain[k]);
                }
                System.out.println(strings[4]);
            }
        }
    }

    /**
     * Return the list of certificates associated with a given alias in this
     * keystore
     */
    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        if (alias == null) {
            return null;
        }
        KeyEntry entry = keyEntries.get(alias);
        if (entry == null) {
            return null;
        }
        // Returns a copy so callers cannot reorder or replace certificates in the cached chain;
        // the certificate objects themselves are shared.
        return entry.certificateChain.clone();
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        if (alias == null) {
            return null;
        }
        KeyEntry entry = keyEntries.get(alias);
        if (entry == null) {
            return null;
        }
        // The stored key object is returned directly, not copied.
        return entry.privateKey;
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers,
            Socket socket) {

        // this implies that we return null only when there is no certificate
        if (keyTypes == null) {
            return null;
        }
        // Key types are tried in the caller's order, and the first type with any match wins.
        // Within a type, the pick is the first alias in HashMap iteration order, not keystore
        // order.
        for (int i = 0; i < keyTypes.length; i++) {
            // Constraints and the security level are rebuilt for each key type from the socket's
            // current handshake state.
            String[] aliases = findAliases(keyTypes[i], issuers,
                    socketConstraints(socket), getSocketSecurityLevel(socket));
            if (aliases != null && aliases.length > 0) {
                return aliases[0];
            }
        }
        return null;
    }

    @Override
    public String chooseEngineClientAlias(String[] keyTypes,
            Principal[] issuers, SSLEngine engine) {

        // this implies that we return null only when there is no certificate
        if (keyTypes == null) {
            return null;
        }
        // Same selection as chooseClientAlias, with constraints and security level taken from the
        // engine's handshake instead of a socket.
        for (int i = 0; i < keyTypes.length; i++) {
            String[] aliases = findAliases(keyTypes[i], issuers,
                    engineConstraints(engine), getEngineSecurityLevel(engine));
            if (aliases != null && aliases.length > 0) {
                return aliases[0];
            }
        }
        return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers,
            Socket socket) {
        if (keyType == null) {
            return null;
        }

        String[] aliases;
        // Only issuer-free requests use the cache, which is keyed by key type alone. The first
        // result, computed with that call's socket constraints, is reused by later calls with the
        // same key type.
        if (issuers == null || issuers.length == 0) {
            aliases = serverAliasCache.get(keyType);
            if (aliases == null) {
                aliases = findAliases(keyType, issuers,
                        socketConstraints(socket), getSocketSecurityLevel(socket));
                if (aliases == null) {
                    // Storing the shared empty array records "searched, nothing found", because a
                    // ConcurrentHashMap cannot hold null values and a missing entry would make
                    // every call search again.
                    aliases = noAliases;
                }
                serverAliasCache.put(keyType, aliases);
            }
        } else {
            // Results for specific issuers are never cached.
            aliases = findAliases(keyType, issuers, socketConstraints(socket),
                    getSocketSecurityLevel(socket));
        }

        // A cached empty array and a null search result both lead to null.
        if (aliases != null && aliases.length > 0) {
            return aliases[0];
        } else {
            return null;
        }
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers,
            SSLEngine engine) {
        if (keyType == null) {
            return null;
        }

        String[] aliases;
        // Mirrors chooseServerAlias and shares its cache, so a result found through an engine also
        // answers later socket requests for the same key type, and the reverse.
        if (issuers == null || issuers.length == 0) {
            aliases = serverAliasCache.get(keyType);
            if (aliases == null) {
                aliases = findAliases(keyType, issuers,
                        engineConstraints(engine), getEngineSecurityLevel(engine));
                if (aliases == null) {
                    aliases = noAliases;
                }
                serverAliasCache.put(keyType, aliases);
            }
        } else {
            aliases = findAliases(keyType, issuers, engineConstraints(engine),
                    getEngineSecurityLevel(engine));
        }

        if (aliases != null && aliases.length > 0) {
            return aliases[0];
        } else {
            return null;
        }
    }

    /** Both methods call the same implementation */
    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {

        // null constraints parameter because the method is inherited from one
        // which does not take the socket as a parameter.
        return findAliases(keyType, issuers, null, -1);
    }

    /** Both methods call the same implementation */
    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {

        // null constraints parameter because the method is inherited from one
        // which does not take the socket as a parameter.
        return findAliases(keyType, issuers, null, -1);
    }

    /**
     * Find all matching aliases for a given keyType and issuers. This does
     * most of the work for the assorted public methods above. A null keyType
     * yields null, null issuers are treated as an empty list.
     * 
     * @param keyType
     *            the key algorithm type name
     * @param issuers
     *            the list of acceptable CA issuer subject names, or null if it
     *            does not matter which issuers are used.
     * @param constraints the constraints on the use of certificate in this
     *                 method.  A null value is interpreted as no constraints.
     * @return an array of the matching alias names
     */
    private String[] findAliases(String keyType, Principal[] issuers,
            AlgorithmConstraints constraints, int securityLevel) {
        // avoid errors
        if (keyType == null) {
            // Also reached from getClientAliases and getServerAliases, which pass their keyType
            // unchecked.
            return null;
        }
        if (issuers == null) {
            // An empty issuer array later means "any issuer", so every entry that passes the other
            // filters is accepted.
            issuers = new X500Principal[0];
        }
        if (issuers instanceof X500Principal[] == false) {
            // Converting non-X500 principals keeps the cast to X500Principal[] below valid.
            issuers = toX500Principals(issuers);
        }

        String keyAlgorithm = keyType;
        String underlyingKeyAlgorithm = null;

        // A key type such as "EC_RSA" splits at the first underscore into keyAlgorithm "EC" and
        // underlyingKeyAlgorithm "RSA". A type without an underscore constrains only the
        // end-entity key.
        int idx = keyType.indexOf("_");

        if (idx != -1) {
            keyAlgorithm = keyType.substring(0, idx);
            underlyingKeyAlgorithm = keyType.substring(idx + 1);

        }
        X500Principal[] x500Issuers = (X500Principal[]) issuers;
        List<String> aliasList = new ArrayList<String>();
        for (Map.Entry<String, KeyEntry> mapEntry : keyEntries.entrySet()) {
            String alias = mapEntry.getKey();
            KeyEntry entry = mapEntry.getValue();
            X509Certificate[] chain = entry.certificateChain;

            // Rejects an entry whose leaf key algorithm differs from keyAlgorithm. With an
            // underlying algorithm, a chain of two or more certificates must carry that algorithm
            // in its second certificate's key. A single-certificate chain must instead have an
            // upper-cased signature algorithm name that contains strings[9] followed by the
            // upper-cased underlying algorithm; for "EC_RSA" that means strings[9] + "RSA".
            if (!keyAlgorithm.equals(chain[0].getPublicKey().getAlgorithm())
                    || ((underlyingKeyAlgorithm != null)
                            && ((chain.length > 1) ? !underlyingKeyAlgorithm
                                    .equals(chain[1].getPublicKey()
                                            .getAlgorithm())
                                    : !chain[0].getSigAlgName()
                                            .toUpperCase(Locale.ENGLISH)
                                            .contains(strings[9] + underlyingKeyAlgorithm
                                                    .toUpperCase(Locale.ENGLISH))))) {
                continue;
            }

            // Check the chain against the configured policy
            if (CryptoPolicy.getProfile() == 1) {
                // Check protection profile
                if (!ConstraintChecks.check(chain,
                        ConstraintChecks.ConstraintMode.SP800_131_STRICT,
                        constraints)) {
                    if (debug != null && Debug.isOn(strings[0])) {
                        debug.println(strings[11] + alias + strings[14] + strings[7]);
                    }
                    continue;
                }
            } else if (CryptoPolicy.getProfile() == 2) {
                // Check protection profile
                if (!ConstraintChecks.check(chain,
                        ConstraintChecks.ConstraintMode.SP800_131_TRANS,
                        constraints)) {
                    if (debug != null && Debug.isOn(strings[0])) {
                        debug.println(strings[11] + alias + strings[14] + strings[5]);
                    }
                    continue;
                }
            } else if (CryptoPolicy.getSuiteBLevel() != 0) {
                // Level 1 accepts a chain that passes either the 128 or the 192 mode, and level 2
                // demands the 192 mode. Any other nonzero level adds no check here.
                switch (CryptoPolicy.getSuiteBLevel()) {
                    case 1:
                        // Check protection profile
                        if (!ConstraintChecks.check(chain,
                                ConstraintChecks.ConstraintMode.SUITEB_128,
                                constraints)
                                && !ConstraintChecks.check(chain,
                                        ConstraintChecks.ConstraintMode.SUITEB_192,
                                        constraints)) {
                            if (debug != null && Debug.isOn(strings[0])) {
                                debug.println(strings[11] + alias + strings[14] + strings[15]);
                            }
                            continue;
                        }
                        break;
                    case 2:
                        // Check protection profile
                        if (!ConstraintChecks.check(chain,
                                ConstraintChecks.ConstraintMode.SUITEB_192,
                                constraints)) {
                            if (debug != null && Debug.isOn(strings[0])) {
                                debug.println(strings[11] + alias + strings[14] + strings[6]);
                            }
                            continue;
                        }
                        break;
                }
            }

            // Every certificate's signature algorithm must be permitted; with null constraints, as
            // passed by getClientAliases and getServerAliases, this loop accepts all.
            boolean keyChainOk = true;
            for (X509Certificate cert : chain) {
                String sigalg = cert.getSigAlgName();
                // a default template check with constraints only
                if ((constraints != null) && !constraints.permits(
                        EnumSet.of(CryptoPrimitive.SIGNATURE), sigalg, null)) {
                    keyChainOk = false;
                }
                if (keyChainOk) {
                    continue;
                } else {
                    // Logs the first rejected certificate and stops scanning the chain.
                    if (debug != null && Debug.isOn(strings[0])) {
                        debug.println(strings[11] + alias + strings[16] + strings[10]);
                    }
                    break;
                }
            }

            if (!keyChainOk) {
                continue;
            }
            // Check the Suite B enforcements
            if (CryptoPolicy.getSuiteBLevel() != 0) {
                PublicKey keyData = chain[0].getPublicKey();
                if (keyData instanceof ECPublicKey) {
                    int curveId = ECCurves
                            .getCurveId(((ECPublicKey) keyData).getParams());
                    if (curveId == 23) {
                        if (constraints != null
                                && !constraints.permits(
                                        EnumSet.of(CryptoPrimitive.SIGNATURE),
                                        strings[12], null)) {
                            continue;
                        }
                    } else if (curveId == 24) {
                        if (constraints != null
                                && !constraints.permits(
                                        EnumSet.of(CryptoPrimitive.SIGNATURE),
                                        strings[8], null)) {
                            continue;
                        }
                    }
                }
            }

            // Add the alias if there are no issuer to worry about
            if (x500Issuers.length == 0) {
                aliasList.add(alias);
                if (debug != null && Debug.isOn(strings[0])) {
                    System.out.println(strings[13] + alias);
                }
            } else {
                Set<X500Principal> keyIssuers = entry.getIssuers();
                for (int i = 0; i < x500Issuers.length; i++) {
                    if (keyIssuers.contains(issuers[i])) {
                        aliasList.add(alias);
                        if (debug != null && Debug.isOn(strings[0])) {
                            System.out.println(strings[13] + alias);
                        }
                        break;
                    }
                }
            }
        }

        // An empty result becomes null, so callers must treat null as no match.
        String[] aliases = aliasList.toArray(noAliases);
        return (aliases.length == 0) ? null : aliases;
    }

    /**
     * Keeps X500Principal inputs as they are and rebuilds the others from getName. Names that
     * X500Principal rejects are dropped, so the result can be shorter than the input; if every
     * name is dropped, the issuer list is empty and findAliases then accepts any issuer.
     */
    private static X500Principal[] toX500Principals(Principal[] principals) {
        List<X500Principal> list = new ArrayList<X500Principal>(
                principals.length);
        for (int i = 0; i < principals.length; i++) {
            Principal p = principals[i];
            if (p instanceof X500Principal) {
                list.add((X500Principal) p);
            } else {
                try {
                    list.add(new X500Principal(p.getName()));
                } catch (IllegalArgumentException e) {
                    // ignore
                }
            }
        }
        return list.toArray(new X500Principal[list.size()]);
    }

    /**
     * A null, unconnected or non-SSL socket yields constraints built with no socket.
     */
    private AlgorithmConstraints socketConstraints(Socket socket) {
        if (socket == null || !socket.isConnected()
                || !(socket instanceof SSLSocket)) {
            return new TlsAlgorithmConstraints((SSLSocket) null, true);
        }

        // from TLS 1.2 on, the constraints also take the peer's supported
        // signature algorithms into account.
        SSLSocket sslSocket = (SSLSocket) socket;
        SSLSession session = sslSocket.getHandshakeSession();
        // With no handshake session, or a protocol ranked below TLS 1.2, the constraints come from
        // the socket alone.
        if (session == null
                || ProtocolVersion.fromName(session.getProtocol()).rank < ProtocolVersion.TLS12.rank) {
            return new TlsAlgorithmConstraints(sslSocket, true);
        } else {
            String peerSigAlg[] = null;
            // The peer algorithms stay null when the session is not an ExtendedSSLSession.
            if (session instanceof ExtendedSSLSession) {
                ExtendedSSLSession extSession = (ExtendedSSLSession) session;
                peerSigAlg = extSession.getPeerSupportedSignatureAlgorithms();
            }

            return new TlsAlgorithmConstraints(sslSocket, peerSigAlg, true);
        }
    }

    private AlgorithmConstraints engineConstraints(SSLEngine engine) {
        // Engine counterpart of socketConstraints; a null engine yields constraints built without
        // one.
        if (engine == null) {
            return new TlsAlgorithmConstraints(engine, true);
        }

        // from TLS 1.2 on, the constraints also take the peer's supported
        // signature algorithms into account.
        SSLSession session = engine.getHandshakeSession();
        if (session == null
                || ProtocolVersion.fromName(session.getProtocol()).rank < ProtocolVersion.TLS12.rank) {
            return new TlsAlgorithmConstraints(engine, true);
        } else {
            String peerSigAlg[] = null;
            if (session instanceof ExtendedSSLSession) {
                ExtendedSSLSession extSession = (ExtendedSSLSession) session;
                peerSigAlg = extSession.getPeerSupportedSignatureAlgorithms();
            }

            return new TlsAlgorithmConstraints(engine, peerSigAlg, true);
        }
    }

    /**
     * Returns -1 unless Suite B is active and the socket is a connected TlsSocket. In that case
     * the level comes from its current connection state, and any state other than
     * SecureConnectionState is read as PlainConnectionState.
     */
    private int getSocketSecurityLevel(Socket socket) {
        int securityLevel = -1;
        if (CryptoPolicy.getSuiteBLevel() != 0
                && socket != null && socket.isConnected()
                && socket instanceof TlsSocket) {
            ConnectionState cs = ((TlsSocket) socket).connectionState;
            if (cs instanceof SecureConnectionState) {
                securityLevel = ((SecureConnectionState) cs).securityLevel;
            } else {
                securityLevel = ((PlainConnectionState) cs).securityLevel;
            }
        }
        return securityLevel;
    }

    /**
     * Same as getSocketSecurityLevel but for a TlsEngine, with no connection check.
     */
    private int getEngineSecurityLevel(SSLEngine engine) {
        int securityLevel = -1;
        if (CryptoPolicy.getSuiteBLevel() != 0
                && engine != null && engine instanceof TlsEngine) {
            ConnectionState cs = ((TlsEngine) engine).connectionState;
            if (cs instanceof SecureConnectionState) {
                securityLevel = ((SecureConnectionState) cs).securityLevel;
            } else {
                securityLevel = ((PlainConnectionState) cs).securityLevel;
            }
        }
        return securityLevel;
    }

    // a one-char string also gets its char flipped
    private static char[] convert(String s) {
        // Longer or empty inputs pass through unchanged; a single character is XORed with 0x21
        // here and then again by decode's per-position key.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x21;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        // XORs each character in place with a key that cycles every five positions through 96,
        // 123, 60, 88 and 33. Index 7, for example, uses key 60 because 7 % 5 is 2. The resulting
        // string is interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 123;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Pairs a key with its chain; the only state that changes after construction is the lazily
     * built issuer set.
     */
    private static class KeyEntry {
        PrivateKey privateKey;
        // cert chain stored as X509Certificates, not Certificates.
        X509Certificate[] certificateChain;
        // lazy evaluated by getIssuers()
        private Set<X500Principal> issuers;

        KeyEntry(PrivateKey privateKey, X509Certificate[] certificateChain) {
            this.privateKey = privateKey;
            this.certificateChain = certificateChain;
        }

        /**
         * Synchronized so that concurrent handshakes build the set once and never see it
         * half-filled; it holds the issuer of every certificate in the chain.
         */
        synchronized Set<X500Principal> getIssuers() {
            if (issuers == null) {
                issuers = new HashSet<X500Principal>();
                for (int i = 0; i < certificateChain.length; i++) {
                    issuers.add(certificateChain[i].getIssuerX500Principal());
                }
            }
            return issuers;
        }
    }

    /**
     * Filled once in the static block below; the constructor and findAliases use its entries as
     * the debug option, message parts and algorithm names.
     */
    private final static String[] strings;

    static {
        // Seventeen entries, each decoded from its own literal through convert and decode.
        strings = new String[17];
        strings[0] = decode(convert(""));
        strings[1] = decode(convert(""));
        strings[2] = decode(convert(""));
        strings[3] = decode(convert(""));
        strings[4] = decode(convert(""));
        strings[5] = decode(convert(""));
        strings[6] = decode(convert(""));
        strings[7] = decode(convert(""));
        strings[8] = decode(convert(""));
        strings[9] = decode(convert(""));
        strings[10] = decode(convert(""));
        strings[11] = decode(convert(""));
        strings[12] = decode(convert(""));
        strings[13] = decode(convert(""));
        strings[14] = decode(convert(""));
        strings[15] = decode(convert(""));
        strings[16] = decode(convert(""));
    }
}
