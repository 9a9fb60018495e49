package org.jpedal.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging for the library and the PDF code, written through java.util.logging (logger "org.jpedal")
 */
public final class LogWriter {

    private static final Logger LOGGER = Logger.getLogger("org.jpedal");

    /** true when messages of writeLog are written */
    public static boolean isLogging = LOGGER.isLoggable(Level.INFO);

    /** true when debug output is wanted (-Dorg.jpedal.debug=true) */
    public static boolean debugEnabled = Boolean.getBoolean("org.jpedal.debug");

    private LogWriter() {
    }

    public static void writeLog(final String message) {
        if (isLogging) {
            LOGGER.info(message);
        }
    }

    public static void writeLog(final Throwable e) {
        if (isLogging) {
            LOGGER.log(Level.INFO, e.toString(), e);
        }
    }

    public static void error(final Throwable e, final String message) {
        LOGGER.log(Level.SEVERE, message, e);
    }
}
