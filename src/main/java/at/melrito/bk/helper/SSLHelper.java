/*
 * Builds a TLS context whose trust comes from the X.509 certificates read from the given streams.
 * Each stream yields one certificate, stored in an empty in-memory key store, and a trust manager
 * factory built on that store supplies the context's trust managers.
 */
package at.melrito.bk.helper;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SSLHelper {

    public static SSLContext buildSslContext(InputStream... inputStreams)
            throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException,
            KeyManagementException {

        final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null) initialises an empty store, which must happen before entries can be added.
        keyStore.load(null);

        // With no streams, no certificate is added and the store stays empty.
        for (InputStream inputStream : inputStreams) {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            X509Certificate certificate =
                    (X509Certificate) certificateFactory.generateCertificate(inputStream);
            // The subject name is the alias, so two certificates with the same subject leave only
            // the later one.
            keyStore.setCertificateEntry(certificate.getSubjectX500Principal().getName(), certificate);
        }

        TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance("X509");
        trustManagerFactory.init(keyStore);

        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagers, null);
        return sslContext;
    }

}
