/*
 * Fetches the list of VinMake entries from the API on a background thread; this is the same type
 * TextRecognitionProcessor uses for its manufacturer-prefix checks. The code is 200 on success, or
 * the ServiceException code with a null list on failure. onPostExecute passes the list and code to
 * onLoaded, and cancellation passes null with code 0.
 */
package at.melrito.bk.tasks;

import android.app.Application;
import android.os.AsyncTask;

import at.melrito.bk.api.APIService;
import at.melrito.bk.beans.api.ServiceException;
import at.melrito.bk.beans.api.VinMake;

import java.util.List;

public class VinListLoadTask extends AsyncTask<Void, Void, Integer> {
    
    private ILoaderListener callback;
    private Application application;
    private List<VinMake> result;

    public interface ILoaderListener {
        void onLoaded(List<VinMake> result, int code);
    }

    public VinListLoadTask(Application application, ILoaderListener callback) {
        this.application = application;
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            result = APIService.getInstance(application).index(VinMake.class, null, "vindetails/list", "makes");
        } catch (ServiceException e) {
            e.printStackTrace();
            return e.getCode();
        }

        return 200;
    }

    @Override
    protected void onPostExecute(Integer code) {
        callback.onLoaded(result, code);
    }

    @Override
    protected void onCancelled() {
        callback.onLoaded(null, 0);
    }
}
