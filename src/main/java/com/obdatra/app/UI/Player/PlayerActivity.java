/*
 * Hosts the player screen over the media playback service, which it both starts and binds. Once
 * bound, the connection hands the service to the shared service manager, then picks what to play,
 * and only then adds the audio fragment. With the reset extra, the book extra becomes the current
 * book in preferences and is started. Without it, the service keeps its book; if it has none, it
 * starts the book that the manager reports as current.
 */
package com.obdatra.app.UI.Player;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;

import com.obdatra.app.Business.Service.MediaPlaybackService;
import com.obdatra.app.Business.Service.MediaPlaybackServiceManager;
import com.obdatra.app.Model.CustomObjects.PurchasedBookObject;
import com.obdatra.app.Model.SharedPreferenceAccess.SharedPreferenceManager;

/**
 * Holds the player screen. With "reset" the given "book" becomes the player's book; without it the
 * current book goes on.
 */
public class PlayerActivity extends AppCompatActivity {

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            MediaPlaybackService service = ((MediaPlaybackService.LocalBinder) binder).getService();
            MediaPlaybackServiceManager.getInstance().setService(service);
            // A reset calls startBook even when the service already has a book.
            if (getIntent().getBooleanExtra("reset", false)) {
                PurchasedBookObject book = (PurchasedBookObject) getIntent().getSerializableExtra("book");
                // The book is stored as current before it starts, so the preference and the
                // playing book agree. The book extra must be present whenever reset is true.
                SharedPreferenceManager.getInstance().setCurrentBook(PlayerActivity.this, book.getServerId());
                service.startBook(book);
            } else if (service.getBook() == null) {
                // This branch covers a service that was created fresh, for example after being
                // stopped, with no book loaded.
                service.startBook(MediaPlaybackServiceManager.getInstance().getCurrentBook(PlayerActivity.this));
            }
            // Added at once, so that its receivers are registered before the player is prepared.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, AudioFrag.newInstance(null, null)).commitNow();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference means the manager no longer hands out a service that has been
            // lost.
            MediaPlaybackServiceManager.getInstance().setService(null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MediaPlaybackService.class);
        // Started as well as bound, so the service stays alive after onDestroy unbinds it.
        startService(intent);
        bindService(intent, connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }
}
