/*
 * Downloads the KoSIT validator release and the XRechnung configuration release as ZIP archives
 * from GitHub and unpacks both into one temporary directory beside the install directory. It
 * checks that a standalone validator jar and a scenarios.xml arrived, and only then replaces the
 * contents of data/validator and writes a version note. checkForUpdates separately asks the GitHub
 * releases API for the latest tag of each repository and compares them with the pinned constants.
 * Both paths read their base URLs from system properties on each call and share one HTTP client
 * that follows normal redirects.
 */
package com.syvira.export;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class KositValidatorInstaller {
    /**
     * The update check compares "v" plus this value with the latest validator release tag.
     */
    public static final String VALIDATOR_VERSION = "1.6.2";
    public static final String XRECHNUNG_CONFIG_VERSION = "3.0.2";
    /**
     * The configuration releases are tagged by this date, so the update check compares "v" plus
     * this value rather than the XRechnung version.
     */
    public static final String XRECHNUNG_CONFIG_DATE = "2026-01-31";

    /**
     * The download paths repeat the version constants above, so a version change must update the
     * matching URL as well.
     */
    private static final String VALIDATOR_ZIP = "/itplr-kosit/validator/releases/download/v1.6.2/validator-1.6.2.zip";
    private static final String CONFIG_ZIP = "/itplr-kosit/validator-configuration-xrechnung/releases/download/v2026-01-31/xrechnung-3.0.2-validator-configuration-2026-01-31.zip";
    /**
     * Relative path, resolved against the process working directory; its contents are wiped and
     * replaced on each successful install.
     */
    private static final Path INSTALL_DIR = Path.of("data", "validator");
    /**
     * The 20-second limit covers connecting only; each request sets its own overall timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(20))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * Captures the first tag_name string value from the raw JSON text without a JSON parser; the
     * first match in the body wins.
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("\"tag_name\"\\s*:\\s*\"([^\"]+)\"");

    private KositValidatorInstaller() {
    }

    public static InstallResult installOrUpdate() throws IOException, InterruptedException {
        Files.createDirectories(INSTALL_DIR);
        // For the relative data/validator the parent is the absolute data directory, so the
        // temporary directory is created beside the install directory.
        Path installParent = INSTALL_DIR.toAbsolutePath().normalize().getParent();
        if (installParent == null) {
            // Fallback when the install directory has no parent directory.
            installParent = Path.of(System.getProperty("java.io.tmpdir"));
        }
        Files.createDirectories(installParent);
        Path workDir = Files.createTempDirectory(installParent, "validator-install-");
        try {
            // Both archives unpack into the same directory, and unzip copies without replacing, so
            // a file path present in both archives makes the second unpack throw.
            downloadAndUnzip(url("syvira.githubUrl", "https://github.com", VALIDATOR_ZIP), workDir.resolve("validator.zip"), workDir);
            downloadAndUnzip(url("syvira.githubUrl", "https://github.com", CONFIG_ZIP), workDir.resolve("configuration.zip"), workDir);
            // Checked before anything is deleted, so a failed download or incomplete package
            // leaves the existing installation untouched.
            if (!containsRequiredFiles(workDir)) {
                throw new IOException("Downloaded KoSIT packages did not contain validator*.jar and scenarios.xml.");
            }
            // Cleared first because moveChildren uses Files.move without options, which fails when
            // the target name already exists.
            deleteChildren(INSTALL_DIR);
            moveChildren(workDir, INSTALL_DIR);
            Files.writeString(INSTALL_DIR.resolve("invoice-forge-validator-version.txt"), "KoSIT validator " + VALIDATOR_VERSION + System.lineSeparator() + "XRechnung " + XRECHNUNG_CONFIG_VERSION + " " + XRECHNUNG_CONFIG_DATE + System.lineSeparator());
            return new InstallResult(INSTALL_DIR.toAbsolutePath(), versionLabel() + " installed.");
        } finally {
            // Runs on success too; by then every child has been moved out, so only the empty work
            // directory is left to delete.
            deleteTreeIfExists(workDir);
        }
    }

    public static String versionLabel() {
        return "KoSIT " + VALIDATOR_VERSION + " / XRechnung " + XRECHNUNG_CONFIG_VERSION + " (" + XRECHNUNG_CONFIG_DATE + ")";
    }

    /**
     * Any network failure, non-2xx status or missing tag_name from either call propagates as
     * IOException, and no partial result is returned.
     */
    public static UpdateInfo checkForUpdates() throws IOException, InterruptedException {
        String validatorTag = latestTag(url("syvira.githubApiUrl", "https://api.github.com", "/repos/itplr-kosit/validator/releases/latest"));
        String configTag = latestTag(url("syvira.githubApiUrl", "https://api.github.com", "/repos/itplr-kosit/validator-configuration-xrechnung/releases/latest"));
        String localValidatorTag = "v" + VALIDATOR_VERSION;
        String localConfigTag = "v" + XRECHNUNG_CONFIG_DATE;
        // True when either tag differs: a latest validator tag of v1.6.3 against local v1.6.2
        // gives true even if the configuration tag matches.
        boolean updateAvailable = !(localValidatorTag.equals(validatorTag) && localConfigTag.equals(configTag));
        return new UpdateInfo(validatorTag, configTag, updateAvailable);
    }

    /** The base comes from the named setting (system property), read on every call. */
    private static URI url(String setting, String defaultBase, String path) {
        return URI.create(System.getProperty(setting, defaultBase) + path);
    }

    private static String latestTag(URI uri) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(20))
                .header("Accept", "application/vnd.github+json")
                .header("User-Agent", "Invoice-Forge")
                .GET()
                .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        // The client already follows redirects, so only a final non-2xx status arrives here, and
        // it is treated as failure.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IOException("GitHub update check failed (" + response.statusCode() + "): " + uri);
        }
        Matcher matcher = TAG_PATTERN.matcher(response.body());
        if (!matcher.find()) {
            throw new IOException("GitHub update check did not return a tag_name: " + uri);
        }
        return matcher.group(1);
    }

    private static void downloadAndUnzip(URI uri, Path zipFile, Path targetDir) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofMinutes(3))
                .header("User-Agent", "Invoice-Forge")
                .GET()
                .build();
        // The body streams straight into zipFile; even on an error status it is written there, and
        // the work directory cleanup removes it.
        HttpResponse<Path> response = HTTP.send(request, HttpResponse.BodyHandlers.ofFile(zipFile));
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IOException("Download failed (" + response.statusCode() + "): " + uri);
        }
        unzip(zipFile, targetDir);
        // Deleted so that moveChildren does not carry the archive itself into the install
        // directory.
        Files.deleteIfExists(zipFile);
    }

    private static void unzip(Path zipFile, Path targetDir) throws IOException {
        try (InputStream in = Files.newInputStream(zipFile); ZipInputStream zip = new ZipInputStream(in)) {
            Path root = targetDir.toAbsolutePath().normalize();
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // Normalising before the prefix test resolves "../" segments, so an entry that
                // would land outside targetDir is rejected before anything is written for it.
                Path out = root.resolve(entry.getName()).normalize();
                if (!out.startsWith(root)) {
                    throw new IOException("Unsafe ZIP entry: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    // Parents are created too, since an archive may list a file without a separate
                    // directory entry before it.
                    Files.createDirectories(out.getParent());
                    // Copies only the current entry's bytes; without REPLACE_EXISTING an already
                    // present file makes this throw.
                    Files.copy(zip, out);
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * Searches the whole tree at any depth for a file whose lower-cased name contains both
     * "validator" and "standalone" and ends in ".jar", and for a file named scenarios.xml in any
     * letter case.
     */
    private static boolean containsRequiredFiles(Path dir) throws IOException {
        try (Stream<Path> stream = Files.walk(dir)) {
            List<Path> files = stream.filter(Files::isRegularFile).toList();
            boolean hasJar = files.stream().anyMatch(p -> {
                String name = p.getFileName().toString().toLowerCase();
                return name.contains("validator") && name.contains("standalone") && name.endsWith(".jar");
            });
            boolean hasScenarios = files.stream().anyMatch(p -> p.getFileName().toString().equalsIgnoreCase("scenarios.xml"));
            return hasJar && hasScenarios;
        }
    }

    /**
     * Moves only top-level entries, each taking its subtree along; the target must not already
     * contain the same names.
     */
    private static void moveChildren(Path source, Path target) throws IOException {
        try (Stream<Path> stream = Files.list(source)) {
            for (Path child : stream.toList()) {
                Files.move(child, target.resolve(child.getFileName()));
            }
        }
    }

    /**
     * A missing or non-directory path is a no-op, and the directory itself is kept.
     */
    private static void deleteChildren(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> stream = Files.list(dir)) {
            for (Path child : stream.toList()) {
                deleteTreeIfExists(child);
            }
        }
    }

    private static void deleteTreeIfExists(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(path)) {
            // Reverse path order puts children before their parents, so every directory is empty
            // by the time it is deleted.
            for (Path child : stream.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(child);
            }
        }
    }

    public record InstallResult(Path installDir, String message) {
    }

    public record UpdateInfo(String validatorTag, String configurationTag, boolean updateAvailable) {
    }
}
