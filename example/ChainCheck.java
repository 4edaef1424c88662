/*
 * Loads two PKCS12 stores with the same password, takes the certificate chain of the first key
 * entry in the first store, and validates it against the second store through a collection-type
 * CertChainValidator. It then checks the host name against the chain's first certificate. It
 * prints each certificate of the validated chain, which can end in a trust-store certificate that
 * was not in the input. Any CertificateException from either step is printed as a refusal and ends
 * the process with status 1.
 */
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import com.ibm.jsse2.util.CertChainValidator;
import com.ibm.jsse2.util.HostnameChecker;
import com.ibm.jsse2.util.KeyUtil;

/**
 * Validates the chain of a key store's key entry against a trust store, checks a host name against
 * its certificate, and prints the validated subjects with their key sizes, or the reason for refusing.
 * Arguments: KEYSTORE TRUSTSTORE PASSWORD HOST
 */
public class ChainCheck {

    private static KeyStore load(String file, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password);
        }
        return store;
    }

    public static void main(String[] args) throws Exception {
        char[] password = args[2].toCharArray();
        KeyStore keys = load(args[0], password);
        Certificate[] entry = null;
        // Only the first key-entry alias in enumeration order is kept; once entry is set, later
        // aliases are passed over.
        for (String alias : Collections.list(keys.aliases())) {
            if (entry == null && keys.isKeyEntry(alias)) {
                entry = keys.getCertificateChain(alias);
            }
        }
        X509Certificate[] chain = Arrays.copyOf(entry, entry.length, X509Certificate[].class);
        try {
            X509Certificate[] validated = CertChainValidator
                    .getInstance(CertChainValidator.COLLECTION_TYPE, "generic", load(args[1], password))
                    .validate(chain);
            // The host is matched against chain[0], the leaf, and only after validation has
            // succeeded.
            HostnameChecker.getInstance(HostnameChecker.TYPE_TLS).verify(args[3], chain[0]);
            System.out.println("valid for " + args[3] + ":");
            for (X509Certificate cert : validated) {
                System.out.println("  " + cert.getSubjectX500Principal() + ", "
                        + KeyUtil.keySize(cert.getPublicKey()) + "-bit " + cert.getPublicKey().getAlgorithm());
            }
        } catch (CertificateException e) {
            System.out.println("refused for " + args[3] + ": " + e);
            System.exit(1);
        }
    }
}
