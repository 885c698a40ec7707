/*
 * Shows a web app inside a WebView and connects it to native screens. A JavaScript bridge lets the
 * page start camera scans for a vehicle number or a licence, open PDFs and ask for a review, and
 * scan results are written back into the page by running JavaScript. Connectivity is checked at
 * start, on the refresh button and on system network broadcasts; when it is missing, the WebView
 * is swapped for an offline view with an error tag string, unless the user chose to ignore
 * connectivity. A token passed in the intent is written into the page's localStorage after the
 * first page load, and later token reads come back from localStorage. File inputs in the page open
 * a chooser offering the camera and the file picker, with camera permission requested first when
 * needed.
 */
package at.melrito.bk.webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import at.melrito.bk.R;
import at.melrito.bk.beans.api.VinMake;
import at.melrito.bk.helper.Connectivity;
import at.melrito.bk.helper.Debouncer;
import at.melrito.bk.helper.MyReviewManager;
import at.melrito.bk.helper.PDFViewer;
import at.melrito.bk.helper.SharedPreferencesHelper;
import at.melrito.bk.helper.VinLoader;
import at.melrito.bk.ocr.otaliastudios.CameraActivity;
import at.melrito.bk.tasks.VinListLoadTask;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lifecycle order matters here. onCreate configures the WebView before the first load, onResume
 * registers the connectivity receiver and onPause removes it, so network changes are only followed
 * while the activity is in front. Request codes 9003 to 9006 return through onActivityResult, and
 * permission codes 1 and 2001 return through onRequestPermissionsResult.
 */
public class BasicWebViewActivity extends AppCompatActivity {

    private static final String TAG = "BasicWebViewActivity";

    private WebView mWebView;
    private ProgressBar mProgressbar;
    private View mNoInternetView;
    private TextView mNoInternetTextView;

    /**
     * Login token, first set from the "bearer" extra and later replaced by the token read back
     * from localStorage when a PDF is opened, so the permission result handler can reuse it.
     */
    private String mBearer = null;
    /**
     * URL of the last requested PDF, kept so the PDF can still be opened after the storage
     * permission is granted asynchronously.
     */
    private String mPdfUrl = null;
    /**
     * Request codes for started activities; each one selects its own branch in onActivityResult.
     */
    private static final int RC_OCR_CAPTURE_VEHICLE  = 9004;
    private static final int RC_OCR_CAPTURE_LICENSE  = 9003;
    private static final int FILECHOOSER_RESULTCODE  = 9005;
    private static final int INPUT_FILE_REQUEST_CODE = 9006;
    private ValueCallback<Uri> mUploadMessage;
    /**
     * WebView callback for the file input that is currently open. It must get one onReceiveValue
     * call, with null meaning cancel, before it is dropped, or the page cannot open a chooser
     * again.
     */
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * Content URI string of the file the camera was told to write to, used when the chooser result
     * carries no data.
     */
    private String mCameraPhotoPath;
    private List<VinMake> vinList = null;
    private VinListLoadTask mVinListLoadTask;
    private Uri mCapturedImageURI = null;
    /**
     * Last known connectivity. It is null until onCreate's first check, and
     * handleInternetConnectionChanged waits for that.
     */
    private Boolean mNetworkAvailable = null;
    /**
     * Concatenation of short tags, one per failed check in the most recent isNetworkAvailable
     * call; null when no check failed.
     */
    private String mNetworkUnavailableError = null;
    private Debouncer mDebouncer = null;
    /**
     * False once the user chose to ignore connectivity, either for this run or remembered in
     * preferences; then a lost connection no longer replaces the page with the offline view.
     */
    private boolean mHandleInternetConnection = true;

    private static final String USER_AGENT = "androidAppWeb";
    private static final int REQUEST_CAMERA_PERMISSION = 2001;
    /**
     * Set when onShowFileChooser had to ask for camera permission, so the grant result knows that
     * a chooser is waiting to be opened.
     */
    private boolean pendingFileChooserAfterCameraPermission = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        setContentView(R.layout.activity_basic_web_view);

        mWebView = findViewById(R.id.my_webview);
        mProgressbar = findViewById(R.id.my_progressbar);
        mNoInternetView = findViewById(R.id.no_internet);
        mNoInternetTextView = findViewById(R.id.no_internet_error);

        // Raised so it draws above the WebView and offline view while showLoader makes them
        // transparent.
        mProgressbar.bringToFront();

        findViewById(R.id.action_refresh).setOnClickListener(v -> {
            // Refresh rechecks connectivity and then reloads or shows the offline view. Unlike the
            // initial load it ignores the ignore setting, so with no network it shows the offline
            // view even when ignoring is on.
            mNetworkAvailable = isNetworkAvailable();
            checkAndLoadWebView(mNetworkAvailable);
        });

        String ignoreConnectivity = SharedPreferencesHelper.readFromSharedPreferences(this, "connectivity", "ignore");
        // Handling stays on unless the stored value is the text "true" in any letter case; a
        // missing preference gives null and keeps handling on.
        mHandleInternetConnection = (ignoreConnectivity == null || !ignoreConnectivity.equalsIgnoreCase("true"));

        findViewById(R.id.action_ignore).setOnClickListener(v -> {
            Connectivity.showIgnoreConnectivityDialog(BasicWebViewActivity.this, (dialog, which) ->
            {
                dialog.dismiss();

                // Both dialog buttons load the page and turn off handling for this activity; only
                // the negative button also stores the choice, so later starts skip the offline
                // view too.
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    checkAndLoadWebView(true);
                    mHandleInternetConnection = false;

                    // remember setting
                    SharedPreferencesHelper.writeToSharedPreferences(BasicWebViewActivity.this, "connectivity", "ignore", "true");
                } else if (which == DialogInterface.BUTTON_POSITIVE) {
                    checkAndLoadWebView(true);
                    mHandleInternetConnection = false;
                }
            });
        });

        if (getIntent().hasExtra("bearer")) {
            mBearer = getIntent().getStringExtra("bearer");
            Log.i(TAG, "Bearer found");
        }

        // The loader stays visible until onPageFinished hides it, or until checkAndLoadWebView
        // shows the offline view.
        showLoader();

        mNetworkAvailable = isNetworkAvailable();
        configureWebview();
        // With handling off, the page is loaded even when no network was found.
        checkAndLoadWebView(mNetworkAvailable || !mHandleInternetConnection);

        // The callback only acts when the value passed in still matches a fresh check, so a state
        // that changed again in between is dropped. Example: stored true, data false, fresh check
        // false, handling on, so the offline view is shown and the stored value becomes false; had
        // the fresh check returned true, nothing would change. With handling off, a loss only
        // updates the stored value, and the later regain reloads the page because true differs
        // from the stored false.
        mDebouncer = new Debouncer(new Debouncer.ICallback() {
            @Override
            public void call(Object data) {
                boolean networkAvailable = Boolean.parseBoolean(data.toString());

                if (networkAvailable == isNetworkAvailable()) {
                    if (networkAvailable != mNetworkAvailable && (mHandleInternetConnection || networkAvailable))
                        checkAndLoadWebView(networkAvailable);
                    mNetworkAvailable = networkAvailable;
                }
            }
        }, 3000);

        // Starts loading the VIN list at launch with no listener; loadFinListAndOpenScan later
        // reads it through getVinList on a new VinLoader instance.
        VinLoader vinLoader = new VinLoader(getApplication(), BasicWebViewActivity.this);
        vinLoader.loadVinList(null);
    }

    /**
     * Called for each connectivity broadcast. It hands the current state to the debouncer, and
     * does nothing until onCreate has set both the debouncer and the first state.
     */
    private void handleInternetConnectionChanged() {
        if (mDebouncer != null && mNetworkAvailable != null) {
            mDebouncer.call(isNetworkAvailable());
        }
    }

    /**
     * Must run before the first loadUrl, so the settings, clients and bridge are in place for the
     * initial page. The bridge is visible to page scripts under the name AndroidJSInterface.
     */
    private void configureWebview() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        // The whole user agent is replaced, not extended, so requests carry only this fixed value.
        webSettings.setUserAgentString(USER_AGENT);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        mWebView.setWebViewClient(new MyWebViewClient(getApplicationContext()));
        mWebView.setPadding(0, 0, 0, 0);
        mWebView.setInitialScale(1);
        // Each page call through the bridge is forwarded to one of these callbacks; onGotoNative
        // does nothing.
        mWebView.addJavascriptInterface(new AndroidJSInterface(new AndroidJSInterface.IJSCallback() {
            @Override
            public void onOcr() {
                loadFinListAndOpenScan();
            }

            @Override
            public void onOcrLicense() {
                openLicenseScan();
            }

            @Override
            public void onGotoNative() {
            }

            @Override
            public void onOpenPdf(String url) {
                if (url != null) {
                    downloadAndOpenPdf(url);
                }
            }

            @Override
            public void askForReview() {
                openAskForReview();
            }

        }), "AndroidJSInterface");

        mWebView.setWebChromeClient(new MyWebViewChromeClient());
    }

    /**
     * Posted to the WebView's queue so the view changes run on the main thread, even when called
     * from the debouncer or a WebView client callback. In the online case the loader stays up
     * until onPageFinished; in the offline case it is hidden here and the collected tags are shown
     * after "Fehler: ". For example, with the INTERNET permission granted and no active network on
     * API 29+, the text is "Fehler: 0NWN0".
     */
    private void checkAndLoadWebView(boolean networkAvailable) {
        mWebView.post(() -> {
            mNoInternetTextView.setVisibility(View.GONE);

            if (networkAvailable) {
                loadWebview();

                mNoInternetView.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
            } else {
                mNoInternetView.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
                if (mNetworkUnavailableError != null) {
                    mNoInternetTextView.setText("Fehler: " + mNetworkUnavailableError);
                    mNoInternetTextView.setVisibility(View.VISIBLE);
                }

                hideLoader();
            }
        });
    }

    /**
     * Appends the tag to the running error text, starting from empty for the first tag; for
     * example "2CI2" then "3CV3" give "2CI23CV3". A null tag is ignored.
     */
    private void addToNetworkUnavailableError(String error) {
        if (error != null) {
            if (mNetworkUnavailableError == null)
                mNetworkUnavailableError = "";
            mNetworkUnavailableError = String.format("%s%s", mNetworkUnavailableError, error);
        }
    }

    /**
     * Clears the error text, then runs checks that each append a tag when they fail. On API 29+
     * the result is true only if the active network has both the INTERNET and VALIDATED
     * capabilities. The Wi-Fi and cellular tags only add to the text, so a validated Wi-Fi network
     * still gets the cellular tag but returns true. Older versions, and the SecurityException
     * fallback, use NetworkInfo and accept a network that is connected or connecting.
     */
    private boolean isNetworkAvailable() {
        mNetworkUnavailableError = null;

        try {
            // A missing INTERNET permission only adds a tag and does not change the result.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                addToNetworkUnavailableError("PMP");
            }

            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Network network = connectivityManager.getActiveNetwork();
                if (network == null) {
                    addToNetworkUnavailableError("0NWN0");
                    return false;
                }

                try {
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                    if (capabilities == null)
                        addToNetworkUnavailableError("1NCN1");
                    if (capabilities != null && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                        addToNetworkUnavailableError("2CI2");
                    if (capabilities != null && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                        addToNetworkUnavailableError("3CV3");
                    if (capabilities != null && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                        addToNetworkUnavailableError("31CV3");
                    if (capabilities != null && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                        addToNetworkUnavailableError("32CV3");

                    return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                } catch (SecurityException e) {
                    addToNetworkUnavailableError("4E4");
                    e.printStackTrace();
                    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                    if (activeNetwork == null)
                        addToNetworkUnavailableError("5NIN5");
                    if (activeNetwork != null && !activeNetwork.isConnectedOrConnecting())
                        addToNetworkUnavailableError("6NC6");
                    return !(activeNetwork == null || !activeNetwork.isConnectedOrConnecting());
                }
            } else {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if (activeNetwork == null)
                    addToNetworkUnavailableError("7NIN7");
                if (activeNetwork != null && !activeNetwork.isConnectedOrConnecting())
                    addToNetworkUnavailableError("8NC8");
                return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            }
        } catch (Exception e) {
            addToNetworkUnavailableError(String.format("9%s9", e.getMessage()));
            return true;
        }
    }

    /**
     * Opens the vehicle scan when a non-empty VIN list is already cached. Otherwise it shows a
     * dialog whose OK button starts a new load, and the scan opens only if that load yields a
     * non-empty list. An empty or null retry result leaves the user with no scan and no message,
     * and exceptions from the retry are dropped.
     */
    private void loadFinListAndOpenScan() {
        VinLoader vinLoader = new VinLoader(getApplication(), BasicWebViewActivity.this);
        List<VinMake> vinList = vinLoader.getVinList();
        if (vinList != null && vinList.size() > 0) {
            openFinScan(new ArrayList<VinMake>(vinList));
        } else {
            new AlertDialog.Builder(BasicWebViewActivity.this)
                    .setTitle("Keine Fahrgestellnummern")
                    .setMessage("Die benötigten Daten konnten nicht geladen werden. Stellen Sie sicher dass Sie mit dem Internet verbunden sind und öffnen Sie den Scan erneut.")
                    .setPositiveButton(R.string.ok, (dialog, which) ->
                    {
                        dialog.dismiss();

                        try {
                            VinLoader vinLoader2 = new VinLoader(getApplication(), BasicWebViewActivity.this);
                            vinLoader2.loadVinList(new VinListLoadTask.ILoaderListener() {
                                @Override
                                public void onLoaded(List<VinMake> vinList, int code) {
                                    if (vinList != null && vinList.size() > 0) {
                                        openFinScan(new ArrayList<VinMake>(vinList));
                                    }
                                }
                            });
                        }
                        catch (Exception e2)
                        {
                        }
                    })
                    .show();
        }
    }

    /**
     * Reads the token from the page first and passes it, possibly null, as the "Bearer" extra.
     * Type 0 marks the vehicle scan, and its result returns under RC_OCR_CAPTURE_VEHICLE.
     */
    private void openFinScan(ArrayList<VinMake> vinList) {
        getToken(new ITokenListener() {
            @Override
            public void onToken(String token) {

                Intent intent = new Intent(BasicWebViewActivity.this, CameraActivity.class);
                intent.putExtra("VinMakeList", vinList);
                intent.putExtra("Type", 0);
                intent.putExtra("CallerActivity", "BasicWebViewActivity");
                intent.putExtra("Bearer", token);
                startActivityForResult(intent, RC_OCR_CAPTURE_VEHICLE);
            }
        });
    }

    private void openAskForReview() {
        MyReviewManager.askForReview(BasicWebViewActivity.this);
    }

    /**
     * Same as openFinScan but without a VIN list; Type 1 and RC_OCR_CAPTURE_LICENSE mark the
     * licence scan.
     */
    private void openLicenseScan() {
        getToken(new ITokenListener() {
            @Override
            public void onToken(String token) {
                Intent intent = new Intent(BasicWebViewActivity.this, CameraActivity.class);
                intent.putExtra("Type", 1);
                intent.putExtra("CallerActivity", "BasicWebViewActivity");
                intent.putExtra("Bearer", token);
                startActivityForResult(intent, RC_OCR_CAPTURE_LICENSE);
            }
        });
    }

    public interface ITokenListener {
        void onToken(String token);
    }

    /**
     * Reads "jwtToken" from the page's localStorage. evaluateJavascript returns the result as
     * JSON, so a stored abc arrives as "\"abc\"" and is unquoted to abc, while a missing item
     * arrives as the text null and is reported as a null token. The listener runs once the script
     * has finished.
     */
    private void getToken(ITokenListener listener) {
        mWebView.post(() -> {
            mWebView.evaluateJavascript("javascript:(function() { return localStorage.getItem(\"jwtToken\");})()",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            if (value != null && !value.equalsIgnoreCase("null")) {
                                if (value.startsWith("\"") && value.endsWith("\"")) {
                                    value = value.substring(1, value.length() - 1);
                                }

                                if (listener != null)
                                    listener.onToken(value);
                            } else {
                                if (listener != null)
                                    listener.onToken(null);
                            }
                        }
                    });
        });
    }

    /**
     * Shows the loader, reads the token the same way as getToken and keeps both the token and the
     * URL in fields. On API 33+ the PDF opens directly. Below that, both read and write storage
     * permissions are needed; if either is missing a request is made, and its result opens the PDF
     * from the fields. Without a token the loader is hidden and nothing opens.
     */
    private void downloadAndOpenPdf(String url) {

        if (url != null) {
            showLoader();
            mPdfUrl = url;
            mWebView.post(() -> {
                mWebView.evaluateJavascript("javascript:(function() { return localStorage.getItem(\"jwtToken\");})()",
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                if (value != null && !value.equalsIgnoreCase("null")) {
                                    if (value.startsWith("\"") && value.endsWith("\"")) {
                                        value = value.substring(1, value.length() - 1);
                                    }

                                    mBearer = value;

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                        PDFViewer pdfViewer = new PDFViewer(BasicWebViewActivity.this);
                                        pdfViewer.openPdf(value, url);
                                    } else {
                                        int readPermission = ActivityCompat.checkSelfPermission(BasicWebViewActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
                                        int writePermission = ActivityCompat.checkSelfPermission(BasicWebViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                                        if (readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED) {
                                            PDFViewer pdfViewer = new PDFViewer(BasicWebViewActivity.this);
                                            pdfViewer.openPdf(value, url);
                                        } else {
                                            requestPdfPermission();
                                        }
                                    }
                                } else {
                                    hideLoader();
                                }
                            }
                        });
            });
        }
    }

    /**
     * Writes the intent token into localStorage after the first page load, then reloads the page
     * once the script has finished, so the page starts again with the token present. The return
     * value says whether a reload was started, which tells onPageFinished whether to keep the
     * loader up.
     */
    private boolean setTokenInitially() {
        if (mBearer != null) {
            mWebView.post(() -> {
                // escapeJs stops a quote or backslash in the token from ending the single-quoted
                // JavaScript string early.
                mWebView.evaluateJavascript("javascript:(function() { localStorage.setItem(\"jwtToken\", '" + escapeJs(mBearer) + "');})()",
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                loadWebview();
                            }
                        });
            });

            return true;
        }
        return false;
    }

    /**
     * Every load or reload goes to the same fixed start page, not to the page currently shown.
     */
    private void loadWebview() {
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        mWebView.loadUrl("https://www.blaue-kennzeichen.at/intern");
    }

    /**
     * firstTimeLoaded belongs to this client instance, so only the first finished page triggers
     * the token write; the reload that follows and all later pages just hide the loader.
     */
    private class MyWebViewClient extends WebViewClient {
        private Context mContext;
        private boolean firstTimeLoaded = true;

        public MyWebViewClient(Context context) {
            mContext = context;
        }

        /**
         * The newer error callback forwards main frame errors to the older signature, which the
         * system calls only for the main frame, so both paths share one handler.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame())
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.i(TAG, "Error while loading webview: " + errorCode);

            // Only connection and host lookup failures switch to the offline view, and only while
            // handling is on; other errors leave the failed page in place.
            if (errorCode == ERROR_CONNECT || errorCode == ERROR_HOST_LOOKUP) {
                if (mHandleInternetConnection)
                    checkAndLoadWebView(false);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any URL whose text contains none of these four path parts is handed to an external
            // app with ACTION_VIEW and is not loaded here. The check is a substring match anywhere
            // in the URL, so a URL whose query contains /login also stays inside.
            if (url != null && !url.contains("/intern")
                    && !url.contains("/login")
                    && !url.contains("/testen")
                    && !url.contains("/passwort-vergessen")) {
                view.getContext().startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // On the first finish the loader stays visible when a token write and reload were
            // started, and the finish of that reload hides it.
            if (firstTimeLoaded) {
                if (!setTokenInitially()) {
                    hideLoader();
                }
                firstTimeLoaded = false;
            } else {
                hideLoader();
            }
        }
    }

    private void showLoader() {
        // The views are made transparent rather than hidden, so the layout stays unchanged while
        // the progress bar shows.
        mWebView.setAlpha(0);
        mNoInternetView.setAlpha(0);

        mProgressbar.post(() -> mProgressbar.setVisibility(View.VISIBLE));
    }

    public void hideLoader() {
        mWebView.setAlpha(1);
        mNoInternetView.setAlpha(1);

        mProgressbar.post(() -> mProgressbar.setVisibility(View.GONE));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result hides the loader, whatever its request code.
        hideLoader();

        if (requestCode == RC_OCR_CAPTURE_VEHICLE) {
            // Only RESULT_CANCELED with exactly one string is used. Spaces are removed from the VIN.
            if (resultCode == RESULT_CANCELED) {
                if (data != null) {
                    String[] values = data.getStringArrayExtra("String");
                    if (values != null && values.length == 1) {
                        fillInVinOcrText(values[0].replaceAll(" ", ""));
                    }
                }
            }
        } else if (requestCode == RC_OCR_CAPTURE_LICENSE) {
            if (resultCode == RESULT_CANCELED) {
                if (data != null) {
                    String[] values = data.getStringArrayExtra("String");
                    // The three values are taken in order as last name, first name and licence
                    // number.
                    if (values != null && values.length == 3) {
                        fillInLicenseOcrText(values[0], values[1], values[2]);
                    }
                }
            }
        }

        // A file chooser result returns here, so super does not also see it; other codes fall
        // through to super.
        if (requestCode == INPUT_FILE_REQUEST_CODE && uploadMessage != null) {
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                // When the picker returns data, a single dataString takes precedence over
                // clipData, whose items fill the array only when no dataString is present.
                // Example: two picked files arrive as clipData with two URIs and a null
                // dataString, giving a two-element array.
                if (data != null && (data.getDataString() != null || data.getClipData() != null)) {
                    if (data != null) {
                        String dataString = data.getDataString();
                        ClipData clipData = data.getClipData();

                        if (clipData != null) {
                            results = new Uri[clipData.getItemCount()];
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                results[i] = item.getUri();
                            }
                        }

                        if (dataString != null)
                            results = new Uri[]{Uri.parse(dataString)};
                    } else {
                        results = new Uri[]{mCapturedImageURI};
                    }
                } else {
                    // A camera capture returns no data, or an intent without any, so the URI
                    // prepared in openFileChooserWithCamera is used.
                    if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                }
            }

            // A null result tells the WebView the choice was cancelled; the callback is then
            // cleared, so the next file input starts fresh.
            uploadMessage.onReceiveValue(results);
            uploadMessage = null;

            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

		private class MyWebViewChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> newUploadMessage,
                                         WebChromeClient.FileChooserParams fileChooserParams) {
            // Only one chooser can be pending, so an older callback is resolved with null before
            // the new one replaces it.
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
            }
            uploadMessage = newUploadMessage;

            // Nur fuer Kamera sicherstellen: API<23 bei Manifest, API>=23 zur Laufzeit.
            if (ContextCompat.checkSelfPermission(BasicWebViewActivity.this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                pendingFileChooserAfterCameraPermission = true;
                ActivityCompat.requestPermissions(
                        BasicWebViewActivity.this,
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_CAMERA_PERMISSION
                );
                // Returning true keeps the WebView waiting; onRequestPermissionsResult then either
                // opens the chooser or cancels the callback.
                return true;
            }

            openFileChooserWithCamera();
            return true;
        }
    }

    /**
     * The file name is JPEG_ followed by the local time as yyyyMMdd_HHmmss, an underscore, a
     * random part added by createTempFile, and .jpg. When external storage is unavailable,
     * storageDir is null and createTempFile falls back to the system temporary directory.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        if (storageDir != null && !storageDir.exists()) {
            storageDir.mkdirs();
        }

        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    private void openFileChooserWithCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            try {
                File photoFile = createImageFile();
                if (photoFile != null) {
                    Uri photoUri = FileProvider.getUriForFile(
                            BasicWebViewActivity.this,
                            "at.melrito.bk.helper.GenericFileProvider",
                            photoFile
                    );

                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // Read and write access to the URI is granted to each camera app that can
                    // handle the intent, since the chooser may start any of them.
                    List<ResolveInfo> resInfoList = getPackageManager()
                            .queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(
                                packageName,
                                photoUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        );
                    }

                    // Kept for onActivityResult, which uses it when the camera returns no data.
                    mCameraPhotoPath = photoUri.toString();
                } else {
                    takePictureIntent = null; // Falls FileProvider/FileCreation scheitert
                }
            } catch (IOException ex) {
                // Nur Bildaufnahme deaktivieren, Datei-Auswahl bleibt verfuegbar.
                Log.e("WebView", "Unable to create Image File", ex);
                takePictureIntent = null;
            }
        } else {
            // Kein Kamera-Intent moeglich -> Datei-Auswahl bleibt verfuegbar.
            takePictureIntent = null;
        }

        // The picker accepts any MIME type and allows several files; the camera intent, when
        // available, is offered next to it as an extra choice.
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("*/*");
        contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        contentSelectionIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // When no camera intent could be prepared, the array is empty and the chooser offers only
        // the file picker.
        Intent[] intentArray;
        if (takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent};
        } else {
            intentArray = new Intent[0];
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Kamera oder Datei wählen");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
    }

    // escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again; for example O'Brien becomes O\'Brien and a line break becomes \n.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Sets the page's vinInput field through the native HTMLInputElement value setter and then
     * fires a bubbling input event, so page listeners see it as typed input. The VIN is
     * upper-cased and trimmed first. Setting x before the real value means the second set always
     * differs from the current value, even when the field already holds the scanned VIN.
     */
    private void fillInVinOcrText(String vinFound) {
        mWebView.post(() -> {
            if (vinFound != null) {
                String text = String.format(
                        "var input=document.getElementById('vinInput');" +
                                "var nativeInputValueSetter = Object.getOwnPropertyDescriptor(window.HTMLInputElement.prototype,'value').set;" +
                                "nativeInputValueSetter.call(input, '%s');" +
                                "var ev2 = new Event('input', { bubbles: true});" +
                                "input.dispatchEvent(ev2);",
                        escapeJs(vinFound.toUpperCase().trim()));

                mWebView.evaluateJavascript("javascript:(function() { var input=document.getElementById('vinInput');" +
                                "var nativeInputValueSetter = Object.getOwnPropertyDescriptor(window.HTMLInputElement.prototype,'value').set;" +
                                "nativeInputValueSetter.call(input, 'x');" +
                                "var ev2 = new Event('input', { bubbles: true});" +
                                "input.dispatchEvent(ev2);" +
                                "})()",
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String dataString) {
                            }
                        });
                mWebView.evaluateJavascript("javascript:(function() { " + text + "})()",
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String dataString) {
                            }
                        });
            }
        });
    }

    /**
     * Sends the scan to the page as a licenseScanned window event whose name is the first name, a
     * space, then the last name, each trimmed; for example, last name "Lee " and first name " Ann"
     * give "Ann Lee". Nothing is sent if any of the three values is null.
     */
    private void fillInLicenseOcrText(String lastname, String firstname, String drivingLicense) {
        mWebView.post(() -> {
            if (lastname != null && firstname != null && drivingLicense != null) {
                String text = String.format(
                        "var event = new CustomEvent('licenseScanned', {" +
                                "detail: { name: '%s', license: '%s' }}); " +
                                "window.dispatchEvent(event);",
                        escapeJs(firstname.trim() + " " + lastname.trim()), escapeJs(drivingLicense.trim()));

                mWebView.evaluateJavascript(text, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String dataString) {
                    }
                });
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back key-down is always consumed. With history the WebView goes back; without history
        // nothing happens and the activity stays open.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    }
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // Write Permission for PDF
    private void requestPdfPermission() {
        // Shows an explanation dialog first when the system says a rationale is due for read
        // access. Both paths request read and write with request code 1, which
        // onRequestPermissionsResult treats as the PDF request.
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (ActivityCompat.shouldShowRequestPermissionRationale(
                BasicWebViewActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {

            AlertDialog.OnClickListener onClickListener = (dialog, which) ->
                    ActivityCompat.requestPermissions(
                            BasicWebViewActivity.this,
                            permissions,
                            1);

            AlertDialog alert = new AlertDialog.Builder(this)
                    .setTitle("Dateizugriff Berechtigung erforderlich")
                    .setMessage("Um das PDF exportieren zu können benötigt die App eine Berechtigung")
                    .setPositiveButton(R.string.ok, onClickListener)
                    .create();
            alert.show();
        } else {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the PDF storage request. Every other code goes to super, and the camera code
        // also opens the waiting chooser on a grant or cancels the page's file callback on a
        // denial.
        if (requestCode != 1) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            if (requestCode == REQUEST_CAMERA_PERMISSION) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && pendingFileChooserAfterCameraPermission) {
                    pendingFileChooserAfterCameraPermission = false;
                    openFileChooserWithCamera();
                } else {
                    if (uploadMessage != null) {
                        uploadMessage.onReceiveValue(null);
                        uploadMessage = null;
                    }
                    pendingFileChooserAfterCameraPermission = false;
                }
            }

            return;
        }

        // Only the first result, read access, is checked. A denial shows a dialog whose OK closes
        // the whole activity; a grant opens the PDF with the token and URL stored by
        // downloadAndOpenPdf.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.OnClickListener onClickListener = (dialog, which) ->
                    finish();

            AlertDialog alert = new AlertDialog.Builder(this)
                    .setTitle("PDF erstellen")
                    .setMessage("Keine Erlaubnis ein PDF zu erstellen")
                    .setPositiveButton(R.string.ok, onClickListener)
                    .show();

        } else {
            PDFViewer pdfViewer = new PDFViewer(BasicWebViewActivity.this);
            pdfViewer.openPdf(mBearer, mPdfUrl);
        }
    }

    /**
     * Each connectivity broadcast is forwarded to the debouncer path; the extras of the broadcast
     * are not read.
     */
    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("app", "Network connectivity change");
            handleInternetConnectionChanged();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Registered in onResume and removed in onPause, so the two calls stay balanced;
        // unregistering a receiver that is not registered throws.
        registerReceiver(networkChangeReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(networkChangeReceiver);
    }
}
