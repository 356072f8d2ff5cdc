/*
 * Downloads a purchased book's chapter audio files, in list order, on one background thread, and
 * shares progress through volatile fields that screens read after each broadcast. downloadChapters
 * resets that state and sends DOWNLOAD_STATE. The thread then sends DOWNLOAD_PROGRESS as each
 * chapter starts and as fetch sees each new whole percent. Last, finish runs on the main thread:
 * it stores the chapters or shows a toast, resets the state and sends DOWNLOAD_STATE again.
 * ImageDownloadTask also calls fetch, with no context, and then the progress fields are left
 * untouched.
 */
package com.obdatra.app.Business.Downloader;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.obdatra.app.Model.Constants.AppConfig;
import com.obdatra.app.Model.CustomObjects.ChapterObject;
import com.obdatra.app.Model.CustomObjects.PurchasedBookObject;
import com.obdatra.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.obdatra.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.obdatra.app.R;
import com.obdatra.app.Utils.ToastUtils;
import com.virtuosoitech.logger.Business.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a book's chapter files one at a time on a background thread.
 */
public class DownloadManager {

    /** Sent as a download starts and as it ends. */
    public static final String DOWNLOAD_STATE = "com.obdatra.app.DOWNLOAD_STATE";
    public static final String DOWNLOAD_PROGRESS = "com.obdatra.app.DOWNLOAD_PROGRESS";

    private static final DownloadManager instance = new DownloadManager();

    // -1 while no book downloads, and before the first chapter starts; progress in percent.
    private volatile long downloadingBookId = -1;
    /**
     * Index into the book's chapter list of the file being fetched; it is still -1 after the first
     * DOWNLOAD_STATE, until the thread reaches chapter 0.
     */
    private volatile int currentDownloadingIndex = -1;
    private volatile float currentProgress;
    /**
     * Not volatile, but it is written before the thread starts, and Thread.start makes that write
     * visible to the thread.
     */
    private int numberOfItemsForDownload;

    public static DownloadManager getInstance() {
        return instance;
    }

    public long getDownloadingBookId() {
        return downloadingBookId;
    }

    public int getCurrentDownloadingIndex() {
        return currentDownloadingIndex;
    }

    public float getCurrentProgress() {
        return currentProgress;
    }

    public int getNumberOfItemsForDownload() {
        return numberOfItemsForDownload;
    }

    /**
     * The book's chapter list must be filled before the call, because its size fixes how many
     * files are fetched. An empty list fetches nothing and still ends as a success that stores no
     * chapter rows.
     */
    public void downloadChapters(Context context, final PurchasedBookObject book) {
        final Context appContext = context.getApplicationContext();
        SharedPreferenceManager.getInstance().setDownloading(appContext, true);
        book.setDownloadInProgress(true);
        downloadingBookId = book.getServerId();
        currentDownloadingIndex = -1;
        currentProgress = 0;
        numberOfItemsForDownload = book.getChapterList().size();
        appContext.sendBroadcast(new Intent(DOWNLOAD_STATE));
        new Thread(() -> {
            boolean done = true;
            try {
                // The first IOException ends the loop, so later chapters are never fetched, and
                // files already written stay on disk.
                for (int i = 0; i < numberOfItemsForDownload; i++) {
                    ChapterObject chapter = book.getChapterList().get(i);
                    currentDownloadingIndex = i;
                    // Reset before the broadcast so a screen shows 0 for the new chapter, and so
                    // fetch's rising-percent check starts over.
                    currentProgress = 0;
                    appContext.sendBroadcast(new Intent(DOWNLOAD_PROGRESS));
                    fetch(AppConfig.getChapterUrl(book.getServerId(), chapter), new File(AppConfig.getChapterPath(appContext, book.getServerId(), chapter)), appContext);
                }
            } catch (IOException e) {
                Logger.getInstance().write(Logger.LogLevel.Error, "DownloadManager", "downloadChapters", e.getMessage(), e.getStackTrace());
                done = false;
            }
            final boolean downloaded = done;
            // The end is stored on the main thread, after the progress broadcasts sent before it.
            new Handler(Looper.getMainLooper()).post(() -> finish(appContext, book, downloaded));
        }).start();
    }

    private void finish(Context context, PurchasedBookObject book, boolean downloaded) {
        if (downloaded) {
            // Saved at the server version, so when the book is read back from the database its
            // stored version matches and it no longer reads as updated.
            PurchasedBooksDataManager.getInstance().saveChapters(context, book.getServerId(), book.getChapterList(), book.getServerVersion());
            book.setDownloaded(true);
            book.setUpdated(false);
        } else {
            ToastUtils.showToastCenter(context, context.getString(R.string.download_unable));
        }
        book.setDownloadInProgress(false);
        downloadingBookId = -1;
        currentDownloadingIndex = -1;
        SharedPreferenceManager.getInstance().setDownloading(context, false);
        context.sendBroadcast(new Intent(DOWNLOAD_STATE));
    }

    /**
     * Saves what the URL serves to the file; anything but HTTP 200 is an IOException. With a
     * context, each whole percent that arrives is the current progress, and is broadcast.
     */
    void fetch(String url, File file, Context progressContext) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            long length = connection.getContentLength();
            long received = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    received += n;
                    // Integer division gives whole percents, and a broadcast goes out only when
                    // that number rises. With a length of 200000, the first 8192 bytes give 819200
                    // / 200000 = 4 and the next 8192 give 8. An unknown length, reported as -1,
                    // sends no progress at all.
                    if (progressContext != null && length > 0 && received * 100 / length > currentProgress) {
                        currentProgress = received * 100 / length;
                        progressContext.sendBroadcast(new Intent(DOWNLOAD_PROGRESS));
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
