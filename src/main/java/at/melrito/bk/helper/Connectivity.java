package at.melrito.bk.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connectivity {

    /**
     * The negative button means "ignore from now on", the positive one "ignore this time".
     */
    public static void showIgnoreConnectivityDialog(Activity activity, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("Verbindung ignorieren")
                .setMessage("Soll die Internetverbindung nicht mehr gepr\u00fcft werden?")
                .setPositiveButton("Nur dieses Mal", listener)
                .setNegativeButton("Immer", listener)
                .show();
    }

    /**
     * The type name of the active network, e.g. WIFI or MOBILE, or "keine" without one.
     */
    public static String getNetworkInfoName(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null ? info.getTypeName() : "keine";
    }
}
