package com.syvira.util;

import com.syvira.export.ZUGFeRDInvoiceImporter;
import com.syvira.model.InboxItem;

import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

/**
 * Background watcher that monitors a directory for new or modified files.
 *
 * Files that look like ZUGFeRD invoices are turned into inbox items and
 * reported via the onDetected callback; other files are ignored.
 *
 * The watcher uses Java NIO WatchService for filesystem monitoring
 * and runs on a daemon thread that stops when the application exits.
 */
public final class InboxWatcher {

    private final Path watchDir;
    private final Consumer<InboxItem> onDetected;
    private final Consumer<String> onError;
    private final Predicate<String> isAlreadyTracked;
    private volatile boolean running = false;
    private Thread watchThread;
    private WatchService watchService;

    /**
     * @param watchDir        directory to monitor
     * @param onDetected      called with a new InboxItem when a ZUGFeRD PDF is found
     * @param onError         called with a message when a file cannot be imported
     * @param isAlreadyTracked predicate to skip files already in the inbox
     */
    public InboxWatcher(Path watchDir,
                        Consumer<InboxItem> onDetected,
                        Consumer<String> onError,
                        Predicate<String> isAlreadyTracked) {
        this.watchDir = watchDir;
        this.onDetected = onDetected;
        this.onError = onError;
        this.isAlreadyTracked = isAlreadyTracked;
    }

    /** Start watching in a background daemon thread. Safe to call multiple times. */
    public synchronized void start() {
        // A second call while running does nothing.
        if (running) return;
        if (!Files.isDirectory(watchDir)) {
            // If creation fails, running stays false, so a later start can retry.
            try { Files.createDirectories(watchDir); } catch (Exception ex) { return; }
        }
        // Set before the thread starts so that watchLoop's first check sees true.
        running = true;
        // First do an initial scan for existing files
        scanExisting();
        // Then start watching for new files
        watchThread = new Thread(this::watchLoop, "InboxWatcher");
        watchThread.setDaemon(true);
        watchThread.start();
    }

    /** Scan existing files in the watch directory on startup. */
    public void scanExisting() {
        if (!Files.isDirectory(watchDir)) return;
        try (Stream<Path> stream = Files.list(watchDir)) {
            stream
                .filter(ZUGFeRDInvoiceImporter::looksLikeZUGFeRD)
                .filter(Files::isRegularFile)
                .forEach(this::processFile);
        } catch (Exception ex) {
            System.err.println("[InboxWatcher] scanExisting error: " + ex.getMessage());
        }
    }

    /** Stop watching and release resources. */
    public synchronized void stop() {
        running = false;
        if (watchService != null) {
            try { watchService.close(); } catch (Exception ignored) {}
        }
        if (watchThread != null) {
            watchThread.interrupt();
        }
    }

    private void watchLoop() {
        try {
            // Created on the watcher thread. If stop() runs before this assignment, it finds null,
            // and the cleared running flag ends the loop, whose finally closes the service.
            watchService = FileSystems.getDefault().newWatchService();
            watchDir.register(watchService,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_MODIFY);

            while (running) {
                WatchKey key;
                try {
                    key = watchService.take();
                } catch (ClosedWatchServiceException | InterruptedException ex) {
                    break;
                }

                for (WatchEvent<?> rawEvent : key.pollEvents()) {
                    // OVERFLOW means events were dropped. Files missed that way are picked up only
                    // by scanExisting on a later start.
                    if (rawEvent.kind() == StandardWatchEventKinds.OVERFLOW) continue;

                    @SuppressWarnings("unchecked")
                    WatchEvent<Path> event = (WatchEvent<Path>) rawEvent;
                    Path rel = event.context();
                    // The event context is relative to the watched directory.
                    Path full = watchDir.resolve(rel);

                    if (!ZUGFeRDInvoiceImporter.looksLikeZUGFeRD(full)) continue;

                    // Small delay to ensure the file is fully written before reading
                    try { Thread.sleep(800); } catch (InterruptedException e) { break; }

                    processFile(full);
                }

                // Without reset the key receives no further events. It returns false once the
                // directory can no longer be watched.
                if (!key.reset()) break;
            }
        } catch (Exception ex) {
            System.err.println("[InboxWatcher] Error: " + ex.getMessage());
        } finally {
            // However the loop ends, its service is closed and running is cleared, so a later
            // start() watches again; a loop that a newer start() replaced leaves that one alone.
            synchronized (this) {
                if (watchThread == Thread.currentThread()) stop();
            }
        }
    }

    private void processFile(Path file) {
        if (!Files.isRegularFile(file)) return;
        String absPath = file.toAbsolutePath().toString();
        // Deduplicates by absolute path, so repeated MODIFY events for an already-tracked file are
        // ignored.
        if (isAlreadyTracked.test(absPath)) return; // Already in inbox

        try {
            // Importing runs on the caller's thread, while both callbacks always run on the event
            // thread.
            InboxItem item = ZUGFeRDInvoiceImporter.createInboxItem(file);
            SwingUtilities.invokeLater(() -> onDetected.accept(item));
        } catch (Exception ex) {
            String msg = file.getFileName() + ": " + ex.getMessage();
            SwingUtilities.invokeLater(() -> onError.accept(msg));
        }
    }
}
