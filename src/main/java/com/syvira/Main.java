/*
 * Starts the desktop application. It applies the FlatLaf dark look, then on the Swing event thread
 * it creates two Desktop folders and shows a WelcomeScreen. It then prepares the data directory
 * and logging, builds the AppStore and the SyviRaFrame, and shows that frame three seconds later.
 * If the data directory cannot be prepared, an error dialog is shown and no store or main window
 * is created. On Windows each new folder also gets an icon through an ICO file and a desktop.ini.
 */
package com.syvira;

import com.formdev.flatlaf.FlatDarkLaf;
import com.syvira.store.AppStore;
import com.syvira.ui.SyviRaFrame;
import com.syvira.ui.WelcomeScreen;
import com.syvira.util.AppLogger;
import com.syvira.util.AppPaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class Main {
    public static void main(String[] args) {
        FlatDarkLaf.setup();
        // Everything below runs on the event dispatch thread, so the default locale is set before
        // any window is built.
        SwingUtilities.invokeLater(() -> {
            Locale.setDefault(Locale.ENGLISH);
            ensureDesktopFolders();
            new WelcomeScreen();

            final Path dataDir;
            try {
                dataDir = AppPaths.prepareDataDir();
                AppLogger.configure(dataDir);
                AppLogger.info("Invoice Forge starting. Data directory: " + dataDir.toAbsolutePath());
            } catch (IOException ex) {
                AppLogger.error("Could not prepare Invoice Forge data folder", ex);
                JOptionPane.showMessageDialog(null, "Could not prepare Invoice Forge data folder:\n" + ex.getMessage(), "Invoice Forge", JOptionPane.ERROR_MESSAGE);
                return;
            }

            AppStore store = new AppStore(dataDir);
            // Default the export path to Desktop/Invoice-Forge Export only when no export path is set yet.
            if (store.settings.exportPath == null || store.settings.exportPath.isBlank()) {
                Path desktopExport = desktopPath("Invoice-Forge Export");
                if (desktopExport != null) {
                    store.settings.exportPath = desktopExport.toAbsolutePath().toString();
                    store.saveAll();
                }
            }
            SyviRaFrame frame = new SyviRaFrame(store);
            AppLogger.info("Main window created.");

            // A one-shot 3000 ms Swing timer. The frame is already built here; only its visibility
            // is delayed, and the callback runs on the event thread.
            Timer showMain = new Timer(3000, e -> frame.setVisible(true));
            showMain.setRepeats(false);
            showMain.start();
        });
    }

    private static void ensureDesktopFolders() {
        applyDesktopFolder("Invoice-Forge Inbox", "inboxlogo.png");
        applyDesktopFolder("Invoice-Forge Export", "exportlogo.png");
    }

    /**
     * Each step quietly stops at the first failure or unmet condition: no home directory, a folder
     * that cannot be created, a non-Windows system, an existing desktop.ini, or no icon PNG under
     * data/assets relative to the working directory. Because an existing desktop.ini is never
     * overwritten, a folder is decorated only once.
     */
    private static void applyDesktopFolder(String folderName, String iconPng) {
        Path folder = desktopPath(folderName);
        if (folder == null) return;
        try {
            Files.createDirectories(folder);
        } catch (Exception ignored) {
            return;
        }
        if (!isWindows()) return;
        Path desktopIni = folder.resolve("desktop.ini");
        if (Files.exists(desktopIni)) return;
        Path pngSource = Path.of("data", "assets", iconPng);
        if (!Files.isRegularFile(pngSource)) return;
        try {
            Path icoTarget = folder.resolve("SyviRaIcon.ico");
            writePngAsIco(pngSource, icoTarget);
            attrib(icoTarget, "+H", "+S");
            String ini = "[.ShellClassInfo]\r\nIconFile=SyviRaIcon.ico\r\nIconIndex=0\r\n";
            Files.writeString(desktopIni, ini, java.nio.charset.StandardCharsets.UTF_8);
            attrib(desktopIni, "+H", "+S");
            // Windows Explorer reads desktop.ini only in folders marked read-only. The ini and
            // icon files are hidden and system so they stay out of view.
            attrib(folder, "+R");
        } catch (Exception ignored) {
        }
    }

    /**
     * Wraps the unchanged PNG bytes in a one-image ICO file: a 6-byte header (reserved 0, type 1,
     * count 1) and one 16-byte entry, so the image starts at offset 22. A size byte of 0 means 256
     * in ICO. Sizes of 256 or more, or an unreadable image, are written as 0. Example: a 48×48 PNG
     * gives w=h=48 and a file of 22 plus the PNG length.
     */
    private static void writePngAsIco(Path png, Path ico) throws IOException {
        byte[] pngData = Files.readAllBytes(png);
        java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(png.toFile());
        int w = img != null && img.getWidth() < 256 ? img.getWidth() : 0;
        int h = img != null && img.getHeight() < 256 ? img.getHeight() : 0;
        int offset = 6 + 16;
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(offset + pngData.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        buf.putShort((short) 0).putShort((short) 1).putShort((short) 1);
        buf.put((byte) w).put((byte) h).put((byte) 0).put((byte) 0);
        buf.putShort((short) 1).putShort((short) 32);
        buf.putInt(pngData.length).putInt(offset);
        buf.put(pngData);
        Files.write(ico, buf.array());
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    private static void attrib(Path path, String... flags) {
        try {
            List<String> cmd = new ArrayList<>();
            cmd.add("attrib");
            for (String f : flags) cmd.add(f);
            cmd.add(path.toAbsolutePath().toString());
            // Waits at most five seconds. Output is never read, and errors or timeouts are
            // ignored.
            new ProcessBuilder(cmd).redirectErrorStream(true).start().waitFor(5, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception ignored) {
        }
    }

    private static Path desktopPath(String folderName) {
        String home = System.getProperty("user.home");
        if (home == null) return null;
        return Path.of(home, "Desktop", folderName);
    }
}
