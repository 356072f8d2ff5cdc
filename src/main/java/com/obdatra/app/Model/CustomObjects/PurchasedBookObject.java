/*
 * Carries one row of the books table and, when loaded with chapters, its chapter list. The
 * download and playback code change its mutable flags and current chapter in place on this same
 * object. PurchasedBooksDataManager derives downloaded and updated from chapter rows and versions,
 * and DownloadManager sets both after a finished download.
 */
package com.obdatra.app.Model.CustomObjects;

import android.webkit.URLUtil;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A purchased book as stored on the device, with its download state and, when loaded, its
 * chapters and the player's chapter index.
 */
public class PurchasedBookObject implements Serializable {

    private final long serverId;
    private final String bookName;
    private final String authorName;
    private final String serverImageUrl;
    /**
     * The server's version as last stored; a finished download is saved at this version.
     */
    private final int serverVersion;
    private final String affiliatedLink;
    private final String affiliatedIconLocalUrl;
    /**
     * Starts empty to match the database column default, for books built before their image is
     * saved.
     */
    private String localImageUrl = "";
    private boolean downloaded;
    /**
     * True when the server's version is newer than the stored one.
     */
    private boolean updated;
    private boolean downloadInProgress;
    /**
     * Empty by default, so books from getPurchasedBooks have no chapters, and callers may add to
     * the returned list directly.
     */
    private ArrayList<ChapterObject> chapterList = new ArrayList<>();
    /**
     * Index into chapterList of the chapter the player holds; it is 0 until the playback service
     * sets it.
     */
    private int currentChapter;

    public PurchasedBookObject(long serverId, String bookName, String authorName, String serverImageUrl, int serverVersion, String affiliatedLink, String affiliatedIconLocalUrl) {
        this.serverId = serverId;
        this.bookName = bookName;
        this.authorName = authorName;
        this.serverImageUrl = serverImageUrl;
        this.serverVersion = serverVersion;
        this.affiliatedLink = affiliatedLink;
        this.affiliatedIconLocalUrl = affiliatedIconLocalUrl;
    }

    public long getServerId() {
        return serverId;
    }

    public String getBookName() {
        return bookName;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getServerImageUrl() {
        return serverImageUrl;
    }

    public int getServerVersion() {
        return serverVersion;
    }

    public String getAffiliatedLink() {
        return affiliatedLink;
    }

    public String getAffiliatedIconLocalUrl() {
        return affiliatedIconLocalUrl;
    }

    /** A shop link is shown only for a valid link with a local icon file path. */
    public boolean hasValidAffiliatedDetails() {
        // URLUtil.isValidUrl returns false for null or empty text, so only a link with a known
        // scheme and a non-empty icon path passes.
        return URLUtil.isValidUrl(affiliatedLink) && !affiliatedIconLocalUrl.isEmpty();
    }

    public String getLocalImageUrl() {
        return localImageUrl;
    }

    public void setLocalImageUrl(String localImageUrl) {
        this.localImageUrl = localImageUrl;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public void setDownloadInProgress(boolean downloadInProgress) {
        this.downloadInProgress = downloadInProgress;
    }

    public ArrayList<ChapterObject> getChapterList() {
        return chapterList;
    }

    public void setChapterList(ArrayList<ChapterObject> chapterList) {
        this.chapterList = chapterList;
    }

    public int getCurrentChapter() {
        return currentChapter;
    }

    public void setCurrentChapter(int currentChapter) {
        this.currentChapter = currentChapter;
    }
}
