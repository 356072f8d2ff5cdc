/*
 * Lists the purchased books from the database in a vertical list and keeps the list in step with
 * downloads by listening for the download manager's two broadcasts. A progress broadcast only asks
 * the adapter to redraw progress. A state broadcast reloads the whole list from the database. The
 * receiver is registered in onCreate after the adapter exists and unregistered in onDestroy, so
 * the adapter is always set whenever it fires.
 */
package com.obdatra.app.UI.MyBooks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;

import com.obdatra.app.Business.Downloader.DownloadManager;
import com.obdatra.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.virtuosoitech.recyclerextended.RecyclerViewExtended;

/**
 * The purchased books, following the downloads as they run.
 */
public class MyBooksActivity extends AppCompatActivity {

    private MyBooksAdapter adapter;

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DownloadManager.DOWNLOAD_PROGRESS.equals(intent.getAction())) {
                // Progress broadcasts come often, so they refresh the shown progress without
                // reading the database.
                adapter.updateDownloadProgress();
            } else {
                // The download's start shows its row as downloading; its end shows the stored state.
                adapter.updateList(PurchasedBooksDataManager.getInstance().getPurchasedBooks(context));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerViewExtended recyclerView = new RecyclerViewExtended(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MyBooksAdapter(this, PurchasedBooksDataManager.getInstance().getPurchasedBooks(this), recyclerView);
        recyclerView.setAdapter(adapter);
        setContentView(recyclerView);
        IntentFilter filter = new IntentFilter(DownloadManager.DOWNLOAD_STATE);
        filter.addAction(DownloadManager.DOWNLOAD_PROGRESS);
        // Registration follows the adapter's creation, because the receiver uses the adapter on
        // every broadcast.
        registerReceiver(downloadReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops broadcasts from reaching a screen that is
        // going away.
        unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }
}
