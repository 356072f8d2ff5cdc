/*
 * Keeps a static reference to the playback service so any screen can reach it. When nothing is
 * playing, it falls back to the stored current book.
 */
package com.obdatra.app.Business.Service;

import android.content.Context;

import com.obdatra.app.Model.CustomObjects.PurchasedBookObject;
import com.obdatra.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.obdatra.app.Model.SharedPreferenceAccess.SharedPreferenceManager;

/**
 * Holds the bound playback service, and tells which book is the player's.
 */
public class MediaPlaybackServiceManager {

    private static final MediaPlaybackServiceManager instance = new MediaPlaybackServiceManager();

    private MediaPlaybackService service;

    public static MediaPlaybackServiceManager getInstance() {
        return instance;
    }

    public MediaPlaybackService getService() {
        return service;
    }

    public void setService(MediaPlaybackService service) {
        this.service = service;
    }

    /** The book being played, else the stored current book read from the database, else null. */
    public PurchasedBookObject getCurrentBook(Context context) {
        if (service != null && service.getBook() != null) {
            return service.getBook();
        }
        long serverId = SharedPreferenceManager.getInstance().getCurrentBook(context);
        // -1 marks that no book is stored; a book read from the database comes with its chapters
        // and with current chapter 0.
        return serverId == -1 ? null : PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, serverId);
    }

    public boolean isLastChapterFinished() {
        // False whenever no service is held.
        return service != null && service.isLastChapterFinished();
    }

    /** Plays the current book again from its first chapter. */
    public void replayBook(Context context) {
        // The service must be set before this call; as in playChapter, the first chapter is only
        // prepared, not started.
        service.playChapter(0, 0);
    }
}
