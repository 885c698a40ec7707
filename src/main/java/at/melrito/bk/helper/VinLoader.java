/*
 * Fetches the list of VinMake entries through a background VinListLoadTask, stores a successful
 * result as JSON in private SharedPreferences, and reads that stored copy back. loadVinList writes
 * the cache and calls the caller back only when the task reports code 200 with a non-empty list.
 * getVinList returns null until such a load has completed once, or when the stored JSON can't be
 * parsed.
 */
package at.melrito.bk.helper;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import at.melrito.bk.beans.api.VinMake;
import at.melrito.bk.tasks.VinListLoadTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class VinLoader
{
    private static String TAG = "VinLoader";
    /**
     * SharedPreferences file name used by both the writer and the reader below; both also use the
     * "vinList" key, so changing either on one side only makes getVinList return null.
     */
    private static final String DATA_KEY = "at.melrito.bk.variousData";

    private Application mApplication;
    private Context mContext;

    public VinLoader(Application pApplication, Context pContext)
    {
        mApplication = pApplication;
        mContext = pContext;
    }

    public void loadVinList(VinListLoadTask.ILoaderListener callback)
    {
        try
        {
            VinListLoadTask backgroundTask = new VinListLoadTask(mApplication, new VinListLoadTask.ILoaderListener()
            {
                @Override
                public void onLoaded(List<VinMake> result, int code)
                {
                    // A failed, null or empty result is dropped: the cache keeps its previous
                    // contents and the callback is never called.
                    if(code == 200 && result != null && result.size() > 0)
                    {
                        Log.i(TAG, "Vins loaded from API: " + result.size());
                        SharedPreferences sharedPref = mContext.getSharedPreferences(DATA_KEY, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("vinList", new Gson().toJson(result));
                        // commit writes synchronously, so getVinList already sees the new list
                        // when the callback below runs.
                        editor.commit();

                        if(callback != null)
                        {
                            callback.onLoaded(result, code);
                        }
                    }
                }
            });
            backgroundTask.execute();
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }
    }

    public List<VinMake> getVinList()
    {
        SharedPreferences sharedPref = mContext.getSharedPreferences(DATA_KEY, Context.MODE_PRIVATE);
        try
        {
            if(sharedPref != null && sharedPref.contains("vinList"))
            {
                String result = sharedPref.getString("vinList", null);
                if(result != null)
                {
                    // The anonymous TypeToken subclass keeps the generic element type, so Gson
                    // builds VinMake objects rather than plain maps.
                    Type listType = new TypeToken<List<VinMake>>(){}.getType();
                    return new Gson().fromJson(result, listType);
                }
            }
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }

        // Reached when nothing is cached or parsing threw.
        return null;
    }
}
