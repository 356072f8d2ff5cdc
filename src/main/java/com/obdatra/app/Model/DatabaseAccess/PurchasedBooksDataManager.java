/*
 * Keeps purchased books and their downloaded chapters in a two-table SQLite database, opened
 * through one helper tied to the application context. Every book read goes through SELECT_BOOKS,
 * whose last column counts the book's chapter rows, so readBook can derive downloaded and updated
 * without a second query. Books enter through savePurchasedBook and chapters only through
 * saveChapters, which swaps them in one transaction. The other methods each change one column of
 * one row.
 */
package com.obdatra.app.Model.DatabaseAccess;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obdatra.app.Model.CustomObjects.ChapterObject;
import com.obdatra.app.Model.CustomObjects.PurchasedBookObject;

import java.util.ArrayList;

/**
 * The purchased books and their downloaded chapters, in SQLite. A book is downloaded when it has
 * chapter rows, and updated when the server's version is newer than the one it was stored at.
 */
public class PurchasedBooksDataManager {

    private static final PurchasedBooksDataManager instance = new PurchasedBooksDataManager();
    /**
     * readBook's indexes fix the column order: 0 is id and 8 is icon, then 9 is the chapter count
     * from a correlated subquery.
     */
    private static final String SELECT_BOOKS = "SELECT id, name, author, image, local_image, version, server_version, link, icon, "
            + "(SELECT COUNT(*) FROM chapters WHERE book_id = books.id) FROM books";

    private Helper helper;

    public static PurchasedBooksDataManager getInstance() {
        return instance;
    }

    private static class Helper extends SQLiteOpenHelper {

        /**
         * The application context this helper was built for; it is checked to decide whether the
         * helper can be reused.
         */
        private final Context owner;

        Helper(Context context) {
            super(context, "purchased_books.db", null, 1);
            owner = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // local_image defaults to empty text, so a row inserted without it still reads back as
            // a non-null string.
            db.execSQL("CREATE TABLE books (id INTEGER PRIMARY KEY, name TEXT, author TEXT, image TEXT, local_image TEXT NOT NULL DEFAULT '', "
                    + "version INTEGER, server_version INTEGER, link TEXT, icon TEXT)");
            // The chapters table has no key; duplicate rows are kept out only because saveChapters
            // deletes a book's rows before inserting.
            db.execSQL("CREATE TABLE chapters (id INTEGER, book_id INTEGER, name TEXT, version INTEGER, ord INTEGER)");
        }

        /**
         * Nothing migrates; the helper only ever creates the schema at version 1.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Synchronized so all threads share one helper. A different application context closes the old
     * helper and opens a new one, and getWritableDatabase returns the same open database on later
     * calls.
     */
    private synchronized SQLiteDatabase database(Context context) {
        Context application = context.getApplicationContext();
        if (helper == null || helper.owner != application) {
            if (helper != null) {
                helper.close();
            }
            helper = new Helper(application);
        }
        return helper.getWritableDatabase();
    }

    private static String[] idArgument(long serverId) {
        return new String[]{String.valueOf(serverId)};
    }

    private static PurchasedBookObject readBook(Cursor cursor) {
        // serverVersion is filled from server_version; version, at index 5, is used only in the
        // comparison below.
        PurchasedBookObject book = new PurchasedBookObject(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                cursor.getInt(6), cursor.getString(7), cursor.getString(8));
        book.setLocalImageUrl(cursor.getString(4));
        // With version 3 and server_version 4 the book reads as updated; equal values read as not
        // updated.
        book.setUpdated(cursor.getInt(6) > cursor.getInt(5));
        book.setDownloaded(cursor.getInt(9) > 0);
        return book;
    }

    public ArrayList<PurchasedBookObject> getPurchasedBooks(Context context) {
        ArrayList<PurchasedBookObject> books = new ArrayList<>();
        // Books come ordered by id, each one without chapters.
        try (Cursor cursor = database(context).rawQuery(SELECT_BOOKS + " ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                books.add(readBook(cursor));
            }
        }
        return books;
    }

    /** The stored book with its chapters in order, or null for a book that is not stored. */
    public PurchasedBookObject getBookWithChaptersById(Context context, long serverId) {
        SQLiteDatabase db = database(context);
        PurchasedBookObject book;
        try (Cursor cursor = db.rawQuery(SELECT_BOOKS + " WHERE id = ?", idArgument(serverId))) {
            // An unknown id returns null before the chapter query runs.
            if (!cursor.moveToFirst()) {
                return null;
            }
            book = readBook(cursor);
        }
        // Chapters come sorted by ord, the order that playback follows.
        try (Cursor cursor = db.rawQuery("SELECT id, name, version, ord FROM chapters WHERE book_id = ? ORDER BY ord", idArgument(serverId))) {
            while (cursor.moveToNext()) {
                ChapterObject chapter = new ChapterObject();
                chapter.setServerId(cursor.getLong(0));
                chapter.setChapterName(cursor.getString(1));
                chapter.setVersion(cursor.getInt(2));
                chapter.setOrder(cursor.getInt(3));
                chapter.setBookServerId(serverId);
                book.getChapterList().add(chapter);
            }
        }
        return book;
    }

    /** Stores a book of the store's listing: a new one at its server version; a known one takes it as its server version. */
    public void savePurchasedBook(Context context, PurchasedBookObject book) {
        SQLiteDatabase db = database(context);
        ContentValues values = new ContentValues();
        values.put("server_version", book.getServerVersion());
        // update returns the number of rows changed. For a known book that is 1, and the book
        // keeps its name, image and stored version; 0 leads to a full insert.
        if (db.update("books", values, "id = ?", idArgument(book.getServerId())) == 0) {
            values.put("id", book.getServerId());
            values.put("name", book.getBookName());
            values.put("author", book.getAuthorName());
            values.put("image", book.getServerImageUrl());
            // A new book is stored at its server version too, so it does not read as updated until
            // the server's version rises: a book stored at 2 becomes updated when the listing says
            // 3.
            values.put("version", book.getServerVersion());
            values.put("link", book.getAffiliatedLink());
            values.put("icon", book.getAffiliatedIconLocalUrl());
            db.insert("books", null, values);
        }
    }

    /** Stores a finished download: its chapters replace the old ones, at the version given. */
    public void saveChapters(Context context, long serverId, ArrayList<ChapterObject> chapters, int version) {
        SQLiteDatabase db = database(context);
        // The delete, the inserts and the version change commit together, or none of them does if
        // any step throws.
        db.beginTransaction();
        try {
            // These helpers go through database(context), which returns the same open database, so
            // their changes join this transaction.
            deleteChaptersForBook(context, serverId);
            for (ChapterObject chapter : chapters) {
                ContentValues values = new ContentValues();
                values.put("id", chapter.getServerId());
                values.put("book_id", serverId);
                values.put("name", chapter.getChapterName());
                values.put("version", chapter.getVersion());
                values.put("ord", chapter.getOrder());
                db.insert("chapters", null, values);
            }
            updateBookVersion(context, serverId, version);
            // Without this mark, endTransaction rolls everything back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteChaptersForBook(Context context, long serverId) {
        database(context).delete("chapters", "book_id = ?", idArgument(serverId));
    }

    public void updateBookLocalImageUrl(Context context, long serverId, String localImageUrl) {
        ContentValues values = new ContentValues();
        values.put("local_image", localImageUrl);
        // An unknown id changes no row and raises nothing.
        database(context).update("books", values, "id = ?", idArgument(serverId));
    }

    public void updateBookVersion(Context context, long serverId, int version) {
        ContentValues values = new ContentValues();
        values.put("version", version);
        database(context).update("books", values, "id = ?", idArgument(serverId));
    }
}
