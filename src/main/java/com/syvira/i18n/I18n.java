package com.syvira.i18n;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * <h2>Multilingual system</h2>
 * <p>Translations live as plain <code>.properties</code> files, e.g.
 * <code>data/i18n/English.properties</code>, <code>data/i18n/Deutsch.properties</code>.
 * The file name (without the extension) is used as the language name.
 * Translations are read as <b>UTF-8</b>.
 *
 * <p>Lookup tries the active language, then English, then returns the key itself.
 */
public class I18n {

    /** Set in the constructor; gives static helpers access to the last created instance. */
    public static I18n current;

    /**
     * Serves both as the initial active language and as the only fallback, so it must match a file
     * name such as "English.properties" for the fallback to find anything.
     */
    private static final String DEFAULT_LANG = "English";

    /**
     * A relative path, resolved against the process working directory.
     */
    private static final Path LANG_DIR = Path.of("data", "i18n");

    /** Language name → translation table. */
    private final LinkedHashMap<String, Properties> languages = new LinkedHashMap<>();

    /** The currently active language. */
    private String activeLang = DEFAULT_LANG;

    public I18n() {
        // Languages are loaded before "current" is set, so "current" only ever points to a fully
        // loaded instance.
        loadLanguageFiles();
        current = this;
    }

    // ------------------------------------------------------------------
    // Load language files
    // ------------------------------------------------------------------

    private void loadLanguageFiles() {
        if (!Files.isDirectory(LANG_DIR)) {
            // No language directory → no translations; t() returns the keys.
            return;
        }
        // The stream holds an open directory handle; try-with-resources closes it.
        try (Stream<Path> stream = Files.list(LANG_DIR)) {
            // Sorting makes the insertion order, and so getAvailableLanguages(), follow file-path
            // order, because LinkedHashMap keeps insertion order.
            stream.filter(p -> p.getFileName().toString().endsWith(".properties"))
                  .sorted()
                  .forEach(this::loadSingleFile);
        } catch (Exception ignored) {
            // unreadable directory → empty language table
        }
    }

    private void loadSingleFile(Path file) {
        String fileName = file.getFileName().toString();
        // Everything before the last dot becomes the name, e.g. "de.v2.properties" gives "de.v2".
        // Only ".properties" files get here, so lastIndexOf never returns -1.
        String name = fileName.substring(0, fileName.lastIndexOf('.'));
        Properties props = new Properties();
        try (InputStreamReader reader = new InputStreamReader(
                new FileInputStream(file.toFile()), StandardCharsets.UTF_8)) {
            props.load(reader);
            // Added only after a complete load, so a file that fails part-way is never listed.
            languages.put(name, props);
        } catch (Exception ignored) {
            // unreadable language file, will not
            // appear in the list; the rest still works
        }
    }

    // ------------------------------------------------------------------
    // Languages
    // ------------------------------------------------------------------

    public List<String> getAvailableLanguages() {
        // Returns a copy, so callers cannot change the language table.
        return new ArrayList<>(languages.keySet());
    }

    public String getActiveLanguage() {
        return activeLang;
    }

    public void setLanguage(String name) {
        // Unknown names are ignored and the active language stays as it was. activeLang starts as
        // English even when no English file was loaded.
        if (languages.containsKey(name)) {
            activeLang = name;
        }
    }

    /** Compatibility: <code>setGerman(true)</code> sets German, <code>false</code> English. */
    @Deprecated
    public void setGerman(boolean german) {
        // If no Deutsch file was loaded, setLanguage ignores the call.
        setLanguage(german ? "Deutsch" : DEFAULT_LANG);
    }

    /** Compatibility: true when German is active. */
    @Deprecated
    public boolean isGerman() {
        return "Deutsch".equals(activeLang);
    }

    // ------------------------------------------------------------------
    // Translation
    // ------------------------------------------------------------------

    /**
     * Returns the text for the key in the active language.
     *
     * <p>If the key is missing there, the English text is used; if it is
     * missing in English too, the key itself is returned.
     */
    public String t(String key) {
        // 1) Active language
        Properties active = languages.get(activeLang);
        if (active != null) {
            String val = active.getProperty(key);
            if (val != null) return val;
        }
        // 2) Fall back only to English.
        if (!DEFAULT_LANG.equals(activeLang)) {
            Properties en = languages.get(DEFAULT_LANG);
            if (en != null) {
                String val = en.getProperty(key);
                if (val != null) return val;
            }
        }
        // 3) Key missing → return the key itself.
        return key;
    }
}
