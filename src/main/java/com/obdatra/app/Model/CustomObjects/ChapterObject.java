/*
 * Holds one chapter's fields as filled in from a database row. The chapter's server id names both
 * its file on the device and its path on the server.
 */
package com.obdatra.app.Model.CustomObjects;

import java.io.Serializable;

/**
 * A chapter of a book: one audio file on the library server.
 */
public class ChapterObject implements Serializable {

    private long serverId;
    private String chapterName;
    private int version;
    /**
     * Play order: chapters are read back sorted by this value, and the player steps through the
     * list in that order.
     */
    private int order;
    private long bookServerId;

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setBookServerId(long bookServerId) {
        this.bookServerId = bookServerId;
    }
}
