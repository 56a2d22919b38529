import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * DSView's common appliance certificate and its private key, which DSView
 * gives to local devices. Both are read from the classpath:
 * DSViewApplianceCert.pem (X.509) and DSViewApplianceKey.pem (PKCS#8 RSA).
 */
public class DSViewGlobalCertificates {
    private static final String CERT_FILE = "DSViewApplianceCert.pem";

    private static final String KEY_FILE = "DSViewApplianceKey.pem";

    /**
     * Each call reads and parses the file anew; every failure, a missing file included, ends as
     * IllegalStateException.
     */
    public static X509Certificate getGlobalDSViewApplianceCertificate() {
        try {
            // The name has no leading slash and the class has no package, so it resolves at the
            // classpath root.
            InputStream in = DSViewGlobalCertificates.class.getResourceAsStream(CERT_FILE);
            try {
                return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + CERT_FILE, e);
        }
    }

    public static PrivateKey getGlobalDSViewAppliancePrivateKey() {
        try {
            InputStream in = DSViewGlobalCertificates.class.getResourceAsStream(KEY_FILE);
            String pem;
            try {
                pem = new String(in.readAllBytes(), "US-ASCII");
            } finally {
                in.close();
            }
            // Drops the BEGIN and END lines, and the decoder skips line breaks, so the file must
            // hold an unencrypted PKCS#8 key.
            byte[] der = Base64.decodeBase64(pem.replaceAll("-----[A-Z ]+-----", ""));
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + KEY_FILE, e);
        }
    }
}
