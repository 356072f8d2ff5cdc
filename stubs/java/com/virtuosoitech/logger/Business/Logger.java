// Stand-in for the outside logger library: written from its callers in this app.
package com.virtuosoitech.logger.Business;

import android.util.Log;

/** Writes the app's log lines to android.util.Log, tagged with the class and method. */
public class Logger {

    public enum LogLevel { Info, Error }

    private static final Logger instance = new Logger();

    public static Logger getInstance() {
        return instance;
    }

    public void write(LogLevel level, String className, String method, String message) {
        write(level, className, method, message, null);
    }

    public void write(LogLevel level, String className, String method, String message, StackTraceElement[] stackTrace) {
        Log.println(level == LogLevel.Error ? Log.ERROR : Log.INFO, className, method + ": " + message);
    }
}
