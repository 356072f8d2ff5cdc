/*
 * Holds a listing entry's fields, all fixed at construction; being Serializable lets it be placed
 * whole in an Intent extra or a Bundle.
 */
package com.obdatra.app.Model.CustomObjects;

import java.io.Serializable;

/**
 * A book of the store's listing.
 */
public class BookObject implements Serializable {

    private final long bookId;
    private final String bookName;
    private final String authorName;
    private final String bookImage;
    private final boolean purchased;

    public BookObject(long bookId, String bookName, String authorName, String bookImage, boolean purchased) {
        this.bookId = bookId;
        this.bookName = bookName;
        this.authorName = authorName;
        this.bookImage = bookImage;
        this.purchased = purchased;
    }

    public long getBookId() {
        return bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getBookImage() {
        return bookImage;
    }

    /**
     * Returns whatever the constructor was given; nothing here checks it against the stored
     * purchased books.
     */
    public boolean isPurchased() {
        return purchased;
    }
}
