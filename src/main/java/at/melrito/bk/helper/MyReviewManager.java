package at.melrito.bk.helper;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class MyReviewManager {

    /**
     * Starts the Play in-app review flow. Exceptions and unsuccessful requests are ignored, and
     * nothing is reported to the caller.
     */
    public static void askForReview(Activity context) {
        try {
            ReviewManager manager = ReviewManagerFactory.create(context);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            // Runs asynchronously, so askForReview returns before any review UI appears.
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // We got the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    // Launched on the given activity, which must still be alive when the request
                    // completes.
                    Task<Void> flow = manager.launchReviewFlow(context, reviewInfo);
                    flow.addOnCompleteListener(task2 -> {
                        // The flow has finished. The API does not indicate whether the user
                        // reviewed or not, or even whether the review dialog was shown. Thus, no
                        // matter the result, we continue our app flow.
                    });
                }
            });
        } catch(Exception ex) {
            // eat the exception since its not so important
        }
    }
}
