/*
 * Builds a temporary library folder, starts the library server on it once per JVM, and offers a
 * purchase call and a wait that keeps the main looper running. start is synchronized and guarded
 * by started, so every test class can call it in its setup. idleUntil lets tests wait for
 * asynchronous results while work posted to the main looper still runs.
 */
package com.obdatra.app;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import library.LibraryServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the library server stand-in once on port 80 with books 1 to 12 of type 0: book n has
 * chapters n1 and n2 of 20 kB, but book 2 has none and is at version 2; book 1 has a shop link.
 */
public class TestLibrary {

    /**
     * Static, so it lasts for the whole JVM and stops a second call from starting another server
     * on the same port.
     */
    private static boolean started;

    public static synchronized void start() throws IOException {
        if (started) {
            return;
        }
        File library = Files.createTempDirectory("library").toFile();
        byte[] image = Files.readAllBytes(Paths.get("src/main/res/drawable/app_icon_default.png"));
        for (int id = 1; id <= 12; id++) {
            File book = new File(library, String.valueOf(id));
            book.mkdirs();
            // Book 2 gets version=2 and no chapter line, and every other book lists two chapters.
            // For id 3 these are 31 and 32, named Chapter one of 3 and Chapter two of 3. Only book
            // 1 gets an affiliatedLink.
            Files.writeString(new File(book, "book.properties").toPath(), "name=Book " + id + "\nauthor=Author " + id + "\ntype=0\n"
                    + (id == 2 ? "version=2" : "chapters=" + id + "1:Chapter one of " + id + "," + id + "2:Chapter two of " + id)
                    + (id == 1 ? "\naffiliatedLink=https://shop.example/book1" : ""));
            Files.write(new File(book, "cover.png").toPath(), image);
            Files.write(new File(book, "icon.png").toPath(), image);
            // Each chapter file is 20000 bytes, named by id and chapter number (31.mp3 and 32.mp3
            // for book 3), so a download test can check the size.
            Files.write(new File(book, id + "1.mp3").toPath(), new byte[20000]);
            Files.write(new File(book, id + "2.mp3").toPath(), new byte[20000]);
        }
        LibraryServer.start(library, 80);
        // Set only after the server starts, so a failed start leaves it false and a later call
        // tries again.
        started = true;
    }

    /** Buys the book through the stand-in's own call. */
    public static void purchase(long bookId) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://library.example/api/purchases/" + bookId).openConnection();
        connection.setRequestMethod("POST");
        // Asking for the response code is what sends the request. The code itself is not checked.
        connection.getResponseCode();
    }

    /** Runs the main looper, the clock moving on, until the condition holds (10 s at most). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses wall-clock time, while each pass moves the looper's clock on by 10 ms.
        // The short sleep gives other threads time to post their results.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }
}
