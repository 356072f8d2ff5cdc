package com.obdatra.app;

import android.app.Application;

import com.obdatra.app.Business.ServerConnector.VolleyGet;

/**
 * Sets up the app's request queue when the app starts.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        VolleyGet.getInstance().init(this);
    }
}
