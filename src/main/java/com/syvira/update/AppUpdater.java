package com.syvira.update;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks the app's latest release, in GitHub's release JSON shape, at the address of the setting
 * syvira.updateUrl, and downloads the asset that fits the running system.
 */
public final class AppUpdater {
    /** The running version, as the header's update dialogs show it. */
    public static final String CURRENT_VERSION = "1.1.0";

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(20))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private AppUpdater() {}

    public static ReleaseInfo checkLatest() throws IOException, InterruptedException {
        String url = System.getProperty("syvira.updateUrl", "");
        if (url.isBlank()) {
            throw new IOException("No update address is set (system property syvira.updateUrl).");
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(20))
                .header("Accept", "application/vnd.github+json")
                .header("User-Agent", "Invoice-Forge")
                .GET()
                .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IOException("Update check failed (" + response.statusCode() + "): " + url);
        }
        JsonNode json = new ObjectMapper().readTree(response.body());
        String tag = json.path("tag_name").asText("");
        if (tag.isBlank()) throw new IOException("Update check did not return a tag_name: " + url);
        List<Asset> assets = new ArrayList<>();
        for (JsonNode asset : json.path("assets")) {
            assets.add(new Asset(asset.path("name").asText(), asset.path("browser_download_url").asText()));
        }
        return new ReleaseInfo(tag, isNewer(tag, CURRENT_VERSION), assets);
    }

    /**
     * Windows takes an .exe or .msi, other systems a .zip or .jar; without one of those the first
     * asset is taken.
     */
    public static DownloadResult downloadPreferredAsset(ReleaseInfo release, Path targetDir) throws IOException, InterruptedException {
        if (release.assets().isEmpty()) throw new IOException("Release " + release.tagName() + " has no download.");
        boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
        Asset chosen = release.assets().stream()
                .filter(a -> windows ? a.name().matches("(?i).*\\.(exe|msi)") : a.name().matches("(?i).*\\.(zip|jar)"))
                .findFirst().orElse(release.assets().get(0));
        Files.createDirectories(targetDir);
        // Only the last name part is used, so an asset name cannot leave the target folder.
        Path file = targetDir.resolve(Path.of(chosen.name()).getFileName().toString());
        HttpRequest request = HttpRequest.newBuilder(URI.create(chosen.url()))
                .timeout(Duration.ofMinutes(5))
                .header("User-Agent", "Invoice-Forge")
                .GET()
                .build();
        HttpResponse<Path> response = HTTP.send(request, HttpResponse.BodyHandlers.ofFile(file));
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            Files.deleteIfExists(file);
            throw new IOException("Download failed (" + response.statusCode() + "): " + chosen.url());
        }
        return new DownloadResult(file);
    }

    /** Compares the numeric parts with a leading "v" ignored: v1.10.0 is newer than 1.9.2. */
    static boolean isNewer(String tag, String current) {
        String[] a = tag.replaceFirst("^[vV]", "").split("\\D+");
        String[] b = current.replaceFirst("^[vV]", "").split("\\D+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0;
            long y = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    public record Asset(String name, String url) {}

    public record ReleaseInfo(String tagName, boolean updateAvailable, List<Asset> assets) {}

    public record DownloadResult(Path file) {}
}
