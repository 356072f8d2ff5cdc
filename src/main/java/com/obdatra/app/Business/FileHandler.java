/*
 * Creates folder trees and removes them recursively, through one shared instance.
 */
package com.obdatra.app.Business;

import java.io.File;

/**
 * Makes and removes the folders that hold a book's files.
 */
public class FileHandler {

    private static final FileHandler instance = new FileHandler();

    public static FileHandler getInstance() {
        return instance;
    }

    /** Makes the folder with its parents. */
    public boolean createDirectory(String path) {
        // mkdirs returns false when the folder already exists, as well as when it cannot be made.
        return new File(path).mkdirs();
    }

    /** Removes the folder with all that it holds. */
    public void deleteDirectory(String path) {
        delete(new File(path));
    }

    private void delete(File file) {
        // Children go first because a folder must be empty before it can be deleted; listFiles
        // returns null for a plain file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
