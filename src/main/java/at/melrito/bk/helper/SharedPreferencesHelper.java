/*
 * Writes and reads single string values in a named private preferences file. Writing uses commit,
 * which saves synchronously on the calling thread; reading returns null when the key is absent or
 * reading throws, for example when the key holds a non-string value.
 */
package at.melrito.bk.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper {

    public static void writeToSharedPreferences(Context context, String prefsName, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String readFromSharedPreferences(Context context, String prefsName, String key) {
        String value = null;
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            try {
                if (prefs.contains(key)) {
                    value = prefs.getString(key, null);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return value;
    }
}
