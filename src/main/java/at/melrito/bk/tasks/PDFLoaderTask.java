/*
 * Downloads the PDF for one trip from the API's trips resource on a background thread and passes
 * the bytes to the listener. doInBackground returns 200 on success, or the ServiceException code,
 * leaving the bytes null on failure. onPostExecute delivers bytes and code through onLoaded, and
 * cancellation delivers null with code 0.
 */
package at.melrito.bk.tasks;

import android.app.Application;
import android.os.AsyncTask;

import at.melrito.bk.api.APIService;
import at.melrito.bk.beans.api.ServiceException;

public class PDFLoaderTask extends AsyncTask<Void, Void, Integer> {
    
    private ILoaderListener callback;
    private Application application;
    private byte[] result;
    private Long tripId;

    public interface ILoaderListener {
        void onLoaded(byte[] data, int code);
    }

    public PDFLoaderTask(Application application, Long tripId, ILoaderListener callback) {
        this.application = application;
        this.callback = callback;
        this.tripId = tripId;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            // The path is the trip id followed by "/pdf", sent with an empty query parameter
            // array.
            result = APIService.getInstance(application).download(null, "trips", tripId + "/" + "pdf", APIService.newQueryBuilder().getParamsAsArray());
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
