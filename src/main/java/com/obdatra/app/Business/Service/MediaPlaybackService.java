/*
 * Plays a book's chapters through one MediaPlayer owned by a bound service. startBook or
 * playChapter resets the player, prepares a chapter asynchronously and sends START_CHAPTER.
 * onPrepared then seeks to the stored position and sends AUDIO_PREPARED, but sound starts only
 * when setupAudioManager is called. When a chapter ends, the next one is prepared from its start;
 * after the last one, lastChapterFinished is set and audio focus is given back. Screens follow all
 * this through the broadcasts and read state through the binder.
 */
package com.obdatra.app.Business.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.obdatra.app.Model.Constants.AppConfig;
import com.obdatra.app.Model.CustomObjects.ChapterObject;
import com.obdatra.app.Model.CustomObjects.PurchasedBookObject;
import com.obdatra.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.virtuosoitech.logger.Business.Logger;

import java.io.IOException;

/**
 * Plays a book's chapters one after another: the downloaded files, or the server's for a book that
 * is not downloaded. Tells the player screen through broadcasts.
 */
public class MediaPlaybackService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        AudioManager.OnAudioFocusChangeListener {

    public static final String AUDIO_PREPARED = "com.obdatra.selfhelp.AUDIO_PREPARED";
    public static final String AUDIO_TOGGLE = "com.obdatra.selfhelp.AUDIO_TOGGLE";
    public static final String START_CHAPTER = "com.obdatra.selfhelp.START_CHAPTER";

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private PurchasedBookObject book;
    /**
     * Milliseconds to seek to once the pending prepare finishes; 0 means start from the beginning.
     */
    private int startPosition;
    private boolean lastChapterFinished;

    /**
     * Handed out by onBind, so a client in the same process can call the service's methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public MediaPlaybackService getService() {
            return MediaPlaybackService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        mediaPlayer.release();
        // Cleared only when the manager still holds this instance, so a newer service it was given
        // is kept.
        if (MediaPlaybackServiceManager.getInstance().getService() == this) {
            MediaPlaybackServiceManager.getInstance().setService(null);
        }
        super.onDestroy();
    }

    public PurchasedBookObject getBook() {
        return book;
    }

    /** Makes the book the player's and prepares it where it was left, or at its first chapter. */
    public void startBook(PurchasedBookObject book) {
        this.book = book;
        int chapter = SharedPreferenceManager.getInstance().getSavedChapter(this, book.getServerId());
        int position = SharedPreferenceManager.getInstance().getSavedPosition(this, book.getServerId());
        // A stored index past the end, such as 5 for a book of 5 chapters, restarts the book at
        // chapter 0 from 0 ms.
        if (chapter >= book.getChapterList().size()) {
            chapter = 0;
            position = 0;
        }
        playChapter(chapter, position);
    }

    /** Prepares the chapter at the index, to start at the position in milliseconds. */
    public void playChapter(int index, int position) {
        lastChapterFinished = false;
        book.setCurrentChapter(index);
        startPosition = position;
        // The index must lie within the chapter list, or get throws before the player is touched.
        ChapterObject chapter = book.getChapterList().get(index);
        try {
            // reset returns the player to its idle state, the only state in which setDataSource
            // may be called, whatever chapter came before.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(book.isDownloaded() ? AppConfig.getChapterPath(this, book.getServerId(), chapter)
                    : AppConfig.getChapterUrl(book.getServerId(), chapter));
            // Returns at once; onPrepared runs when the file or stream is ready. A failed
            // setDataSource is logged, and START_CHAPTER is still sent.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Logger.getInstance().write(Logger.LogLevel.Error, "MediaPlaybackService", "playChapter", e.getMessage(), e.getStackTrace());
        }
        sendBroadcast(new Intent(START_CHAPTER));
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        if (startPosition > 0) {
            player.seekTo(startPosition);
        }
        sendBroadcast(new Intent(AUDIO_PREPARED));
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // The book's current chapter is the one that just ended. The next is prepared at position
        // 0 and plays only once setupAudioManager is called.
        int next = book.getCurrentChapter() + 1;
        if (next < book.getChapterList().size()) {
            playChapter(next, 0);
        } else {
            lastChapterFinished = true;
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
            sendBroadcast(new Intent(START_CHAPTER));
        }
    }

    public boolean isLastChapterFinished() {
        return lastChapterFinished;
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    /** Takes audio focus and plays. */
    public void setupAudioManager() {
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mediaPlayer.start();
        // Screens tell a start from a pause by the action extra: 2 here, and 3 in
        // removeAudioManager.
        sendBroadcast(new Intent(AUDIO_TOGGLE).putExtra("action", 2));
    }

    /** Pauses and gives audio focus back. */
    public void removeAudioManager() {
        mediaPlayer.pause();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        sendBroadcast(new Intent(AUDIO_TOGGLE).putExtra("action", 3));
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Every focus-loss code is negative, whether the loss is lasting, passing or allows
        // ducking, so each of them pauses playback.
        if (focusChange < 0 && mediaPlayer.isPlaying()) {
            removeAudioManager();
        }
    }

    /** Stores the chapter and position for the book, where its next start resumes. */
    public void saveMediaPlayerState(long serverId) {
        // The player reports the position in milliseconds, and it is stored under the id passed in
        // rather than the held book's id.
        SharedPreferenceManager.getInstance().savePlayerState(this, serverId, book.getCurrentChapter(), mediaPlayer.getCurrentPosition());
    }
}
