/*
 * Application subclass on the multidex base that keeps the application context in a static field
 * set in onCreate and holds one Authorization object for the app's lifetime through a getter and
 * setter.
 */
package at.melrito.bk.helper;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import at.melrito.bk.beans.Authorization;

public class MyApplication extends MultiDexApplication {

  private static Context context;
  private Authorization mAuthorization;

  public void onCreate() {
    super.onCreate();
    context = getApplicationContext();
  }

    public Authorization getmAuthorization() {
      return mAuthorization;
    }

    public void setmAuthorization(Authorization auth) {
        this.mAuthorization = auth;
    }
}
