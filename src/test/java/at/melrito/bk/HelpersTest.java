/*
 * Unit tests for the helper classes under Robolectric: ListSelectDialog, the FontAwesome typeface
 * singleton, BitmapHelper.resize, GUIHelper.showProgress, CachingHelper.getCacheDir,
 * MiscHelper.isEnabled and MyCustomClientHttpRequestFactory. The request-factory test makes two
 * self-signed key pairs with the JDK's keytool and serves each from its own local HTTPS server. It
 * then checks that a RestTemplate trusting one certificate reaches that server and is refused by
 * the other.
 */
package at.melrito.bk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import at.melrito.bk.dialog.ListSelectDialog;
import at.melrito.bk.helper.BitmapHelper;
import at.melrito.bk.helper.CachingHelper;
import at.melrito.bk.helper.FontAwesomeLoader;
import at.melrito.bk.helper.GUIHelper;
import at.melrito.bk.helper.MiscHelper;
import at.melrito.bk.helper.MyCustomClientHttpRequestFactory;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void listSelectDialogListsTheActionsAndHandsTheTappedLabelOn() {
        FragmentActivity activity = Host.launch();
        AtomicReference<String> chosen = new AtomicReference<>();
        // The callback receives the tapped label itself, not its index.
        ListSelectDialog dialog = ListSelectDialog.newInstance(new String[]{"Bearbeiten", "L\u00f6schen"}, chosen::set);
        dialog.show(activity.getSupportFragmentManager(), "actions");
        ShadowLooper.idleMainLooper();
        AlertDialog shown = (AlertDialog) dialog.getDialog();
        assertEquals("Aktion w\u00e4hlen", ((TextView) shown.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ListView list = shown.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is the second entry, so its label is expected.
        list.performItemClick(null, 1, 1);
        assertEquals("L\u00f6schen", chosen.get());
    }

    @Test
    public void fontAwesomeLoadsItsTypefaceOnceFromTheAssets() {
        Activity activity = Host.launch();
        FontAwesomeLoader loader = FontAwesomeLoader.getInstance(activity);
        assertNotNull(loader.getTypeface());
        // A second activity gets the very same instance, so the typeface is loaded only once.
        assertSame(loader, FontAwesomeLoader.getInstance(Host.launch()));
    }

    @Test
    public void resizeFitsInsideTheBoundsKeepingTheRatioAndAZeroBoundKeepsTheImage() {
        Bitmap image = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        // 400×200 into 100×100: the scale is the smaller of 100/400 and 100/200, which is 0.25,
        // giving 100×50.
        Bitmap wide = BitmapHelper.resize(image, 100, 100);
        assertEquals(100, wide.getWidth());
        assertEquals(50, wide.getHeight());
        // 400×200 into 300×50: here the height limits, with 50/200 = 0.25 against 300/400 = 0.75,
        // giving 100×50 again.
        Bitmap tall = BitmapHelper.resize(image, 300, 50);
        assertEquals(100, tall.getWidth());
        assertEquals(50, tall.getHeight());
        // A zero bound returns the input bitmap object unchanged.
        assertSame(image, BitmapHelper.resize(image, 0, 100));
    }

    @Test
    public void showProgressShowsAndHidesTheView() {
        View view = new View(Host.launch());
        GUIHelper.showProgress(false, view);
        // showProgress animates, so the looper runs one second ahead before the visibility is
        // read.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, view.getVisibility());
        GUIHelper.showProgress(true, view);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void cacheDirIsBkMhtInTheFilesDirWithOrWithoutTheFilePrefix() {
        Activity activity = Host.launch();
        String path = activity.getFilesDir().getAbsolutePath() + File.separator + "bk.mht";
        assertEquals(path, CachingHelper.getCacheDir(activity, false));
        assertEquals("file:///" + path, CachingHelper.getCacheDir(activity, true));
    }

    @Test
    public void onlyZeroCountsAsEnabled() {
        // Zero means enabled; any other number and null do not.
        assertTrue(MiscHelper.isEnabled(0));
        assertFalse(MiscHelper.isEnabled(1));
        assertFalse(MiscHelper.isEnabled(null));
    }

    /** Makes a self-signed key pair for localhost with the JDK's keytool; returns its key store. */
    private static File keyStore(String name) throws Exception {
        // createTempFile only reserves a unique name. The file is deleted so keytool creates the
        // store itself instead of finding an empty file.
        File store = File.createTempFile(name, ".p12");
        store.delete();
        // Uses keytool from the running JDK. The certificate is issued for localhost and is valid
        // for two days.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret")
                .inheritIO().start();
        // A non-zero exit code means no store was written, so the test stops here.
        assertEquals(0, keytool.waitFor());
        return store;
    }

    private static KeyStore load(File store) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            // The store is opened with the same password keytool was given.
            keys.load(in, "secret".toCharArray());
        }
        return keys;
    }

    private static HttpsServer server(File store) throws Exception {
        KeyStore keys = load(store);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Set up for the server side only: key managers from the store, no trust managers, and
        // default randomness.
        tls.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free port, which get reads back through getAddress.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Every path answers 200 with a text/plain body of hallo. The content length is sent so
        // the client reads exactly those bytes.
        server.createContext("/", ex -> {
            byte[] body = "hallo".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return server;
    }

    private static InputStream certificate(File store) throws Exception {
        KeyStore keys = load(store);
        // The first alias's certificate, in encoded form, as a stream the request factory loads as
        // its only trusted certificate.
        return new java.io.ByteArrayInputStream(keys.getCertificate(keys.aliases().nextElement()).getEncoded());
    }

    private static String get(HttpsServer server, InputStream trusted) {
        RestTemplate rest = new RestTemplate();
        // The hostname verifier accepts any host, so the trusted certificate alone decides whether
        // the handshake succeeds.
        rest.setRequestFactory(new MyCustomClientHttpRequestFactory((host, session) -> true, trusted));
        rest.getMessageConverters().add(new StringHttpMessageConverter());
        return rest.getForObject("https://localhost:" + server.getAddress().getPort() + "/", String.class);
    }

    @Test
    public void requestFactoryTrustsTheGivenCertificateAndNoOther() throws Exception {
        File ours = keyStore("ours");
        HttpsServer server = server(ours);
        HttpsServer other = server(keyStore("other"));
        try {
            // Trusting its own certificate, the first server answers normally.
            assertEquals("hallo", get(server, certificate(ours)));
            try {
                get(other, certificate(ours));
                fail();
            } catch (ResourceAccessException refused) {
                // The other server's certificate is not trusted, so the handshake fails, and
                // RestTemplate wraps the SSLException in a ResourceAccessException.
                assertTrue(refused.getCause() instanceof javax.net.ssl.SSLException);
            }
        } finally {
            // A delay of 0 stops both servers at once, even if an assertion failed.
            server.stop(0);
            other.stop(0);
        }
    }
}
