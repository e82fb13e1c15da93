package com.syvira.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/** Creates the Windows desktop shortcut that starts this program the way it is running now. */
public final class WindowsShortcut {
    private static final String TITLE = "Invoice Forge";

    private WindowsShortcut() {}

    /** True only on Windows with a Desktop folder in the user's home. */
    public static boolean isAvailable() {
        return System.getProperty("os.name", "").toLowerCase().contains("win") && Files.isDirectory(desktop());
    }

    /**
     * Writes Desktop/Invoice Forge.lnk through PowerShell and WScript.Shell: javaw.exe of the
     * running runtime, the running class path and main class, and the current working directory,
     * because data/ is read relative to it.
     */
    public static Path createDesktopShortcut() throws IOException, InterruptedException {
        Path lnk = desktop().resolve(TITLE + ".lnk");
        Path javaw = Path.of(System.getProperty("java.home"), "bin", "javaw.exe");
        String args = "-cp \"" + System.getProperty("java.class.path") + "\" com.syvira.Main";
        String script = "$s = (New-Object -ComObject WScript.Shell).CreateShortcut(" + quote(lnk.toString()) + ");"
                + "$s.TargetPath = " + quote(javaw.toString()) + ";"
                + "$s.Arguments = " + quote(args) + ";"
                + "$s.WorkingDirectory = " + quote(Path.of("").toAbsolutePath().toString()) + ";"
                + "$s.Save()";
        Process process = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-Command", script)
                .redirectErrorStream(true).start();
        // The wait is bounded like Main's attrib calls; a hanging shell is ended.
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IOException("PowerShell did not finish creating the shortcut.");
        }
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.exitValue() != 0 || !Files.isRegularFile(lnk)) {
            throw new IOException("Shortcut was not created (exit " + process.exitValue() + "): " + output);
        }
        return lnk;
    }

    private static Path desktop() {
        return Path.of(System.getProperty("user.home", ""), "Desktop");
    }

    /** A PowerShell single-quoted literal, in which a quote is written twice. */
    private static String quote(String value) {
        return "'" + value.replace("'", "''") + "'";
    }
}
