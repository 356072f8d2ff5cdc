/*
 * Fetches one image through DownloadManager.fetch on the AsyncTask worker thread, then reports
 * success on the main thread through the callback; a failure is only logged.
 */
package com.obdatra.app.Business.Downloader;

import android.os.AsyncTask;

import com.virtuosoitech.logger.Business.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Saves the image at a URL to a file, then calls back with its request id.
 */
public class ImageDownloadTask extends AsyncTask<String, Void, Boolean> {

    private final String path;
    private final long requestId;
    private final ImageDownloadCallback callback;

    public ImageDownloadTask(String path, long requestId, ImageDownloadCallback callback) {
        this.path = path;
        this.requestId = requestId;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        try {
            // Only the first URL is used, and the null context keeps this fetch out of the book
            // download's progress fields and broadcasts.
            DownloadManager.getInstance().fetch(urls[0], new File(path), null);
            return true;
        } catch (IOException e) {
            Logger.getInstance().write(Logger.LogLevel.Error, "ImageDownloadTask", "doInBackground", e.getMessage(), e.getStackTrace());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean saved) {
        // The callback may be null, and then a saved image is reported to nobody.
        if (saved && callback != null) {
            callback.onImageDownload(requestId);
        }
    }
}
