package at.melrito.bk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import backend.BackendStub;

import com.google.mlkit.common.internal.MlKitInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the phone's and the server's part: the backend stand-in, the network, ML Kit's start and
 * the launch of the activity that the manifest names as launcher.
 */
public class Host {

    /** The backend stand-in; the app is pointed at it before any of its API classes loads. */
    public static final BackendStub BACKEND = startBackend();

    private static BackendStub startBackend() {
        try {
            BackendStub stub = new BackendStub(Paths.get("stubs", "data"), 0, 3600_000);
            System.setProperty("bk.endpoint", stub.endpoint());
            return stub;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, as background tasks post back to it. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Runs ML Kit's init provider, as the phone does when the app's process starts. Its context
     * is a static singleton, so a second run in the same sandbox finds it set already.
     */
    public static void mlKit() {
        try {
            Robolectric.setupContentProvider(MlKitInitProvider.class, "at.melrito.bk.mlkitinitprovider");
        } catch (IllegalStateException alreadyInitialized) {
        }
    }

    /** Gives the active network the capabilities of a working internet connection, or none. */
    public static void online(boolean online) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(String... extras) {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            main.putExtra(extras[i], extras[i + 1]);
        }
        ResolveInfo info = context.getPackageManager().queryIntentActivities(main, 0).get(0);
        try {
            Class<T> clz = (Class<T>) Class.forName(info.activityInfo.name);
            return Robolectric.buildActivity(clz, main.setClassName(context, info.activityInfo.name)).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
