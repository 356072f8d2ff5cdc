/*
 * Checks, with Robolectric's application context, how the purchased-books database derives a
 * book's downloaded and updated flags from stored versions and chapters. One test takes book 7
 * through a first save, a re-save at a higher version, a chapter save, a chapter delete, an image
 * update and a version change. It reads the record back after each step.
 */
package com.obdatra.app.Model;

import android.content.Context;

import com.obdatra.app.Model.CustomObjects.ChapterObject;
import com.obdatra.app.Model.CustomObjects.PurchasedBookObject;
import com.obdatra.app.Model.DatabaseAccess.PurchasedBooksDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final PurchasedBooksDataManager database = PurchasedBooksDataManager.getInstance();

    private PurchasedBookObject stored() {
        // Reads book 7 anew on each call, so every assertion sees the database rather than an
        // object held from before.
        return database.getBookWithChaptersById(context, 7);
    }

    private static ChapterObject chapter(long id, int order) {
        ChapterObject chapter = new ChapterObject();
        chapter.setServerId(id);
        chapter.setOrder(order);
        return chapter;
    }

    @Test
    public void downloadedAndUpdatedFollowTheStoredChaptersAndVersions() {
        assertNull(stored());
        database.savePurchasedBook(context, new PurchasedBookObject(7, "Book", "Author", "", 1, "", ""));
        assertFalse(stored().isDownloaded());
        assertFalse(stored().isUpdated());
        assertEquals("", stored().getLocalImageUrl());

        // Re-saving at version 3 after version 1 marks the book as updated, even though no
        // chapters are stored.
        database.savePurchasedBook(context, new PurchasedBookObject(7, "Book", "Author", "", 3, "", ""));
        assertTrue(stored().isUpdated());

        ArrayList<ChapterObject> chapters = new ArrayList<>();
        chapters.add(chapter(72, 1));
        chapters.add(chapter(71, 0));
        // Chapters saved with version 3 make the book downloaded and clear the updated flag. They
        // were given in order 1 then 0, yet the read-back lists order 0, id 71, first.
        database.saveChapters(context, 7, chapters, 3);
        assertTrue(stored().isDownloaded());
        assertFalse(stored().isUpdated());
        assertEquals(71, stored().getChapterList().get(0).getServerId());

        // Deleting the chapters clears downloaded and leaves an empty list, not null.
        database.deleteChaptersForBook(context, 7);
        assertFalse(stored().isDownloaded());
        assertEquals(0, stored().getChapterList().size());

        database.updateBookLocalImageUrl(context, 7, "/books/7/7.png");
        assertEquals("/books/7/7.png", stored().getLocalImageUrl());
        // Setting version 1, against the version 3 the chapters were saved with, marks the book
        // updated again.
        database.updateBookVersion(context, 7, 1);
        assertTrue(stored().isUpdated());
    }
}
