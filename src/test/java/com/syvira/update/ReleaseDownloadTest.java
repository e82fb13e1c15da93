package com.syvira.update;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.syvira.export.KositValidator;
import com.syvira.export.KositValidatorInstaller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** App update check and download, validator install, against a server on 127.0.0.1. */
class ReleaseDownloadTest {
    /**
     * The tests change these path-to-body routes between calls to make the server answer
     * differently.
     */
    private final Map<String, byte[]> routes = new HashMap<>();
    private HttpServer server;
    private String base;

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the system choose a free port, which base reads only after the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = routes.get(ex.getRequestURI().getPath());
            // A length of -1 sends the 404 with no body; otherwise the body length is declared
            // before writing.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() throws IOException {
        server.stop(0);
        System.clearProperty("syvira.updateUrl");
        System.clearProperty("syvira.githubUrl");
        System.clearProperty("syvira.githubApiUrl");
        // Installing writes into data/validator below the working directory, so it is removed to
        // keep a later check of KositValidator.isAvailable honest.
        deleteTree(Path.of("data", "validator"));
    }

    private static byte[] zip(String name, String content) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry(name));
            z.write(content.getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        return out.toByteArray();
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            // Reverse order deletes files before the directories holding them, because
            // Files.delete fails on a directory that is not empty.
            for (Path p : walk.sorted(java.util.Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    private void release(String tag) {
        // setup.exe is listed before app.zip, yet app.zip is what gets downloaded, so the
        // preferred asset is not simply the first one listed.
        routes.put("/latest", ("{\"tag_name\":\"" + tag + "\",\"assets\":["
                + "{\"name\":\"setup.exe\",\"browser_download_url\":\"" + base + "/dl/setup.exe\"},"
                + "{\"name\":\"app.zip\",\"browser_download_url\":\"" + base + "/dl/app.zip\"}]}").getBytes());
    }

    @Test
    void updateIsOfferedOnlyForANewerTagAndItsAssetIsDownloaded() throws Exception {
        // Without syvira.updateUrl, checkLatest throws an IOException.
        assertThrows(IOException.class, AppUpdater::checkLatest, "no address set");
        System.setProperty("syvira.updateUrl", base + "/latest");
        release("v1.10.0");
        routes.put("/dl/app.zip", "zip bytes".getBytes());
        AppUpdater.ReleaseInfo newer = AppUpdater.checkLatest();
        assertEquals("v1.10.0", newer.tagName());
        assertTrue(newer.updateAvailable());
        // The target directory does not exist yet; the download names the file after the asset.
        Path target = Files.createTempDirectory("updates").resolve("Invoice-Forge-Updates");
        AppUpdater.DownloadResult result = AppUpdater.downloadPreferredAsset(newer, target);
        assertEquals(target.resolve("app.zip"), result.file());
        assertEquals("zip bytes", Files.readString(result.file()));

        // Neither v1.1.0 nor 1.0.9, the latter without the v, counts as an update, while v1.10.0
        // did.
        for (String tag : new String[]{"v1.1.0", "1.0.9"}) {
            release(tag);
            assertFalse(AppUpdater.checkLatest().updateAvailable(), tag);
        }
        routes.remove("/latest");
        // The 404 from the removed route surfaces as an IOException.
        assertThrows(IOException.class, AppUpdater::checkLatest);
    }

    @Test
    void validatorIsInstalledFromServedZipsAndIncompleteZipsAreRefused() throws Exception {
        System.setProperty("syvira.githubUrl", base);
        System.setProperty("syvira.githubApiUrl", base);
        // These paths follow the GitHub release-download layout, served under base.
        String jarPath = "/itplr-kosit/validator/releases/download/v1.6.2/validator-1.6.2.zip";
        String configPath = "/itplr-kosit/validator-configuration-xrechnung/releases/download/v2026-01-31/xrechnung-3.0.2-validator-configuration-2026-01-31.zip";
        // The jar archive lacks the standalone jar, so installing fails and the validator stays
        // unavailable.
        routes.put(jarPath, zip("readme.txt", "no jar here"));
        routes.put(configPath, zip("scenarios.xml", "<scenarios/>"));
        assertThrows(IOException.class, KositValidatorInstaller::installOrUpdate);
        assertFalse(KositValidator.isAvailable());

        // With the jar at this path, the install directory holds it and a version file, and the
        // validator becomes available.
        routes.put(jarPath, zip("validator-1.6.2/validator-1.6.2-standalone.jar", "jar"));
        KositValidatorInstaller.InstallResult result = KositValidatorInstaller.installOrUpdate();
        assertTrue(Files.isRegularFile(result.installDir().resolve("validator-1.6.2/validator-1.6.2-standalone.jar")));
        assertTrue(Files.isRegularFile(result.installDir().resolve("invoice-forge-validator-version.txt")));
        assertTrue(KositValidator.isAvailable());

        // When the latest tags equal the installed ones, no update is reported; a newer validator
        // tag alone is enough for one.
        routes.put("/repos/itplr-kosit/validator/releases/latest", "{\"tag_name\":\"v1.6.2\"}".getBytes());
        routes.put("/repos/itplr-kosit/validator-configuration-xrechnung/releases/latest", "{\"tag_name\":\"v2026-01-31\"}".getBytes());
        assertFalse(KositValidatorInstaller.checkForUpdates().updateAvailable());
        routes.put("/repos/itplr-kosit/validator/releases/latest", "{\"tag_name\":\"v1.7.0\"}".getBytes());
        assertTrue(KositValidatorInstaller.checkForUpdates().updateAvailable());
    }
}
