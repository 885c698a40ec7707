/*
 * Loads the fontawesome-webfont.ttf asset once and shares the Typeface through one static
 * instance. Only the activity passed on the first getInstance call has its assets read; later
 * calls ignore their argument.
 */
package at.melrito.bk.helper;

import android.app.Activity;
import android.graphics.Typeface;

public class FontAwesomeLoader {

    private static FontAwesomeLoader instance;
    private Typeface typeface;

    public static FontAwesomeLoader getInstance(Activity activity) {
        if(instance == null) {
            instance = new FontAwesomeLoader(activity);
        }
        return instance;
    }

    private FontAwesomeLoader(Activity activity) {
        typeface = Typeface.createFromAsset(activity.getAssets(), "fontawesome-webfont.ttf" );
    }

    public Typeface getTypeface() {
        return typeface;
    }
}
