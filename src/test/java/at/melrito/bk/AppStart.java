/*
 * Runs as a demo rather than a check. main runs this class's single test through JUnitCore and
 * exits with 0 on success or 1 otherwise. The test starts the launcher activity online, plays its
 * page-finished event, loads the VIN list from the backend, then opens the camera activity in
 * licence mode. After each screen it prints the visible views that have a resource name or text.
 */
package at.melrito.bk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import at.melrito.bk.helper.VinLoader;
import at.melrito.bk.ocr.otaliastudios.CameraActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app on its host here, Robolectric, against the backend stand-in (stubs/): the launcher
 * activity, then the scan screen, and prints what each screen shows. Run it with the README's
 * start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        // Turns off Robolectric's pre-instrumented Android jars, so the classes are instrumented
        // at run time.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(AppStart.class);
        // Each failure's full stack trace goes to standard output before the exit code is set.
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        Host.online(true);
        Activity main = Host.launch();
        // Lets work posted during onCreate run before the views are read.
        ShadowLooper.idleMainLooper();
        WebView webView = main.findViewById(R.id.my_webview);
        print(main, "after start");
        // The shadow WebView fetches no page, so the WebViewClient's finish event is sent by hand
        // for the last loaded URL.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
        print(main, "after the page finished");
        VinLoader vins = new VinLoader(main.getApplication(), main);
        Host.await(() -> vins.getVinList() != null);
        System.out.println("VIN list loaded from the backend stand-in at " + Host.BACKEND.endpoint() + ": "
                + vins.getVinList().size() + " makes");

        // ML Kit's init provider must have run before the camera activity uses it. Type 1 selects
        // the licence scan.
        Host.mlKit();
        Intent scan = new Intent(main, CameraActivity.class).putExtra("Type", 1);
        print(Robolectric.buildActivity(CameraActivity.class, scan).setup().get(), "licence scan");
        // A dialog shown over the scan is only reported, not treated as a failure.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("dialog over it: " + shadowOf(dialog).getTitle() + " (no Play services on this host)");
        }
    }

    private static void print(Activity activity, String when) {
        System.out.println("== " + activity.getClass().getSimpleName() + ", " + when);
        print(activity.getWindow().getDecorView(), "");
    }

    /**
     * Walks the tree depth first, adding two spaces of indent per level. An invisible or gone view
     * is skipped together with its whole subtree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids whose top byte is 0x7f, which Android gives to the app's own package, are
        // looked up as names. Framework and generated ids stay unnamed.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String url = view instanceof WebView ? " url=" + shadowOf((WebView) view).getLastLoadedUrl() : "";
        // A view with neither name nor text is not printed, but its children are still visited.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text + url);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
