/*
 * Keeps the app's small settings in one private preferences file, opened again through the Context
 * passed on every call, so the single shared instance holds no state of its own. Each write
 * applies asynchronously with apply(). A read straight after it on the same file sees the new
 * value, because the in-memory copy changes at once. Player state is kept per book, under keys
 * built by appending the book's server id to a fixed prefix.
 */
package com.obdatra.app.Model.SharedPreferenceAccess;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's small settings: whether a download runs, the player's book, and where the player
 * stopped in each book.
 */
public class SharedPreferenceManager {

    private static final SharedPreferenceManager instance = new SharedPreferenceManager();

    public static SharedPreferenceManager getInstance() {
        return instance;
    }

    private SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("obdatra", Context.MODE_PRIVATE);
    }

    public boolean isDownloading(Context context) {
        return preferences(context).getBoolean("downloading", false);
    }

    public void setDownloading(Context context, boolean downloading) {
        preferences(context).edit().putBoolean("downloading", downloading).apply();
    }

    /** The server id of the player's book, -1 when there is none. */
    public long getCurrentBook(Context context) {
        return preferences(context).getLong("currentBook", -1);
    }

    public void setCurrentBook(Context context, long serverId) {
        preferences(context).edit().putLong("currentBook", serverId).apply();
    }

    /**
     * Chapter and position go into one edit, so both keys change together. For server id 7 the
     * keys are chapter7 and position7.
     */
    public void savePlayerState(Context context, long serverId, int chapter, int position) {
        preferences(context).edit().putInt("chapter" + serverId, chapter).putInt("position" + serverId, position).apply();
    }

    /**
     * A book that was never saved reads as chapter 0 and position 0, which is the same as its
     * start.
     */
    public int getSavedChapter(Context context, long serverId) {
        return preferences(context).getInt("chapter" + serverId, 0);
    }

    public int getSavedPosition(Context context, long serverId) {
        return preferences(context).getInt("position" + serverId, 0);
    }
}
