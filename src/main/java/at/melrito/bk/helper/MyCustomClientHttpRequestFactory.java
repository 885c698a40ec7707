/*
 * Spring request factory that, for HTTPS connections, installs a given hostname verifier and a
 * socket factory trusting the certificates SSLHelper reads from a given stream, then runs the base
 * class preparation. Plain HTTP connections get only the base preparation.
 */
package at.melrito.bk.helper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

public class MyCustomClientHttpRequestFactory extends SimpleClientHttpRequestFactory {

    private final HostnameVerifier hostNameVerifier;
    private final InputStream inputStream;

    public MyCustomClientHttpRequestFactory(HostnameVerifier hostNameVerifier, InputStream inputStream) {
        this.hostNameVerifier = hostNameVerifier;
        this.inputStream = inputStream;
    }

    protected void prepareConnection(HttpURLConnection connection,
            String httpMethod) throws IOException {

        if (connection instanceof HttpsURLConnection) {
            try {
                ((HttpsURLConnection) connection).setHostnameVerifier(hostNameVerifier);
                ((HttpsURLConnection)connection).setSSLSocketFactory(SSLHelper.buildSslContext(inputStream).getSocketFactory());
            } catch (Exception e) {
                // Any failure is only printed; the connection continues with whatever settings
                // were applied before it.
                e.printStackTrace();
            }
        }

        super.prepareConnection(connection, httpMethod);
    }
}
