/*
 * Exercises the app's API layer against Host.BACKEND under Robolectric: login through APIService,
 * the VIN list loader, posting a scan report, PDF downloads by URL and by trip id, token refresh
 * after expiry, and the mapping of error answers to ServiceException. The tasks are AsyncTasks
 * whose callbacks post to the main looper. Each test therefore waits with Host.await, which idles
 * that looper until a callback has filled an AtomicReference. The backend's makes list and users
 * map are changed by some tests and put back in finally blocks, so later tests see them whole.
 */
package at.melrito.bk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import at.melrito.bk.api.APIService;
import at.melrito.bk.beans.Authorization;
import at.melrito.bk.beans.ScanInfoRequest;
import at.melrito.bk.beans.api.AuthorizationRequest;
import at.melrito.bk.beans.api.ServiceException;
import at.melrito.bk.beans.api.VinMake;
import at.melrito.bk.helper.MyApplication;
import at.melrito.bk.helper.VinLoader;
import at.melrito.bk.tasks.GenericPdfLoaderTask;
import at.melrito.bk.tasks.GenericPostTask;
import at.melrito.bk.tasks.PDFLoaderTask;
import at.melrito.bk.tasks.VinListLoadTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * WebViewTest reuses this. It authenticates the test account against the backend and returns
     * the Authorization holding its token; an error answer throws ServiceException.
     */
    public static Authorization login(Application app) throws ServiceException {
        return APIService.getInstance(app).auth(new AuthorizationRequest().setIdentifier("fahrer@example.at").setPassword("geheim"));
    }

    private static boolean isPdf(byte[] data) {
        // Compares the first five bytes with the PDF header. Null gives false, but an array
        // shorter than five bytes makes the String constructor throw.
        return data != null && new String(data, 0, 5).equals("%PDF-");
    }

    @Test
    public void startLoadsTheVinListAndAFailedLoadKeepsIt() {
        Host.online(true);
        Host.launch();
        VinLoader loader = new VinLoader(app, app);
        Host.await(() -> loader.getVinList() != null);
        List<VinMake> list = loader.getVinList();
        assertEquals(Host.BACKEND.makes.size(), list.size());
        // Index 2 depends on the order of the backend's makes data: its third entry is expected to
        // be WMI VR3.
        assertEquals("VR3", list.get(2).getWmi());
        assertEquals("Peugeot", list.get(2).getMake());

        // The makes are copied so they can be restored after the backend is emptied to make the
        // reload fail.
        List<String[]> makes = new ArrayList<>(Host.BACKEND.makes);
        Host.BACKEND.makes.clear();
        AtomicReference<Integer> called = new AtomicReference<>();
        AtomicReference<Integer> after = new AtomicReference<>();
        try {
            // With no makes on the backend, this reload is expected to pass no code to its
            // listener and to keep the list loaded before.
            loader.loadVinList((result, code) -> called.set(code));
            // AsyncTasks run one after another, so this one ends after the load
            new VinListLoadTask(app, (result, code) -> after.set(code)).execute();
            // The second task only serves as a barrier: once its callback has run, the loader's
            // task has finished too.
            Host.await(() -> after.get() != null);
        } finally {
            Host.BACKEND.makes.addAll(makes);
        }
        assertEquals(null, called.get());
        // The stored list still has the original size, so the failed load did not overwrite it.
        assertEquals(makes.size(), loader.getVinList().size());
    }

    @Test
    public void scanReportIsPostedWithTheRequestsOwnBearer() throws Exception {
        String token = login(app).getToken();
        int before = Host.BACKEND.reports.size();
        AtomicReference<Integer> code = new AtomicReference<>();
        // The request carries its own bearer token rather than one taken from the application's
        // stored Authorization.
        new GenericPostTask(app, new ScanInfoRequest(Collections.singletonMap("debug_type", "scan"), token), code::set).execute();
        Host.await(() -> code.get() != null);
        // The backend answers 201, stores exactly one more report, and that report's body holds
        // the posted map serialized as JSON.
        assertEquals(201, (int) code.get());
        assertEquals(before + 1, Host.BACKEND.reports.size());
        assertTrue(Host.BACKEND.reports.get(before).contains("\"debug_type\":\"scan\""));
    }

    private byte[][] loadPdf(String token, String url, int expectedCode) {
        // The data is wrapped in an array, so a null byte array still makes the reference non-null
        // and ends Host.await.
        AtomicReference<byte[][]> result = new AtomicReference<>();
        // PDFViewer hands the token first
        new GenericPdfLoaderTask(token, url, (data, code) -> {
            // This assertion runs inside the callback on the main looper, so a wrong code fails
            // while Host.await is idling.
            assertEquals(expectedCode, code);
            result.set(new byte[][]{data});
        }).execute();
        Host.await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void pdfByUrlLoadsDirectAndThroughTheJsonUrlAndPassesErrorCodes() throws Exception {
        String token = login(app).getToken();
        String endpoint = Host.BACKEND.endpoint();
        // The pdf path returns the file itself. The pdflink path answers with JSON holding a URL,
        // which the task follows, so both must yield identical bytes.
        byte[] direct = loadPdf(token, endpoint + "trips/43/pdf", 200)[0];
        assertTrue(isPdf(direct));
        assertArrayEquals(direct, loadPdf(token, endpoint + "trips/43/pdflink", 200)[0]);
        // An unknown trip yields 404 and null data, which the array wrapper still lets Host.await
        // observe.
        assertEquals(null, loadPdf(token, endpoint + "trips/999/pdf", 404)[0]);
    }

    @Test
    public void tripPdfLogsInWithStoredCredentials() {
        // PDFLoaderTask logs in with these stored credentials. commit writes them synchronously,
        // so they are in place before the task starts.
        app.getSharedPreferences("credentials", Context.MODE_PRIVATE).edit()
                .putString("username", "fahrer@example.at").putString("password", "geheim").commit();
        AtomicReference<byte[]> pdf = new AtomicReference<>();
        new PDFLoaderTask(app, 42L, (data, code) -> pdf.set(data)).execute();
        Host.await(() -> pdf.get() != null);
        assertTrue(isPdf(pdf.get()));
        // Trip 42's PDF contains this VIN, which shows the right trip was fetched.
        assertTrue(new String(pdf.get()).contains("WVWZZZ1KZ8W123456"));
        // The login's result is kept on the application for later calls.
        assertTrue(((MyApplication) app).getmAuthorization() != null);
    }

    @Test
    public void expiredTokenIsRefreshedAndTheCallRepeated() throws Exception {
        Authorization old = login(app);
        ((MyApplication) app).setmAuthorization(old);
        // Makes the backend reject the token stored on the application, so the task has to log in
        // again before retrying.
        Host.BACKEND.expireTokens();
        AtomicReference<byte[]> pdf = new AtomicReference<>();
        new PDFLoaderTask(app, 42L, (data, code) -> pdf.set(data)).execute();
        Host.await(() -> pdf.get() != null);
        assertTrue(isPdf(pdf.get()));
        // The retried call succeeded with a new token, which replaced the old one on the
        // application.
        assertNotEquals(old.getToken(), ((MyApplication) app).getmAuthorization().getToken());
    }

    @Test
    public void expiredTokenWhoseRefreshFailsEndsInAServiceException() throws Exception {
        String user = "werkstatt@example.at";
        ((MyApplication) app).setmAuthorization(APIService.getInstance(app).auth(new AuthorizationRequest().setIdentifier(user).setPassword("werkstatt2026")));
        Host.BACKEND.expireTokens();
        // Without this user the refreshing login fails. The password is put back in finally so
        // other tests can still log in.
        Object password = Host.BACKEND.users.remove(user);
        try {
            APIService.getInstance(app).download(null, "trips", "42/pdf");
            fail();
        } catch (ServiceException e) {
            // The failed refresh surfaces as the backend's original 401 answer, with its error
            // text as the message.
            assertEquals(401, e.getCode());
            assertEquals("token_expired", e.getMessage());
        } finally {
            Host.BACKEND.users.put(user, password);
        }
    }

    /**
     * Through a GET: the JDK's HttpURLConnection, unlike Android's, drops the body of a 401 answer
     * to a POST, which Spring sends in streaming mode.
     */
    @Test
    public void errorAnswersBecomeServiceExceptionsWithCodeAndText() throws Exception {
        ((MyApplication) app).setmAuthorization(login(app));
        try {
            // Trip 999 does not exist on the backend, so the call answers 404. The error text from
            // the body becomes the exception's message.
            APIService.getInstance(app).download(null, "trips", "999/pdf");
            fail();
        } catch (ServiceException e) {
            assertEquals(404, e.getCode());
            assertEquals("trip_not_found", e.getMessage());
        }
    }
}
