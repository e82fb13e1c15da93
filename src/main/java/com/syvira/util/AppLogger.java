/*
 * Sets up file logging for the com.syvira logger tree. configure() adds an appending file handler
 * under the data directory once, and the static helpers log through that root logger.
 */
package com.syvira.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public final class AppLogger {
    private static final Logger ROOT = Logger.getLogger("com.syvira");
    /**
     * Set only after a successful setup, so a later call can retry a failed configure().
     */
    private static volatile boolean configured = false;
    /**
     * Relative default that logFile() reports until configure() succeeds.
     */
    private static Path logFile = Path.of("logs", "log.txt");

    private AppLogger() {}

    public static synchronized void configure(Path dataDir) {
        if (configured) return;
        try {
            Path logDir = dataDir.resolve("logs");
            Files.createDirectories(logDir);
            logFile = logDir.resolve("log.txt");
            // The true flag appends to an existing log instead of truncating it.
            FileHandler handler = new FileHandler(logFile.toString(), true);
            handler.setFormatter(new SimpleFormatter());
            handler.setLevel(Level.ALL);
            ROOT.addHandler(handler);
            // Keeps passing records to parent handlers, so output also reaches whatever the global
            // root logger writes to.
            ROOT.setUseParentHandlers(true);
            ROOT.setLevel(Level.ALL);
            configured = true;
            info("Logging started: " + logFile.toAbsolutePath());
        } catch (IOException ex) {
            ROOT.log(Level.WARNING, "Could not initialise file logger", ex);
        }
    }

    /**
     * Loggers for classes under com.syvira reach the file handler through the parent chain.
     * Loggers for other packages do not.
     */
    public static Logger logger(Class<?> type) {
        return Logger.getLogger(type.getName());
    }

    public static void info(String message) {
        ROOT.info(message);
    }

    public static void warn(String message) {
        ROOT.warning(message);
    }

    public static void error(String message, Throwable ex) {
        ROOT.log(Level.SEVERE, message, ex);
    }

    public static Path logFile() {
        return logFile;
    }
}
