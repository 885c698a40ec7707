/*
 * Drives BasicWebViewActivity under Robolectric. The shadow WebView only records loaded URLs and
 * evaluated JavaScript, so the tests play the page's part. They call the WebViewClient and
 * WebChromeClient, answer the last evaluateJavascript callback, and invoke the AndroidJSInterface
 * bridge through reflection. Covered are: the bearer handoff through localStorage, the offline
 * panel and its ignore dialog, connectivity rechecks, link handling and the back key, the bridge
 * actions that start the VIN and licence scans or download a PDF, the file chooser with camera
 * capture, and the review flow. start launches a new activity, and the fields always refer to the
 * latest one.
 */
package at.melrito.bk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import at.melrito.bk.helper.SharedPreferencesHelper;
import at.melrito.bk.helper.VinLoader;
import at.melrito.bk.ocr.otaliastudios.CameraActivity;
import at.melrito.bk.webview.BasicWebViewActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    private BasicWebViewActivity activity;
    private WebView webView;
    private ShadowWebView page;

    /**
     * The network state is set before launch, since it decides whether the start shows the offline
     * panel. Extras come as alternating keys and values.
     */
    private void start(boolean online, String... extras) {
        Host.online(online);
        activity = Host.launch(extras);
        ShadowLooper.idleMainLooper();
        webView = activity.findViewById(R.id.my_webview);
        page = shadowOf(webView);
    }

    private void pageFinished() {
        // Plays the page finishing for the URL last loaded, then runs whatever that posts to the
        // looper.
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
    }

    /** Sets the shadow's last loaded URL to a marker, so that a load after it shows. */
    private void mark() {
        webView.loadUrl("about:blank");
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Plays the page's answer to the app's last JavaScript call. */
    private void pageAnswers(String value) {
        // Only the most recent callback is answered. Values arrive JSON-encoded, so a string needs
        // its own quotes, as in "tok", and null is the literal null.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        ShadowLooper.idleMainLooper();
    }

    private void bridge(String handler, String json) throws Exception {
        Object bridge = page.getJavascriptInterface("AndroidJSInterface");
        // Looks up the bridge object by its registered name and calls one handler with a single
        // JSON string, as the page's JavaScript would.
        bridge.getClass().getMethod(handler, String.class).invoke(bridge, json);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bearerIsWrittenToLocalStorageAndThePageLoadsAgain() {
        // The single quote in the token checks that it is escaped as \' inside the single-quoted
        // JavaScript literal.
        start(true, "bearer", "ab'c");
        pageFinished();
        assertTrue(page.getLastEvaluatedJavascript().contains("localStorage.setItem(\"jwtToken\", 'ab\\'c')"));
        assertEquals(View.VISIBLE, visibility(R.id.my_progressbar));
        // The page's answer to the setItem script makes the activity load again. The marker set
        // just before proves that this load is a new one.
        mark();
        pageAnswers("null");
        assertTrue(page.getLastLoadedUrl().endsWith("/intern"));
        pageFinished();
        assertEquals(View.GONE, visibility(R.id.my_progressbar));
    }

    @Test
    public void offlineShowsThePanelWithItsCodeAndRefreshLoadsOnceOnline() {
        start(false);
        assertEquals(View.VISIBLE, visibility(R.id.no_internet));
        String error = ((TextView) activity.findViewById(R.id.no_internet_error)).getText().toString();
        // The text is passed as the assertion message, so a failure shows what was actually
        // displayed.
        assertTrue(error, error.startsWith("Fehler: ") && error.contains("2CI23CV3"));
        assertEquals(View.GONE, visibility(R.id.my_progressbar));
        assertNull(page.getLastLoadedUrl());

        // Refresh while still offline loads nothing; only the click after going online loads the
        // page.
        activity.findViewById(R.id.action_refresh).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(page.getLastLoadedUrl());
        Host.online(true);
        activity.findViewById(R.id.action_refresh).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(page.getLastLoadedUrl().endsWith("/intern"));
        assertEquals(View.GONE, visibility(R.id.no_internet));
    }

    private void ignore(int button) {
        activity.findViewById(R.id.action_ignore).performClick();
        // The latest dialog is the one the ignore button just opened. Positive ignores only this
        // time, negative ignores always.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // The proxy implements the whole interface: isForMainFrame returns the given flag, and
        // every other method returns the same image URI.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : Uri.parse("https://example.org/a.png"));
    }

    @Test
    public void aConnectErrorOfTheMainFrameShowsThePanelOneOfASubresourceDoesNot() {
        start(true);
        WebResourceError connect = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            @Override
            public CharSequence getDescription() {
                return "connect";
            }
        };
        // An error on a subresource leaves the panel hidden; only the main frame's connect error
        // shows it.
        page.getWebViewClient().onReceivedError(webView, request(false), connect);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, visibility(R.id.no_internet));
        page.getWebViewClient().onReceivedError(webView, request(true), connect);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, visibility(R.id.no_internet));
    }

    @Test
    public void ignoreOnceLoadsAndIgnoreAlwaysIsRememberedForTheNextStart() {
        start(false);
        ignore(DialogInterface.BUTTON_POSITIVE);
        assertTrue(page.getLastLoadedUrl().endsWith("/intern"));
        // Ignoring once stores no preference.
        assertNull(SharedPreferencesHelper.readFromSharedPreferences(activity, "connectivity", "ignore"));

        ignore(DialogInterface.BUTTON_NEGATIVE);
        // Ignoring always stores "true" under connectivity/ignore, so the next start loads the
        // page even offline and keeps the panel hidden.
        assertEquals("true", SharedPreferencesHelper.readFromSharedPreferences(activity, "connectivity", "ignore"));
        start(false);
        assertTrue(page.getLastLoadedUrl().endsWith("/intern"));
        assertEquals(View.GONE, visibility(R.id.no_internet));
    }

    @Test
    public void connectivityBroadcastRechecksAfterTheDebounceAndOnlyAChangeReloads() throws Exception {
        start(true);
        mark();
        // The broadcast's recheck runs after a delay. After 3.5 seconds the network is unchanged,
        // so the marker is still the last URL.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Thread.sleep(3500);
        ShadowLooper.idleMainLooper();
        assertEquals("about:blank", page.getLastLoadedUrl());

        Host.online(false);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Right after the broadcast the panel is still hidden. It appears only once the delayed
        // recheck finds the network gone.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, visibility(R.id.no_internet));
        Host.await(() -> visibility(R.id.no_internet) == View.VISIBLE);
    }

    @Test
    public void foreignLinksOpenOutsideAppPathsStayAndBackNeverCloses() {
        start(true);
        // true means the app handled the link itself by starting an outside VIEW intent.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/agb"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/agb", view.getDataString());
        // These app paths return false, so the WebView loads them itself and no activity starts.
        for (String path : new String[]{"/intern/fahrten", "/login", "/testen", "/passwort-vergessen"}) {
            assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org" + path));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back is consumed even without WebView history, so the activity does not finish.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(0, page.getGoBackInvocations());
        page.setCanGoBack(true);
        // With history, a single back key goes back exactly one page.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bridgeHandlesItsActionsInAnyCaseAndIgnoresUnknownOrMalformedOnes() throws Exception {
        start(true);
        // An unknown action, malformed JSON, gotoNative, and a PDF request without a url: none of
        // them runs JavaScript or starts an activity.
        bridge("genericEventHandler", "{\"action\":\"fly\"}");
        bridge("genericEventHandler", "{oops");
        bridge("genericEventHandler", "{\"action\":\"gotoNative\"}");
        bridge("genericPdfHandler", "{\"name\":\"x\"}");
        assertNull(page.getLastEvaluatedJavascript());
        assertNull(shadowOf(activity).getNextStartedActivity());

        bridge("genericPdfHandler", "{\"url\":\"https://example.org/a.pdf\"}");
        assertEquals(View.VISIBLE, visibility(R.id.my_progressbar));
        // A PDF request first raises the progress bar and asks the page for its token from
        // localStorage.
        assertTrue(page.getLastEvaluatedJavascript().contains("localStorage.getItem(\"jwtToken\")"));
    }

    private Intent scanStarted(String action) throws Exception {
        bridge("genericEventHandler", "{\"action\":\"" + action + "\"}");
        // The scan starts only after the page has returned the token, which is passed on as the
        // Bearer extra.
        pageAnswers("\"tok\"");
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("tok", scan.getStringExtra("Bearer"));
        assertEquals("BasicWebViewActivity", scan.getStringExtra("CallerActivity"));
        return scan;
    }

    /** The scan's VIN list, once written as the system writes a Serializable extra. */
    private static ArrayList<?> vinList(Intent scan) throws IOException {
        ArrayList<?> list = (ArrayList<?>) scan.getSerializableExtra("VinMakeList");
        // Writing the list through Java serialization fails the test if any element cannot be
        // serialized, as a real Intent extra would require.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(list);
        return list;
    }

    @Test
    public void ocrOpensTheVinScanWithTheStoredListAndItsResultFillsTheVinInput() throws Exception {
        start(true);
        VinLoader vins = new VinLoader(activity.getApplication(), activity);
        Host.await(() -> vins.getVinList() != null);
        Intent scan = scanStarted("Ocr");
        // The action matched in mixed case as Ocr. Type 0 selects the VIN scan, and the extra
        // holds every make from the backend.
        assertEquals(0, scan.getIntExtra("Type", -1));
        assertEquals(Host.BACKEND.makes.size(), vinList(scan).size());

        // The scan returns the VIN lower case with a space. The page receives it upper-cased
        // without the space: WVWZZZ1KZ8W123456.
        shadowOf(activity).receiveResult(scan, 0, new Intent().putExtra("String", new String[]{"wvw zzz1kz8w123456"}));
        ShadowLooper.idleMainLooper();
        assertTrue(page.getLastEvaluatedJavascript().contains("getElementById('vinInput')"));
        assertTrue(page.getLastEvaluatedJavascript().contains("nativeInputValueSetter.call(input, 'WVWZZZ1KZ8W123456')"));
    }

    @Test
    public void withoutAStoredListTheDialogsOkReloadsItAndOpensTheScan() throws Exception {
        start(true);
        VinLoader vins = new VinLoader(activity.getApplication(), activity);
        Host.await(() -> vins.getVinList() != null);
        // Clearing this preferences file removes the stored VIN list, so the ocr action shows the
        // no-list dialog instead of the scan.
        activity.getSharedPreferences("at.melrito.bk.variousData", 0).edit().clear().commit();

        bridge("genericEventHandler", "{\"action\":\"ocr\"}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Keine Fahrgestellnummern", shadowOf(dialog).getTitle());
        // OK reloads the list and then asks the page for its token. That request is the first
        // JavaScript evaluated, which ends the wait.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> page.getLastEvaluatedJavascript() != null);
        pageAnswers("\"tok\"");
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(0, scan.getIntExtra("Type", -1));
        assertEquals(Host.BACKEND.makes.size(), vins.getVinList().size());
        assertEquals(Host.BACKEND.makes.size(), vinList(scan).size());
    }

    @Test
    public void ocrLicenseOpensTheLicenceScanAndItsResultReachesThePage() throws Exception {
        start(true);
        Intent scan = scanStarted("OCRLICENSE");
        assertEquals(1, scan.getIntExtra("Type", -1));

        // The three strings are surname, given name and licence number. The page gets a single
        // name field with the given name first, plus the number.
        shadowOf(activity).receiveResult(scan, 0, new Intent().putExtra("String", new String[]{"Berger", "Anna", "12345678"}));
        ShadowLooper.idleMainLooper();
        String js = page.getLastEvaluatedJavascript();
        assertTrue(js.contains("'licenseScanned'"));
        assertTrue(js.contains("name: 'Anna Berger', license: '12345678'"));
    }

    private void pdf(String url, String token) throws Exception {
        bridge("genericPdfHandler", "{\"url\":\"" + url + "\"}");
        pageAnswers("\"" + token + "\"");
    }

    @Test
    public void pdfIsDownloadedSavedToDownloadsAndOpenedAFailureShowsTheToast() throws Exception {
        // Registered before launch, so the download's insert into Downloads lands in this
        // provider's files map.
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        start(true);
        String token = ApiTest.login(activity.getApplication()).getToken();
        // The pdflink answer is JSON holding a URL. The app follows that URL, saves the bytes, and
        // opens them through a chooser.
        pdf(Host.BACKEND.endpoint() + "trips/42/pdflink", token);
        Host.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData();
        // The chooser's target data is the inserted entry, and its file must start with the PDF
        // header.
        assertTrue(new String(Files.readAllBytes(media.files.get(uri).toPath())).startsWith("%PDF-"));
        assertEquals(View.GONE, visibility(R.id.my_progressbar));

        // An unknown trip yields a toast instead of an opened file.
        pdf(Host.BACKEND.endpoint() + "trips/999/pdf", token);
        Host.await(() -> "Fehler beim Erzeugen des PDFs".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void fileChooserAsksForTheCameraAndHandsThePickedFilesToThePage() {
        start(true);
        AtomicReference<Uri[]> picked = new AtomicReference<>(new Uri[0]);
        ValueCallback<Uri[]> callback = picked::set;
        // Opening the chooser first requests the camera permission. A denial answers the callback
        // with null, replacing the empty array.
        page.getWebChromeClient().onShowFileChooser(webView, callback, null);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(2001, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(picked.get());

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // A camera app is registered for image capture, and a new activity is launched before the
        // chooser is opened again.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        start(true);
        page.getWebChromeClient().onShowFileChooser(webView, callback, null);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Drops activities started so far, so the next one read is the chooser.
        shadowOf(activity).clearNextStartedActivities();
        activity.onRequestPermissionsResult(2001, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        // The chooser wraps a GET_CONTENT picker and offers the capture intent first. The capture
        // writes to a URI from the app's GenericFileProvider.
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("at.melrito.bk.helper.GenericFileProvider", capture.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getAuthority());

        Uri file = Uri.parse("content://com.example.docs/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        // A picked document's data URI reaches the page as a one-element array.
        assertArrayEquals(new Uri[]{file}, picked.get());

        // a camera app that answers with an empty intent: the photo is the prepared file
        page.getWebChromeClient().onShowFileChooser(webView, callback, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri photo = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertArrayEquals(new Uri[]{photo}, picked.get());
    }

    @Test
    public void askForReviewRunsThePlayReviewFlowWhichFailsQuietlyHere() throws Exception {
        start(true);
        bridge("genericEventHandler", "{\"action\":\"askForReview\"}");
        // The review flow runs asynchronously. Half a second lets it fail before the test checks
        // that nothing was started and the activity stays open.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
