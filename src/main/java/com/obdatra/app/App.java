/*
 * Runs once per process start: the shared Volley queue is built before any request can be queued,
 * and the stored downloading flag is cleared.
 */
package com.obdatra.app;

import android.app.Application;

import com.obdatra.app.Business.ServerConnector.VolleyGet;
import com.obdatra.app.Model.SharedPreferenceAccess.SharedPreferenceManager;

/**
 * Sets up the app's request queue, and clears the download flag, when the app starts.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        VolleyGet.getInstance().init(this);
        // No download outlives the process that ran it.
        SharedPreferenceManager.getInstance().setDownloading(this, false);
    }
}
