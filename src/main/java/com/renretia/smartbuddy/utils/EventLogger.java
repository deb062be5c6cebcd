/*
 * Appends text lines to one log file per logger instance in the app's cache directory, using
 * external cache when available. getInstance builds the logger once, from the first context it
 * receives. Each appendLine call opens the file in append mode, writes one line and closes it.
 * LogEntry turns a parameter map plus a seconds timestamp into JSON through Gson.
 */
package com.renretia.smartbuddy.utils;

import android.content.Context;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

public class EventLogger {

    private File logFile = null;
    private static EventLogger instance = null;
    private EventLogger(Context context) {
        // getExternalCacheDir can return null, and the internal cache directory is then used.
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        // The name carries the creation time in milliseconds, so each process that creates the
        // logger writes to a new file.
        logFile = new File(cacheDir, "eventLogs_" + System.currentTimeMillis());
        if (!logFile.exists()) {
            logFile.getParentFile().mkdirs();
        }
    }

    public static EventLogger getInstance(Context context) {
        if (instance == null) {
            instance = new EventLogger(context);
        }
        return instance;
    }

    /**
     * Write errors are ignored, and the line is lost.
     */
    void appendLine(String text) {
        PrintWriter out = null;
        try {
            out = new PrintWriter(new BufferedWriter(new FileWriter(logFile, true)));
            out.println(text);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    static public class LogEntry {
        private int timestamp = 0;
        private HashMap<String, Object> params;

        LogEntry(HashMap<String, Object> params) {
            this.params = params;
            // Seconds since the epoch, narrowed to int.
            this.timestamp = (int)(System.currentTimeMillis() / 1000L);
        }

        @Override
        public String toString() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }
}
