/*
 * Downloads a byte array from the given URL with the bearer token on a background thread, then
 * hands it to the listener on the UI thread. doInBackground stores the bytes in a field and
 * returns 200. On a ServiceException it returns the exception's code instead, leaving the bytes
 * null. onPostExecute passes both to onLoaded, and cancellation reports null with code 0.
 */
package at.melrito.bk.tasks;

import android.os.AsyncTask;

import at.melrito.bk.api.APIService;
import at.melrito.bk.beans.api.ServiceException;

public class GenericPdfLoaderTask extends AsyncTask<Void, Void, Integer> {
    
    private ILoaderListener callback;
    private String url;
    private String token;
    private byte[] result;

    public interface ILoaderListener {
        void onLoaded(byte[] data, int code);
    }

    public GenericPdfLoaderTask(String bearer, String url, ILoaderListener callback) {
        this.callback = callback;
        this.url = url;
        this.token = bearer;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            result = APIService.getInstance(null).download(token, url);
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
