/*
 * Drives PlayerActivity under Robolectric against a real MediaPlaybackService, which is created
 * before each test and destroyed after it. Each test first seeds book 5 through play, whose fake
 * media sources each last one second. It then advances the paused main looper with idleFor so that
 * playback and UI updates run, and it checks the title, the chapter text and the play button's
 * icon. The tests expect the pause icon while audio plays and the play icon once it is paused or
 * finished.
 */
package com.obdatra.app.UI.Player;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obdatra.app.Business.Service.MediaPlaybackService;
import com.obdatra.app.Business.Service.MediaPlaybackServiceManager;
import com.obdatra.app.Model.Constants.AppConfig;
import com.obdatra.app.Model.CustomObjects.ChapterObject;
import com.obdatra.app.Model.CustomObjects.PurchasedBookObject;
import com.obdatra.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.obdatra.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.obdatra.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The host's part: the service is built here and handed to bindService; chapters last one second. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private ServiceController<MediaPlaybackService> service;
    private ActivityController<PlayerActivity> player;

    @Before
    public void registerService() {
        service = Robolectric.buildService(MediaPlaybackService.class).create();
        // Makes bindService for MediaPlaybackService connect with this instance's binder, so the
        // activity and the test share one service.
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, MediaPlaybackService.class), service.get().onBind(null));
    }

    @After
    public void stopService() {
        // Ends the service built in registerService before the next test builds a new one.
        service.destroy();
    }

    /** Opens the player with reset on book 5, chapters 51 and 52, downloaded or not. */
    private void play(boolean downloaded) {
        PurchasedBooksDataManager database = PurchasedBooksDataManager.getInstance();
        database.savePurchasedBook(application, new PurchasedBookObject(5, "Book 5", "Author 5", "", 1, "", ""));
        ArrayList<ChapterObject> chapters = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            ChapterObject chapter = new ChapterObject();
            chapter.setServerId(50 + i);
            chapter.setChapterName("Chapter " + i);
            chapters.add(chapter);
            String source = downloaded ? AppConfig.getChapterPath(application, 5, chapter) : AppConfig.getChapterUrl(5, chapter);
            // The 1000 ms duration and zero preparation delay make each chapter ready at once and
            // end one second after it starts. The source must match what the player loads: the
            // file path when downloaded, the stream URL otherwise.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        if (downloaded) {
            // Only a downloaded book has its chapters stored in the database.
            database.saveChapters(application, 5, chapters, 1);
        }
        PurchasedBookObject book = database.getBookWithChaptersById(application, 5);
        // The list is set on the loaded book as well, so the activity gets both chapters in either
        // case.
        book.setChapterList(chapters);
        // setup takes the activity through create, start and resume to visible, and the 50 ms idle
        // lets it bind and start playing.
        player = Robolectric.buildActivity(PlayerActivity.class, new Intent(application, PlayerActivity.class).putExtra("reset", true).putExtra("book", book)).setup();
        idleFor(50);
    }

    private static void idleFor(long millis) {
        // Runs the main-looper tasks due within the next millis of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) player.get().findViewById(id)).getText().toString();
    }

    private int icon() {
        // Compares the resource the current drawable was created from, which tells the play and
        // pause states apart.
        return shadowOf(((ImageButton) player.get().findViewById(R.id.ibtnPlay)).getDrawable()).getCreatedFromResId();
    }

    private void tap() {
        player.get().findViewById(R.id.ibtnPlay).performClick();
        idleFor(50);
    }

    @Test
    public void playerPlaysPausesGoesThroughTheChaptersAndReplays() {
        play(true);
        assertEquals("Book 5", text(R.id.txtTitle));
        assertEquals("Chapter 1", text(R.id.txtDescription));
        assertEquals(R.drawable.player_media_pause, icon());

        idleFor(300);
        // Sends the activity to the background and back while it plays, so the next tap acts on a
        // player restored from stop.
        player.pause().stop().restart().resume();
        tap();
        assertEquals(R.drawable.player_media_play, icon());
        // Pausing saves the position: about 50 ms after opening plus 300 here puts it past 300 ms.
        assertTrue(SharedPreferenceManager.getInstance().getSavedPosition(application, 5) >= 300);

        tap();
        // Chapter 1 had about 650 ms left, so within this second it ends and chapter 2 starts by
        // itself.
        idleFor(1000);
        assertEquals("Chapter 2", text(R.id.txtDescription));
        assertEquals(R.drawable.player_media_pause, icon());
        // This passes the end of chapter 2, the last one, so playback stops.
        idleFor(1100);
        assertEquals(R.drawable.player_media_play, icon());

        // A tap after the book has ended starts it again from chapter 1.
        tap();
        assertEquals("Chapter 1", text(R.id.txtDescription));
        assertEquals(R.drawable.player_media_pause, icon());
    }

    @Test
    public void aStreamedBookResumesWhereItWasLeft() {
        // Stores book 5 at chapter index 1, the second chapter, 500 ms in, before the player
        // opens.
        SharedPreferenceManager.getInstance().savePlayerState(application, 5, 1, 500);
        play(false);
        assertEquals("Chapter 2", text(R.id.txtDescription));
        tap();
        // The saved position is at least the restored 500 ms, so playback went on from there and
        // not from zero.
        assertTrue(SharedPreferenceManager.getInstance().getSavedPosition(application, 5) >= 500);

        // Restored before its service is back, the player takes no tap.
        MediaPlaybackServiceManager.getInstance().setService(null);
        // Makes bindService fail, so the recreated activity can get no service.
        shadowOf(application).declareComponentUnbindable(new ComponentName(application, MediaPlaybackService.class));
        player.recreate();
        tap();
        assertEquals("Book 5", text(R.id.txtTitle));
    }
}
