/*
 * Tests the purchased-books screen against the library server with four books stored. Book 1 has a
 * shop link and icon, book 2 is re-saved at version 2 so it reads as updated, book 3 is plain, and
 * the server does not have book 99. Each test opens the screen through open, optionally with one
 * chapter of book 1 stored so that it counts as downloaded. It then taps row buttons and checks
 * files, database state, started activities and toasts. The tall screen qualifier lets all four
 * rows and the ad row lay out at once.
 */
package com.obdatra.app.UI.MyBooks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.obdatra.app.Business.Downloader.DownloadManager;
import com.obdatra.app.Model.Constants.AppConfig;
import com.obdatra.app.Model.CustomObjects.ChapterObject;
import com.obdatra.app.Model.CustomObjects.PurchasedBookObject;
import com.obdatra.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.obdatra.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.obdatra.app.R;
import com.obdatra.app.TestLibrary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Rows 0 to 3: book 1 (a shop link), 2 (updated; no chapters on the server), 3, and 99 (not on the server). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class MyBooksTest {

    private final PurchasedBooksDataManager database = PurchasedBooksDataManager.getInstance();
    private MyBooksActivity activity;
    private RecyclerView list;

    @Before
    public void storeBooks() throws Exception {
        TestLibrary.start();
        // Built but not set up, only to provide a Context for the database and book paths before
        // the real screen opens.
        activity = Robolectric.buildActivity(MyBooksActivity.class).get();
        // Book 1's stored icon path points at this file, which is copied in below so that it
        // really exists.
        File icon = new File(AppConfig.getBookPath(activity, 1), "affiliate.png");
        for (int id : new int[]{1, 2, 3, 99}) {
            // All four books are saved at version 1, with cover URLs on the server. Only book 1
            // gets a shop link and icon path.
            database.savePurchasedBook(activity, new PurchasedBookObject(id, "Book " + id, "Author " + id, "http://library.example/api/media/" + id + "/cover.png",
                    1, id == 1 ? "https://shop.example/book1" : "", id == 1 ? icon.getPath() : ""));
        }
        // Re-saving book 2 at version 2 marks it as updated, which the update test relies on.
        database.savePurchasedBook(activity, new PurchasedBookObject(2, "Book 2", "Author 2", "", 2, "", ""));
        icon.getParentFile().mkdirs();
        Files.copy(new File("src/main/res/drawable/app_icon_default.png").toPath(), icon.toPath());
    }

    /**
     * With bookOneDownloaded, chapter 11 of book 1 is saved at version 1 before the screen opens,
     * so the list reads book 1 as downloaded.
     */
    private void open(boolean bookOneDownloaded) throws Exception {
        if (bookOneDownloaded) {
            ChapterObject chapter = new ChapterObject();
            chapter.setServerId(11);
            ArrayList<ChapterObject> chapters = new ArrayList<>();
            chapters.add(chapter);
            database.saveChapters(activity, 1, chapters, 1);
        }
        activity = Robolectric.setupActivity(MyBooksActivity.class);
        list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Position 4 is the ad row after the four books, so once its holder exists every row is
        // laid out.
        TestLibrary.idleUntil(() -> list.findViewHolderForAdapterPosition(4) != null);
    }

    private View row(int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private void assertToast(int message) {
        // Only the latest toast is compared, against the text of the given string resource.
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listShowsTheBooksByAuthorWithAnAdRow() throws Exception {
        open(false);
        // Four books and one ad row make 5 items, so this list has no loading row.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("By Author 1", ((TextView) row(0, R.id.txtMyBooksAuthorName)).getText().toString());
        assertEquals(1, ((AdView) list.findViewHolderForAdapterPosition(4).itemView).getChildCount());
    }

    @Test
    public void downloadFetchesTheChaptersAndTheCoverOfThatBook() throws Exception {
        open(false);
        List<String> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter(DownloadManager.DOWNLOAD_STATE);
        filter.addAction(DownloadManager.DOWNLOAD_PROGRESS);
        // Records row 2's progress text on every download broadcast, to check what the user would
        // see at each step.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The next frame on a device, in new rows as after a scroll.
                list.setAdapter(list.getAdapter());
                // Measures and lays out again at the same size, so the rebound row shows its
                // current text.
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(0, 0, list.getWidth(), list.getHeight());
                progress.add(((TextView) row(2, R.id.txtMyBooksDownloadProgress)).getText().toString());
            }
        }, filter);
        // Row 2 is book 3, whose server chapters are 31 and 32.
        row(2, R.id.circleImgDownload).performClick();
        File cover = new File(AppConfig.getBookPath(activity, 3), "3.png");
        // Waits for two things: the database reads book 3 as downloaded, and its local image path
        // points at 3.png in the book folder.
        TestLibrary.idleUntil(() -> database.getBookWithChaptersById(activity, 3).isDownloaded() && cover.getPath().equals(database.getBookWithChaptersById(activity, 3).getLocalImageUrl()));

        // Chapter files are saved under the chapter's server id with no extension. File 32 holds
        // all 20000 bytes that the server serves.
        assertEquals(20000, new File(AppConfig.getBookPath(activity, 3), "32").length());
        assertTrue(cover.exists());
        // Book 1's local image stays empty, so only the downloaded book gets a local cover.
        assertEquals("", database.getBookWithChaptersById(activity, 1).getLocalImageUrl());
        // The last chapter at full progress reads 2/2 - 100%, after the download chapter label.
        assertTrue(progress.contains(activity.getString(R.string.download_chapter) + " 2/2 - 100%"));
        // Once the book is downloaded, the row shows play and hides download.
        assertEquals(View.VISIBLE, row(2, R.id.circleImgPlay).getVisibility());
        assertEquals(View.GONE, row(2, R.id.circleImgDownload).getVisibility());
    }

    @Test
    public void updateWithNoChaptersStoresTheServerVersion() throws Exception {
        open(false);
        assertTrue(database.getBookWithChaptersById(activity, 2).isUpdated());
        row(1, R.id.circleImgUpdate).performClick();
        // The server lists no chapters for book 2. Updating still clears the updated flag by
        // storing the server's version, and a toast reports that there were no chapters.
        TestLibrary.idleUntil(() -> !database.getBookWithChaptersById(activity, 2).isUpdated());
        assertToast(R.string.purchased_books_update_no_chapters);
    }

    @Test
    public void deleteConfirmedRemovesTheFolderAndTheChapters() throws Exception {
        open(true);
        row(0, R.id.circleImgDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the posted work, so the deletion and its toast finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // The whole book folder goes, including the shop icon copied in during setup.
        assertFalse(new File(AppConfig.getBookPath(activity, 1)).exists());
        assertFalse(database.getBookWithChaptersById(activity, 1).isDownloaded());
        assertToast(R.string.MyBooks_remove_success);
    }

    @Test
    public void playOpensThePlayerWithADownloadedOrAStreamedBook() throws Exception {
        open(true);
        // A downloaded book opens the player at once, with reset and its stored chapter list.
        row(0, R.id.circleImgPlay).performClick();
        Intent downloaded = shadowOf(activity).getNextStartedActivity();
        assertTrue(downloaded.getBooleanExtra("reset", false));
        assertEquals(1, ((PurchasedBookObject) downloaded.getSerializableExtra("book")).getChapterList().size());

        // Book 3 has no stored chapters, so the player starts only after its chapter list comes
        // from the server, hence the wait.
        row(2, R.id.circleImgPlay).performClick();
        TestLibrary.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        PurchasedBookObject streamed = (PurchasedBookObject) shadowOf(activity).getNextStartedActivity().getSerializableExtra("book");
        // The chapter names come from the server's properties file for book 3.
        assertEquals("Chapter two of 3", streamed.getChapterList().get(1).getChapterName());
    }

    @Test
    public void shopOpensTheLink() throws Exception {
        open(false);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/book1"));
        // A resolver entry for the view intent, so the package manager finds an activity to handle
        // the shop link.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        // Book 3 has no shop link, so its shop button is gone.
        assertEquals(View.GONE, row(2, R.id.circleImgShop).getVisibility());
        row(0, R.id.circleImgShop).performClick();
        // Only the URI is compared; the started intent carries book 1's link.
        assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void refusalsAndErrorsAreToldToTheUser() throws Exception {
        open(false);
        // With book 3 as the player's book, both update and delete refuse it.
        SharedPreferenceManager.getInstance().setCurrentBook(activity, 3);
        row(2, R.id.circleImgUpdate).performClick();
        assertToast(R.string.purchased_book_cant_update);
        row(2, R.id.circleImgDelete).performClick();
        assertToast(R.string.purchased_book_cant_delete);

        // The server does not have book 99, so its download ends in the server error toast.
        row(3, R.id.circleImgDownload).performClick();
        TestLibrary.idleUntil(() -> activity.getString(R.string.error_server).equals(ShadowToast.getTextOfLatestToast()));

        // The downloading flag on its own blocks a new download, even though nothing is running.
        SharedPreferenceManager.getInstance().setDownloading(activity, true);
        row(0, R.id.circleImgDownload).performClick();
        assertToast(R.string.purchased_activity_download_progress);

        // With no active network the device counts as offline, so once the flag is cleared the
        // download is refused for that reason instead.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SharedPreferenceManager.getInstance().setDownloading(activity, false);
        row(0, R.id.circleImgDownload).performClick();
        assertToast(R.string.download_unable);
    }
}
