/*
 * Builds the on-device folder and file paths, and the server URL, for a book's chapters, all keyed
 * by server ids.
 */
package com.obdatra.app.Model.Constants;

import android.content.Context;

import com.obdatra.app.Model.CustomObjects.ChapterObject;

import java.io.File;

/**
 * Where the library server is, and where a book's files are kept on the device.
 */
public class AppConfig {

    public static final String SERVER_URL = "http://library.example/api/";

    public static String getBookPath(Context context, long serverId) {
        // For book 7 and chapter 42, the device file is books/7/42 under the files folder and the
        // server path is media/7/42 under the server URL; chapter files carry no extension.
        return context.getFilesDir() + File.separator + "books" + File.separator + serverId;
    }

    public static String getChapterPath(Context context, long bookServerId, ChapterObject chapter) {
        return getBookPath(context, bookServerId) + File.separator + chapter.getServerId();
    }

    /** The chapter's audio file on the library server. */
    public static String getChapterUrl(long bookServerId, ChapterObject chapter) {
        return SERVER_URL + "media/" + bookServerId + "/" + chapter.getServerId();
    }
}
