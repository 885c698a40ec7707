/*
 * Shows or hides a progress view with a fade of alpha to 1 or 0, then sets its visibility again
 * when the animation ends. An IllegalStateException along the way is logged instead of thrown.
 */
package at.melrito.bk.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.Log;
import android.view.View;

public class GUIHelper {

    private static final String TAG = GUIHelper.class.getSimpleName();

    public static void showProgress(final boolean show, final View mProgressView) {
        // Fade length in milliseconds, used for both showing and hiding.
        int shortAnimTime = 200;
        try {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } catch (IllegalStateException e) {
            Log.e(TAG, "Error showing process");
        }
    }
}
