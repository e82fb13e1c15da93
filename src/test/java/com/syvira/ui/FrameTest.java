/*
 * Starts the application through Main and SyviRaFrame and checks what startup writes and asks: the
 * data folder, legacy migration, the log, desktop folders, the validator prompt and the tab count.
 * Further tests check that theme and language survive a restart, that the header opens support and
 * help and checks for updates against a local HTTP server, and that a rebuilt inbox tab still
 * rescans its folder. A last test scans the main sources for key literals and checks both language
 * files hold them. Saved state is verified by rereading a new AppStore from the same base
 * directory, and system properties set by a test are cleared afterwards.
 */
package com.syvira.ui;

import static com.syvira.TestUi.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.syvira.Main;
import com.syvira.TestData;
import com.syvira.export.EInvoiceXmlExporter;
import com.syvira.i18n.I18n;
import com.syvira.model.BusinessProfile;
import com.syvira.model.Customer;
import com.syvira.store.AppStore;
import com.syvira.util.AppLogger;

import java.awt.Frame;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JViewport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Start, header, startup prompts and the language files. */
class FrameTest {
    /**
     * Several tests create or read folders under the real user home (Desktop inbox and export,
     * Downloads), resolved against this path.
     */
    private static final Path HOME = Path.of(System.getProperty("user.home"));

    @AfterEach
    void close() throws Exception {
        closeWindows();
        // Clearing the update address keeps later tests without one, which the header test relies
        // on to get the failed-check dialog first.
        System.clearProperty("syvira.updateUrl");
    }

    /** A store whose first-run questions are already answered. */
    private static AppStore settledStore() throws Exception {
        AppStore store = newStore();
        store.settings.setupWizardCompleted = true;
        store.settings.askInstallValidator = false;
        // Saving lets a new AppStore on the same base directory, as used for restarts, start with
        // these answers.
        store.saveAll();
        return store;
    }

    private static List<String> tabTitles(SyviRaFrame frame) {
        // The tab titles come from the first tabbed pane in the content pane.
        JTabbedPane tabs = find(frame.getContentPane(), JTabbedPane.class, t -> true);
        return java.util.stream.IntStream.range(0, tabs.getTabCount()).mapToObj(tabs::getTitleAt).toList();
    }

    @Test
    void mainPreparesDataFolderLogAndDesktopFoldersAndShowsTheWindow() throws Exception {
        Path data = Files.createTempDirectory("start").resolve("data");
        Path legacy = Files.createTempDirectory("legacy");
        Files.writeString(legacy.resolve("customers.json"), "[{\"name\":\"Legacy Kunde\"}]");
        // The data and legacy folders point at temporary directories; the legacy one holds a
        // customers.json that startup is expected to migrate.
        System.setProperty("syvira.dataDir", data.toString());
        System.setProperty("syvira.legacyDataDir", legacy.toString());
        try {
            // First start: the setup wizard and the validator question come up; both are put off.
            List<String> shown = answering(() -> Main.main(new String[0]), "Skip", "Later");
            assertTrue(shown.contains("Setup"), shown.toString());
            SyviRaFrame frame = null;
            // The window appears after the splash, so this polls up to 100 times at 100 ms, about
            // 10 seconds, for a visible SyviRaFrame.
            for (int i = 0; i < 100 && frame == null; i++) {
                Thread.sleep(100);
                frame = (SyviRaFrame) Stream.of(Frame.getFrames()).filter(f -> f instanceof SyviRaFrame && f.isVisible()).findFirst().orElse(null);
            }
            assertNotNull(frame, "main window shown after the splash");
            assertFalse(frame.getIconImages().isEmpty(), "window icon from data/assets");
            // The legacy customer was copied into the new data folder and a migration note was
            // written beside it.
            assertTrue(Files.readString(data.resolve("customers.json")).contains("Legacy Kunde"));
            assertTrue(Files.exists(data.resolve("migration-note.txt")));
            assertEquals(data.resolve("logs/log.txt"), AppLogger.logFile());
            assertTrue(Files.readString(AppLogger.logFile()).contains("Main window created."));
            assertTrue(Files.isDirectory(HOME.resolve("Desktop/Invoice-Forge Inbox")));
            AppStore reread = new AppStore(data);
            // The default export path is the absolute Desktop export folder under the user home,
            // saved in the settings.
            assertEquals(HOME.resolve("Desktop/Invoice-Forge Export").toAbsolutePath().toString(), reread.settings.exportPath);
            assertTrue(reread.settings.setupWizardCompleted);
            assertTrue(reread.settings.askInstallValidator, "'later' asks again next start");
            assertFalse(reread.settings.desktopShortcutPrompted, "no shortcut prompt off Windows");
            // Eleven tabs are expected in the main window.
            assertEquals(11, tabTitles(frame).size());
        } finally {
            System.clearProperty("syvira.dataDir");
            System.clearProperty("syvira.legacyDataDir");
        }
    }

    @Test
    void validatorQuestionAnsweredNeverIsNotAskedAgain() throws Exception {
        AppStore store = settledStore();
        store.settings.askInstallValidator = true;
        answering(() -> new SyviRaFrame(store), "Never");
        // "Never" is saved as false, so a store reread from disk no longer asks.
        assertFalse(new AppStore(store.baseDir()).settings.askInstallValidator);
        closeWindows();
        // The second frame is built with no answers at all, from a store reread from disk.
        answering(() -> new SyviRaFrame(new AppStore(store.baseDir())));
    }

    @Test
    void themeAndLanguageAreKeptAndRebuildEveryTab() throws Exception {
        AppStore store = settledStore();
        SyviRaFrame frame = onEdt(() -> new SyviRaFrame(store));
        assertEquals("Customers", tabTitles(frame).get(2));

        // The header's first toggle button switches the theme; one click turns dark mode off both
        // in the static Theme flag and in the saved settings.
        onEdt(() -> { find(frame.getContentPane(), JToggleButton.class, t -> true).doClick(); return null; });
        assertFalse(Theme.isDark);
        assertFalse(new AppStore(store.baseDir()).settings.darkMode);

        @SuppressWarnings("unchecked")
        JComboBox<String> languages = find(frame.getContentPane(), JComboBox.class, c -> "English".equals(c.getSelectedItem()));
        assertEquals(List.of("Deutsch", "English"), java.util.stream.IntStream.range(0, languages.getItemCount()).mapToObj(languages::getItemAt).toList());
        onEdt(() -> { languages.setSelectedItem("Deutsch"); return null; });
        // Switching the language retitles the tabs and rebuilds their contents, for example the
        // German save-customer button text.
        assertEquals(List.of("Übersicht", "Geschäft", "Kunden"), tabTitles(frame).subList(0, 3));
        assertFalse(all(frame.getContentPane(), javax.swing.AbstractButton.class, b -> "Kunde speichern".equals(b.getText())).isEmpty());

        // A restart reads both choices back.
        closeWindows();
        SyviRaFrame restarted = onEdt(() -> new SyviRaFrame(new AppStore(store.baseDir())));
        assertEquals("Kunden", tabTitles(restarted).get(2));
        assertFalse(Theme.isDark);
        // After the restart the theme is still light, and one click of the toggle turns dark mode
        // on again.
        onEdt(() -> { find(restarted.getContentPane(), JToggleButton.class, t -> true).doClick(); return null; });
        assertTrue(Theme.isDark);
    }

    @Test
    void headerOpensSupportAndHelpAndChecksForUpdates() throws Exception {
        SyviRaFrame frame = onEdt(() -> new SyviRaFrame(settledStore()));
        // The support dialog is closed with "Close"; its text mentions spare time.
        List<String> support = answering(() -> button(frame.getContentPane(), "Support the project").doClick(), "Close");
        assertTrue(support.get(0).contains("spare time"), support.toString());
        // The help button is labelled with the book emoji; its first text contains "Dokumentation"
        // and it is closed with "close".
        List<String> help = answering(() -> button(frame.getContentPane(), "📖").doClick(), "close");
        assertTrue(help.get(0).contains("Dokumentation"), help.toString());
        // A chapter page stays as wide as its viewport when the window is made narrower, so its
        // paragraphs wrap at the visible edge.
        JViewport page = onEdt(() -> {
            // The dialog is made displayable with addNotify and laid out without being shown, then
            // resized to 750 by 680 and laid out again.
            HelpDialog dialog = new HelpDialog(frame, new I18n());
            dialog.addNotify();
            dialog.validate();
            dialog.setSize(750, 680);
            dialog.validate();
            // The chapter page is taken as the viewport whose view is not a JList.
            return find(dialog.getContentPane(), JViewport.class, v -> !(v.getView() instanceof JList));
        });
        // Equal widths mean the page tracks its viewport's width, so text wraps at the visible
        // edge.
        assertEquals(page.getWidth(), page.getView().getWidth());

        // Without an update address the check fails with its dialog.
        List<String> failed = answering(() -> button(frame.getContentPane(), "Update").doClick(), "OK");
        assertTrue(failed.get(0).startsWith("The update could not be checked"), failed.toString());

        // Port 0 lets the system pick a free loopback port; the base URL reads the port actually
        // bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // A release answer with tag v1.2.0 and one zip asset whose download URL points back to
        // this server.
        byte[] release = ("{\"tag_name\":\"v1.2.0\",\"assets\":[{\"name\":\"invoice-forge-1.2.0.zip\",\"browser_download_url\":\""
                + base + "/asset\"}]}").getBytes(StandardCharsets.UTF_8);
        server.createContext("/", ex -> {
            // Only /latest returns the release; every other path, including /asset, returns the
            // body "asset".
            byte[] body = ex.getRequestURI().getPath().equals("/latest") ? release : "asset".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            System.setProperty("syvira.updateUrl", base + "/latest");
            // "Yes" accepts the download and "OK" closes the following dialog; the question names
            // both the new tag and 1.1.0.
            List<String> asked = answering(() -> button(frame.getContentPane(), "Update").doClick(), "Yes", "OK");
            assertTrue(asked.get(0).contains("v1.2.0") && asked.get(0).contains("1.1.0"), asked.toString());
            // The asset is saved under Downloads/Invoice-Forge-Updates in the user home with its
            // own file name and content.
            assertEquals("asset", Files.readString(HOME.resolve("Downloads/Invoice-Forge-Updates/invoice-forge-1.2.0.zip")));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void aRebuiltInboxTabStillRescansTheInboxFolder() throws Exception {
        I18n i18n = new I18n();
        AppStore store = settledStore();
        BusinessProfile seller = TestData.profile();
        Customer buyer = TestData.customer();
        // The e-invoice is written into the real Desktop inbox folder, so it is deleted in the
        // finally block.
        Path supplied = Files.createDirectories(HOME.resolve("Desktop/Invoice-Forge Inbox")).resolve("rebuild.xml");
        EInvoiceXmlExporter.export(TestData.invoice("R-1", seller, buyer), seller, buyer, supplied);
        try {
            SyviRaFrame frame = onEdt(() -> new SyviRaFrame(store));
            // The frame scans the inbox in the background; this polls up to 100 times at 50 ms for
            // the item to appear.
            for (int i = 0; i < 100 && store.inboxItems.isEmpty(); i++) Thread.sleep(50);
            assertEquals(1, store.inboxItems.size());
            // The theme switch rebuilds every tab; an entry deleted from the new inbox list comes
            // back when its refresh scans the folder.
            onEdt(() -> { find(frame.getContentPane(), JToggleButton.class, t -> true).doClick(); return null; });
            InboxPanel inbox = find(frame.getContentPane(), InboxPanel.class, p -> true);
            onEdt(() -> { inbox.selectItemById(store.inboxItems.get(0).id); return null; });
            answering(() -> button(inbox, i18n.t("inbox.btn.delete")).doClick(), "Yes");
            assertTrue(store.inboxItems.isEmpty());
            // The refresh button text is the U+21BB character, a space and the translated refresh
            // label.
            onEdt(() -> { button(inbox, "\u21BB " + i18n.t("inbox.btn.refresh")).doClick(); return null; });
            for (int i = 0; i < 100 && store.inboxItems.isEmpty(); i++) Thread.sleep(50);
            assertEquals(1, store.inboxItems.size());
        } finally {
            Files.delete(supplied);
        }
    }

    @Test
    void languageFilesHoldEveryKeyTheSourcesLookUp() throws Exception {
        Properties english = load("English"), german = load("Deutsch");
        // Key literals are dotted lower-case words (with "_") whose first word is a section of the
        // language files, also in a switch, or single words passed to t(); file names among them
        // are not keys.
        TreeSet<String> sections = new TreeSet<>();
        // Sections are the first dotted word of every English key.
        english.stringPropertyNames().forEach(k -> sections.add(k.split("\\.")[0]));
        // Group 1 takes a quoted lower-case word followed by one or more dotted parts of
        // lower-case letters, digits or "_", such as "archive.search.placeholder"; group 2 takes a
        // single word passed straight to t(), such as t("save").
        Pattern literal = Pattern.compile("\"([a-z]+(?:\\.[a-z0-9_]+)+)\"|\\bt\\(\"([a-z]+)\"\\)");
        TreeSet<String> keys = new TreeSet<>();
        // The sources are found under the project.root system property.
        try (Stream<Path> files = Files.walk(Path.of(System.getProperty("project.root"), "src/main/java"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                String source = Files.readString(file);
                Matcher m = literal.matcher(source);
                while (m.find()) {
                    String key = m.group(1) != null ? m.group(1) : m.group(2);
                    // A literal counts as a key only if its first word is a known section;
                    // "validator.zip" is matched but skipped because it is a file name.
                    if (sections.contains(key.split("\\.")[0]) && !key.equals("validator.zip")) keys.add(key);
                }
                // SetupWizardDialog adds ".help" to each row's label key.
                Matcher rows = Pattern.compile("addRow\\(form, gbc, \"([a-z.]+)\"").matcher(source);
                while (rows.find()) keys.add(rows.group(1) + ".help");
            }
        }
        // More than 500 keys shows the scan actually read the sources; fewer would make the two
        // empty-list checks meaningless.
        assertTrue(keys.size() > 500, "keys found: " + keys.size());
        // Each assertion lists the keys missing from one file, so a failure names them all.
        assertEquals(List.of(), keys.stream().filter(k -> !english.containsKey(k)).toList(), "missing in English");
        assertEquals(List.of(), keys.stream().filter(k -> !german.containsKey(k)).toList(), "missing in Deutsch");
        // MessageFormat texts must not hold a single apostrophe.
        for (String k : List.of("offer.delete.confirm", "offer.convert.confirm")) {
            for (Properties texts : List.of(english, german)) {
                // In MessageFormat a single apostrophe starts quoted text and would swallow the
                // placeholder, so formatting with "ANG-1" must keep that value in the result.
                assertTrue(java.text.MessageFormat.format(texts.getProperty(k), "ANG-1").contains("ANG-1"), k);
            }
        }
    }

    private static Properties load(String language) throws Exception {
        Properties p = new Properties();
        // The file is read relative to the working directory through a UTF-8 reader, because
        // Properties.load on a raw stream uses ISO-8859-1.
        try (var in = new InputStreamReader(new FileInputStream("data/i18n/" + language + ".properties"), StandardCharsets.UTF_8)) {
            p.load(in);
        }
        return p;
    }
}
