/*
 * Logs one info and one error line, reads the file named by Logger.getTodayLogName as UTF-8, and
 * checks that each line appears as level letter, slash, tag, colon and text. It then calls
 * Logger.clearLogs and checks that the same file no longer exists.
 */
package com.zalrebex.zangi.core.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The log lines go to the day's file, which the settings tab's "remove logs" deletes. */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void linesAreWrittenToTodaysFileAndClearingRemovesIt() throws Exception {
        Logger.info("LoggerTest", "first line");
        Logger.error("LoggerTest", "second line");
        File today = new File(Logger.getTodayLogName());
        String text = new String(Files.readAllBytes(today.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("I/LoggerTest: first line"));
        assertTrue(text.contains("E/LoggerTest: second line"));

        Logger.clearLogs();
        assertFalse(today.exists());
    }
}
