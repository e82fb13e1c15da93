/*
 * Chooses the per-user data directory and, on first preparation, copies a listed set of files and
 * folders into it from an older local data folder. prepareDataDir() creates the target, picks the
 * legacy folder and hands both to migrateLegacyData, which copies only when the target holds none
 * of the listed names.
 */
package com.syvira.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.stream.Stream;

public final class AppPaths {
    /**
     * These names are both what migration copies and the markers showing that the target already
     * holds user data.
     */
    private static final Set<String> USER_DATA_NAMES = Set.of(
            "business-profiles.json",
            "customers.json",
            "catalog-items.json",
            "documents.json",
            "export-records.json",
            "offers.json",
            "inbox-items.json",
            "settings.json",
            "incoming-invoices.json",
            "logos",
            "exports",
            "archive",
            "validator"
    );

    private AppPaths() {}

    /**
     * Resolution order: the syvira.dataDir property as given, then APPDATA, then user.home,
     * falling back to "." when user.home is unset.
     */
    public static Path dataDir() {
        String override = System.getProperty("syvira.dataDir", "");
        if (!override.isBlank()) return Path.of(override);

        String appData = System.getenv("APPDATA");
        if (appData != null && !appData.isBlank()) return Path.of(appData, "Invoice Forge", "data");

        String home = System.getProperty("user.home", ".");
        return Path.of(home, "Invoice Forge", "data");
    }

    public static Path prepareDataDir() throws IOException {
        Path target = dataDir();
        Files.createDirectories(target);

        String legacyOverride = System.getProperty("syvira.legacyDataDir", "");
        // Without the property, the legacy folder is data relative to the working directory.
        Path legacy = legacyOverride.isBlank() ? Path.of("data") : Path.of(legacyOverride);
        migrateLegacyData(legacy, target);
        return target;
    }

    private static void migrateLegacyData(Path legacy, Path target) throws IOException {
        if (!Files.isDirectory(legacy)) return;
        // Normalised absolute paths are compared so that the same folder given two different ways
        // is never copied onto itself.
        if (legacy.toAbsolutePath().normalize().equals(target.toAbsolutePath().normalize())) return;
        // Any one listed name in the target stops the whole migration; for example, a lone
        // settings.json means nothing is copied, so existing data is never overwritten.
        if (hasExistingUserData(target)) return;

        for (String name : USER_DATA_NAMES) {
            Path source = legacy.resolve(name);
            if (!Files.exists(source)) continue;
            copyTree(source, target.resolve(name));
        }
        Files.writeString(target.resolve("migration-note.txt"),
                "Migrated from legacy local data folder: " + legacy.toAbsolutePath() + System.lineSeparator());
    }

    private static boolean hasExistingUserData(Path target) throws IOException {
        for (String name : USER_DATA_NAMES) {
            if (Files.exists(target.resolve(name))) return true;
        }
        return false;
    }

    private static void copyTree(Path source, Path target) throws IOException {
        if (Files.isDirectory(source)) {
            try (Stream<Path> stream = Files.walk(source)) {
                // Sorting keeps each directory ahead of its contents. The walk includes source
                // itself with an empty relative path, which maps to target.
                for (Path item : stream.sorted().toList()) {
                    Path relative = source.relativize(item);
                    Path out = target.resolve(relative);
                    if (Files.isDirectory(item)) {
                        Files.createDirectories(out);
                    } else {
                        Files.createDirectories(out.getParent());
                        // REPLACE_EXISTING overwrites a file of the same name already in the
                        // target.
                        Files.copy(item, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } else {
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
