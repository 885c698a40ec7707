/*
 * Posts a scan request to the API on a background thread and reports a status code to the
 * listener. Only a ScanInfoRequest is sent, using its own bearer token. 201 is returned whenever
 * no ServiceException is thrown, and the exception's code otherwise. onPostExecute delivers that
 * code through onCreated, and cancellation delivers 0.
 */
package at.melrito.bk.tasks;

import android.app.Application;
import android.os.AsyncTask;

import at.melrito.bk.api.APIService;
import at.melrito.bk.beans.ScanInfoRequest;
import at.melrito.bk.beans.api.ServiceException;

public class GenericPostTask extends AsyncTask<Void, Void, Integer> {
    
    private ILoaderListener callback;
    private Application application;
    
    private Object object;

    public interface ILoaderListener {
        void onCreated(int result);
    }

    public GenericPostTask(Application application, Object object, ILoaderListener callback) {
        this.application = application;
        this.callback = callback;
        this.object = object;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        
        try {
            if (object instanceof ScanInfoRequest) {
                // The response body is discarded via Void.class; only success or a thrown
                // exception affects the reported code.
                APIService.getInstance(application).post(Void.class, null, "debug", "debug", object, true, ((ScanInfoRequest)object).getBearer());
            }
            
        } catch (ServiceException e) {
            return e.getCode();
        }
        
        return 201;
    }

    @Override
    protected void onPostExecute(Integer code) {
        callback.onCreated(code);
    }

    @Override
    protected void onCancelled() {
        callback.onCreated(0);
    }
}
