/*
 * Builds a temporary directory of PKCS12 keystores, certificates and CRLs once per JVM by running
 * the JDK's keytool in process, and runs loopback TLS 1.2 handshakes for the tests. dir() creates
 * every file on its first call. store(), chain() and crl() call it first, so tests need no setup
 * order. socketHandshake and engineHandshake take two SSLContexts made by context() and return the
 * client's and the server's sessions. The engine variant drives both engines on one thread through
 * busy() and move().
 */
package com.ibm.jsse2;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Keystores made once with the JDK's keytool, and loopback TLS 1.2 handshakes of the JDK's own SSLContext.
 * ca.p12: root and int (signed by root); trust.p12: root; keys.p12: rsa (RSA 2048, signed by int,
 * SANs dns:localhost, dns:*.example.test, ip:127.0.0.1), ec (EC P-256, signed by root), weak (RSA 1024,
 * self-signed); evil.cer: signed by rsa, which is no CA; other.p12: self-signed cn (only the common name
 * www.*.test), p256 (SHA256withECDSA),
 * p384 (SHA384withECDSA), sha1 (SHA1withRSA), md5 (MD5withRSA); revoked.crl lists rsa, other.crl not.
 */
public final class Fixture {
    /**
     * Used for every store and key entry. keytool() passes the same value literally on its command
     * line, so the two must stay in step.
     */
    public static final char[] PASSWORD = "changeit".toCharArray();
    /**
     * Set once by dir() under its lock and never cleared. file() and keytool() read it without
     * locking, so they may only run after dir() has set it.
     */
    private static Path dir;

    private static String file(String name) {
        return dir.resolve(name).toString();
    }

    private static void keytool(String store, String command) throws Exception {
        // The command is split on single spaces, so no argument, distinguished name or extension
        // value may contain a space. The store path and both passwords are appended to every
        // command.
        String[] words = (command + " -keystore " + file(store) + " -storepass changeit -keypass changeit").split(" ");
        for (int i = 0; i < words.length; i++) {
            // An @ prefix marks a file inside the directory: @root.cer becomes the directory path
            // followed by /root.cer.
            words[i] = words[i].replace("@", dir + "/");
        }
        sun.security.tools.keytool.Main.main(words);
    }

    /** Has the CA sign the entry's request and installs the reply with the CA's chain. */
    private static void sign(String store, String alias, String ca, String ext) throws Exception {
        // Writes the entry's request to the alias's .csr file. The CA in ca.p12 then issues the
        // alias's .cer with the extension text, which must start with a space because it is
        // appended straight after the validity.
        keytool(store, "-certreq -alias " + alias + " -file @" + alias + ".csr");
        keytool("ca.p12", "-gencert -alias " + ca + " -infile @" + alias + ".csr -outfile @" + alias + ".cer -validity 365" + ext);
        // Exporting the CA's own certificate leaves root.cer on disk once int has been signed. The
        // trust store import and every later chain under int read that file.
        keytool("ca.p12", "-exportcert -alias " + ca + " -file @" + ca + ".cer");
        byte[] chain = Files.readAllBytes(dir.resolve(alias + ".cer"));
        // The reply is the new certificate followed by its issuers up to root: for rsa under int
        // it is rsa, int, root; for ec under root it is ec, root.
        for (String issuer : ca.equals("int") ? new String[] {"int", "root"} : new String[] {"root"}) {
            byte[] issuerCert = Files.readAllBytes(dir.resolve(issuer + ".cer"));
            // Appends the issuer's encoded certificate after what is already there, so the leaf
            // stays first.
            chain = ByteBuffer.allocate(chain.length + issuerCert.length).put(chain).put(issuerCert).array();
        }
        Files.write(dir.resolve(alias + ".chain"), chain);
        keytool(store, "-importcert -noprompt -alias " + alias + " -file @" + alias + ".chain");
    }

    public static synchronized Path dir() throws Exception {
        // Only the first caller builds the files; synchronized makes concurrent first callers wait
        // instead of building twice.
        if (dir == null) {
            // The field is set before any keytool call because file() and keytool() resolve paths
            // against it.
            dir = Files.createTempDirectory("keys");
            String rsa = "-genkeypair -keyalg RSA -keysize 2048 -alias ";
            String ec = "-genkeypair -keyalg EC -groupname ";
            keytool("ca.p12", rsa + "root -dname CN=root -ext bc:c -validity 3650");
            keytool("ca.p12", rsa + "int -dname CN=int");
            // int must be signed before anything under it, since signing it exports the root.cer
            // that the next import and the rsa chain read.
            sign("ca.p12", "int", "root", " -ext bc:c");
            keytool("trust.p12", "-importcert -noprompt -alias root -file @root.cer");
            keytool("keys.p12", rsa + "rsa -dname CN=localhost");
            // rsa ends up with the chain rsa, int, root, which is the order chain() returns and
            // tests index as [0], [1], [2].
            sign("keys.p12", "rsa", "int", " -ext san=dns:localhost,dns:*.example.test,ip:127.0.0.1");
            keytool("keys.p12", ec + "secp256r1 -alias ec -dname CN=ec");
            sign("keys.p12", "ec", "root", "");
            // weak stays self-signed, so it has no path to root.
            keytool("keys.p12", "-genkeypair -keyalg RSA -keysize 1024 -alias weak -dname CN=weak");
            keytool("evil.p12", rsa + "evil -dname CN=evil");
            keytool("evil.p12", "-certreq -alias evil -file @evil.csr");
            // evil's request is issued by the rsa key, whose certificate got no basic constraints,
            // so evil.cer has an issuer that is not a CA. It stays only a file and is not
            // imported.
            keytool("keys.p12", "-gencert -alias rsa -infile @evil.csr -outfile @evil.cer");
            // Every entry in other.p12 is self-signed, and cn carries only its common name, with
            // no SAN.
            keytool("other.p12", rsa + "cn -dname CN=www.*.test");
            keytool("other.p12", ec + "secp256r1 -sigalg SHA256withECDSA -alias p256 -dname CN=p256");
            keytool("other.p12", ec + "secp384r1 -sigalg SHA384withECDSA -alias p384 -dname CN=p384");
            keytool("other.p12", rsa + "sha1 -sigalg SHA1withRSA -dname CN=sha1");
            keytool("other.p12", rsa + "md5 -sigalg MD5withRSA -dname CN=md5");
            // chain() goes back through store() into dir(). The lock is reentrant and the field is
            // already set, so the call returns at once without rebuilding.
            String serial = chain("keys.p12", "rsa")[0].getSerialNumber().toString();
            // Both CRLs are issued by int, the CA that signed rsa. revoked.crl lists rsa's own
            // serial.
            keytool("ca.p12", "-gencrl -alias int -id " + serial + " -file @revoked.crl");
            keytool("ca.p12", "-gencrl -alias int -id 1 -file @other.crl");
        }
        return dir;
    }

    public static KeyStore store(String name) throws Exception {
        // Ensures the files exist. Each call loads a fresh KeyStore, so a caller may change its
        // copy without affecting anyone else's.
        dir();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file(name))) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    public static X509Certificate[] chain(String store, String alias) throws Exception {
        // getCertificateChain gives null for an alias with no key entry, which makes copyOf throw
        // NullPointerException. For rsa the chain has length 3, for weak length 1.
        Certificate[] chain = store(store).getCertificateChain(alias);
        // copyOf with X509Certificate[].class yields an array of that runtime type, so callers can
        // pass it straight to X.509 APIs.
        return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
    }

    public static X509CRL crl(String name) throws Exception {
        // Calls dir() like store() does, so the CRL exists before it is read.
        try (InputStream in = new FileInputStream(dir().resolve(name).toFile())) {
            return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
        }
    }

    /** Constraints that refuse the named signature algorithm and keys of the named algorithm. */
    public static AlgorithmConstraints refusing(String signatureAlgorithm, String keyAlgorithm) {
        return new AlgorithmConstraints() {
            public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters p) {
                // A null name permits every algorithm, since equalsIgnoreCase(null) is false.
                // refusing(null, "RSA") therefore refuses keys only.
                return !algorithm.equalsIgnoreCase(signatureAlgorithm);
            }

            public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
                // Likewise a null key algorithm permits every key. This match is case sensitive,
                // unlike the signature name.
                return !key.getAlgorithm().equals(keyAlgorithm);
            }

            public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key,
                    AlgorithmParameters p) {
                // The combined form passes only if both the name and the key are permitted.
                return permits(primitives, algorithm, p) && permits(primitives, key);
            }
        };
    }

    /** The JDK's own PKIX trust manager over trust.p12. */
    public static X509TrustManager pkixTrustManager() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX");
        factory.init(store("trust.p12"));
        // The PKIX factory yields a single X509 manager. trust.p12 holds only root, so it accepts
        // chains that end at root.
        return (X509TrustManager) factory.getTrustManagers()[0];
    }

    static SSLContext context(KeyManager km, TrustManager tm) throws Exception {
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        // A null key manager becomes a null array, so a client built this way sends no
        // certificate. The null random leaves the default source in place.
        context.init(km == null ? null : new KeyManager[] {km}, new TrustManager[] {tm}, null);
        return context;
    }

    /**
     * A TLS 1.2 handshake over loopback sockets to the given host name, the client's socket set with
     * the given parameters; with suites given, the server
     * enables only those and asks for a client certificate. Returns the client's and the server's
     * session, or throws what the client's handshake threw.
     */
    static SSLSession[] socketHandshake(SSLContext server, SSLContext client, String host,
            SSLParameters clientParameters, String[] suites) throws Exception {
        // Port 0 takes a free port, a backlog of 1 is enough for the single connection, and
        // binding to loopback keeps it local.
        try (SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Whether suites were given is the only switch for client authentication: null means
            // no certificate request.
            listener.setNeedClientAuth(suites != null);
            if (suites != null) {
                listener.setEnabledCipherSuites(suites);
            }
            // The server accepts on a pool thread. Any failure there yields a null session, so the
            // client's exception, not the server's, reaches the caller.
            CompletableFuture<SSLSession> serverSession = CompletableFuture.supplyAsync(() -> {
                try (SSLSocket socket = (SSLSocket) listener.accept()) {
                    socket.setSoTimeout(10000);
                    socket.startHandshake();
                    return socket.getSession();
                } catch (Exception e) {
                    return null;
                }
            });
            // A plain socket to the loopback port is layered with the host argument, so the name
            // the client checks is independent of the address it dials. The true flag closes the
            // plain socket along with the layered one.
            java.net.Socket plain = new java.net.Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
            try (SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket(plain, host,
                    listener.getLocalPort(), true)) {
                // Set before startHandshake so endpoint identification and algorithm constraints
                // apply to this handshake.
                socket.setSSLParameters(clientParameters);
                socket.setSoTimeout(10000);
                socket.startHandshake();
                // The server's session is awaited only after the client finishes. It is null if
                // the server side failed, and get throws TimeoutException after 10 seconds.
                return new SSLSession[] {socket.getSession(), serverSession.get(10, TimeUnit.SECONDS)};
            }
        }
    }

    /** The same handshake between two SSLEngines. */
    static SSLSession[] engineHandshake(SSLContext server, SSLContext client, String host,
            SSLParameters clientParameters, String[] suites) throws Exception {
        SSLEngine serverEngine = server.createSSLEngine();
        serverEngine.setUseClientMode(false);
        serverEngine.setNeedClientAuth(suites != null);
        if (suites != null) {
            serverEngine.setEnabledCipherSuites(suites);
        }
        // The host and port only name the peer for the session and the name checks; no connection
        // is made.
        SSLEngine clientEngine = client.createSSLEngine(host, 443);
        clientEngine.setUseClientMode(true);
        clientEngine.setSSLParameters(clientParameters);
        // Both network buffers take the client's packet size. They stay in write mode between
        // steps, with move() flipping and compacting around each unwrap.
        int size = clientEngine.getSession().getPacketBufferSize();
        ByteBuffer toServer = ByteBuffer.allocate(size);
        ByteBuffer toClient = ByteBuffer.allocate(size);
        // One application buffer serves both engines, because a handshake writes no application
        // data into it.
        ByteBuffer app = ByteBuffer.allocate(clientEngine.getSession().getApplicationBufferSize());
        clientEngine.beginHandshake();
        serverEngine.beginHandshake();
        // Each round lets the client and then the server act once. The loop ends when neither is
        // handshaking or after 100 rounds, and a handshake failure thrown by wrap or unwrap goes
        // to the caller.
        for (int step = 0; step < 100 && (busy(clientEngine) || busy(serverEngine)); step++) {
            // The client reads toClient and writes toServer; the server does the reverse.
            move(clientEngine, toClient, toServer, app);
            move(serverEngine, toServer, toClient, app);
        }
        return new SSLSession[] {clientEngine.getSession(), serverEngine.getSession()};
    }

    private static boolean busy(SSLEngine engine) {
        HandshakeStatus status = engine.getHandshakeStatus();
        // Either FINISHED or NOT_HANDSHAKING means this engine has nothing left to do for the
        // handshake.
        return status != HandshakeStatus.NOT_HANDSHAKING && status != HandshakeStatus.FINISHED;
    }

    private static void move(SSLEngine engine, ByteBuffer in, ByteBuffer out, ByteBuffer app) throws Exception {
        switch (engine.getHandshakeStatus()) {
            case NEED_WRAP:
                // An empty source makes wrap emit only handshake records, which go into the peer's
                // inbound buffer.
                engine.wrap(ByteBuffer.allocate(0), out);
                break;
            case NEED_UNWRAP:
                // Flip to read what the peer wrote, then compact so any unread bytes stay and the
                // buffer returns to write mode.
                in.flip();
                engine.unwrap(in, app);
                in.compact();
                break;
            case NEED_TASK:
                // Delegated tasks run on this thread, one per step.
                engine.getDelegatedTask().run();
                break;
            default:
                break;
        }
    }
}
