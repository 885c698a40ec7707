/*
 * Checks the launcher's first start while online. It must be BasicWebViewActivity, load a URL
 * ending in /intern, show the progress bar and keep the no-internet panel hidden. Once the
 * WebViewClient reports the page finished, the progress bar must be gone.
 */
package at.melrito.bk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import at.melrito.bk.webview.BasicWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherLoadsTheWebAppAndHidesTheLoaderWhenThePageFinished() {
        Host.online(true);
        BasicWebViewActivity activity = Host.launch();
        ShadowLooper.idleMainLooper();
        WebView webView = activity.findViewById(R.id.my_webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url.endsWith("/intern"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.my_progressbar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.no_internet).getVisibility());

        // The shadow WebView fetches nothing, so the finish event is sent by hand.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.findViewById(R.id.my_progressbar).getVisibility());
    }
}
