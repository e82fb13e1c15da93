/*
 * Builds and runs the application's main window: a header with a theme switch, a language picker
 * and update, help and support buttons, eleven tabbed panels over one shared AppStore, and a
 * status bar whose label also serves as the message line for background jobs. Construction order
 * matters: saved preferences set the Theme colors and look-and-feel before configureLaf and
 * buildLayout read them, and the inbox watcher starts only after the tabs exist because it hands
 * itself to the inbox panel. Startup prompts (setup wizard, desktop shortcut, validator) are
 * queued on the event thread once the constructor returns. Slow tasks run in SwingWorkers whose
 * done methods run on the event thread, update the status label, save settings through
 * store.saveAll and show a result dialog. Tab positions come from the add order in rebuildTabs and
 * are reused by index elsewhere.
 */
package com.syvira.ui;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.syvira.export.KositValidator;
import com.syvira.export.KositValidatorInstaller;
import com.syvira.i18n.I18n;
import com.syvira.model.InboxItem;
import com.syvira.model.InvoiceDocument;
import com.syvira.store.AppStore;
import com.syvira.update.AppUpdater;
import com.syvira.util.AppLogger;
import com.syvira.util.InboxWatcher;
import com.syvira.util.WindowsShortcut;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.nio.file.Path;
import java.time.LocalDate;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Main window. It holds the only references to the current panels, and rebuildTabs and buildLayout
 * replace those panels wholesale.
 */
public class SyviRaFrame extends JFrame {

    /**
     * Shared with every panel and dialog. Setting changes are written into store.settings and then
     * saved with saveAll.
     */
    private final AppStore store;
    /**
     * Panels receive this instance when they are built, so a language switch reaches them only
     * through rebuildTabs.
     */
    private final I18n i18n = new I18n();
    private final JTabbedPane tabs = new JTabbedPane();
    /**
     * Kept as a field so a language change can reset its text without rebuilding the header.
     */
    private final JLabel subtitleLabel = new JLabel();
    /**
     * Stays null when the logo cannot be read, and buildHeader then leaves out the logo.
     */
    private Image headerLogo;

    /**
     * Reassigned on every rebuildTabs call. Callbacks such as refreshAll read these fields when
     * they run, so they always reach the current set of panels.
     */
    private DashboardPanel dashboardPanel;
    private BusinessPanel businessPanel;
    private CustomerPanel customerPanel;
    private CatalogPanel catalogPanel;
    private DocumentPanel documentPanel;
    private MessagesPanel messagesPanel;
    private ReportsPanel reportsPanel;
    private DataSecurityPanel dataSecurityPanel;
    private OfferPanel offerPanel;
    private DeliveryNotesPanel deliveryNotesPanel;
    private InboxPanel inboxPanel;
    /**
     * Null until startInboxWatcher runs, and stays null if the user.home property is unset.
     */
    private InboxWatcher inboxWatcher;
    /**
     * One status line shared by inbox, backup, restore, shortcut, update and validator messages.
     * Each writer overwrites the previous text, and the inbox timers later clear whatever text is
     * showing at that moment.
     */
    private final JLabel inboxStatusLabel = new JLabel();

    public SyviRaFrame(AppStore store) {
        super("Invoice Forge");
        this.store = store;
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setMinimumSize(new Dimension(1200, 780));
        setLocationRelativeTo(null);
        // ImageIO.read throws for a file that cannot be read, and that exception is ignored. It
        // returns null for an unsupported format. In both cases the frame keeps its default icon.
        try {
            headerLogo = javax.imageio.ImageIO.read(
                    new java.io.File("data/assets/Asset-Forge logo.png"));
            if (headerLogo != null) setIconImage(headerLogo);
        } catch (Exception ignored) {}
        // Must run before configureLaf, because configureLaf copies the current Theme colors into
        // UIManager and those colors are only set by Theme.applyDark or applyLight.
        applyPersistedPreferences();
        configureLaf();
        buildLayout();
        pack();
        // Runs after buildLayout because it calls inboxPanel.setWatcher, and inboxPanel only
        // exists once rebuildTabs has run.
        startInboxWatcher();
        // These three prompts are queued in this order and run on the event thread after the
        // window has been built.
        SwingUtilities.invokeLater(this::maybeRunSetupWizard);
        SwingUtilities.invokeLater(this::maybeAskCreateDesktopShortcut);
        SwingUtilities.invokeLater(this::runValidatorStartupAssistant);
    }

    /**
     * Copies the current Theme colors and shape settings into UIManager defaults. It must run
     * after a Theme.apply call and before components are built, because components read these
     * defaults when they are created or when their UI is reinstalled.
     */
    private void configureLaf() {
        UIManager.put("TabbedPane.contentBorderInsets", new Insets(0, 0, 0, 0));
        UIManager.put("TabbedPane.tabHeight", 40);
        UIManager.put("Button.arc", 10);
        UIManager.put("Component.arc", 8);
        UIManager.put("TextComponent.arc", 8);
        // Accent-Farben für fokussierte Komponenten
        UIManager.put("Component.focusColor", Theme.COLOR_ACCENT);
        UIManager.put("Component.focusedBorderColor", Theme.COLOR_ACCENT);
        UIManager.put("Button.default.background", Theme.COLOR_ACCENT);
        UIManager.put("Button.default.hoverBackground", Theme.COLOR_ACCENT_DARK);
        UIManager.put("Button.default.pressedBackground", Theme.COLOR_ACCENT_DARK);
        UIManager.put("Button.default.foreground", Theme.COLOR_ON_DARK);
        UIManager.put("CheckBox.icon.selectedBackground", Theme.COLOR_ACCENT);
        UIManager.put("RadioButton.icon.selectedColor", Theme.COLOR_ACCENT);
        UIManager.put("ProgressBar.foreground", Theme.COLOR_ACCENT);
        UIManager.put("Slider.thumbColor", Theme.COLOR_ACCENT);
        // Tab-Unterstreichung in Accent-Farbe
        UIManager.put("TabbedPane.underlineColor", Theme.COLOR_ACCENT);
        UIManager.put("TabbedPane.inactiveUnderlineColor", Theme.COLOR_BORDER);
        UIManager.put("TabbedPane.selectedBackground", Theme.COLOR_SURFACE);
        // A fixed hover color that is the same in both light and dark mode.
        UIManager.put("TabbedPane.hoverColor", new Color(50, 50, 50));
        // Tabellen-Auswahl in Accent
        UIManager.put("Table.selectionBackground", Theme.COLOR_ACCENT);
        UIManager.put("Table.selectionForeground", Theme.COLOR_ON_DARK);
        UIManager.put("List.selectionBackground", Theme.COLOR_ACCENT);
        UIManager.put("List.selectionForeground", Theme.COLOR_ON_DARK);
        // Standard-Zeilenhöhe erhöhen
        UIManager.put("Table.rowHeight", Theme.TABLE_ROW_HEIGHT);
        // Standard-Panel- und Label-Farben aktualisieren
        UIManager.put("Panel.background", Theme.COLOR_PAGE_BG);
        UIManager.put("Label.foreground", Theme.COLOR_ON_DARK);
        UIManager.put("TextField.background", Theme.COLOR_SURFACE);
        UIManager.put("TextField.foreground", Theme.COLOR_ON_DARK);
        UIManager.put("ComboBox.background", Theme.COLOR_SURFACE);
        UIManager.put("ComboBox.foreground", Theme.COLOR_ON_DARK);
        UIManager.put("ScrollPane.background", Theme.COLOR_PAGE_BG);
        UIManager.put("Viewport.background", Theme.COLOR_PAGE_BG);
        UIManager.put("Table.background", Theme.COLOR_SURFACE);
        UIManager.put("Table.foreground", Theme.COLOR_ON_DARK);
        UIManager.put("Table.gridColor", Theme.COLOR_BORDER);
    }

    /**
     * A blank or missing saved language leaves I18n on its default. If FlatLaf setup fails, the
     * error is ignored and the previous look-and-feel stays active.
     */
    private void applyPersistedPreferences() {
        if (store.settings.uiLanguage != null && !store.settings.uiLanguage.isBlank()) {
            i18n.setLanguage(store.settings.uiLanguage);
        }
        // Gespeicherten Theme-Modus verwenden
        if (store.settings.darkMode) {
            Theme.applyDark();
        } else {
            Theme.applyLight();
        }
        // FlatLaf auf den gespeicherten Modus setzen
        try {
            if (store.settings.darkMode) FlatDarkLaf.setup(); else FlatLightLaf.setup();
        } catch (Exception ignored) {}
    }

    /**
     * Replaces the whole content pane on each call, which lets applyTheme rebuild the header, tabs
     * and status bar with fresh colors. The tabs field itself is reused across calls.
     */
    private void buildLayout() {
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Theme.COLOR_PAGE_BG);
        setContentPane(root);

        root.add(buildHeader(), BorderLayout.NORTH);

        root.add(tabs, BorderLayout.CENTER);

        root.add(buildStatusBar(), BorderLayout.SOUTH);

        // Emptied and refilled with new panels. Titles and the data reload follow through
        // applyTabTitles.
        rebuildTabs();
    }

    /**
     * Header row: logo and title stack on the left, and theme, language, update and help controls
     * on the right. It is built once per buildLayout, so its texts follow the language that was
     * active at that time.
     */
    private JPanel buildHeader() {
        JPanel header = new JPanel(new BorderLayout(16, 0));
        header.setBackground(Theme.COLOR_HEADER_BG);
        header.setBorder(new EmptyBorder(16, 22, 14, 22));

        JLabel appName = new JLabel("Invoice Forge");
        appName.setForeground(Theme.COLOR_ON_DARK);
        appName.setFont(Theme.bold(22f));

        JButton supportBtn = new JButton(i18n.t("support.button"));
        supportBtn.setToolTipText(i18n.t("support.help"));
        supportBtn.setFocusPainted(false);
        supportBtn.putClientProperty("JButton.buttonType", "primary");
        supportBtn.setPreferredSize(new Dimension(165, 30));
        supportBtn.addActionListener(e -> showProjectSupportDialog());

        JPanel titleRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        titleRow.setOpaque(false);
        titleRow.add(appName);
        titleRow.add(supportBtn);

        // Set here and reset by the language listener, because this label is the one header text
        // that changes without a rebuild.
        subtitleLabel.setText(i18n.t("subtitle"));
        subtitleLabel.setForeground(Theme.COLOR_ON_DARK_MUTED);
        subtitleLabel.setFont(subtitleLabel.getFont().deriveFont(12f));

        JPanel titleStack = new JPanel(new GridLayout(2, 1, 0, 2));
        titleStack.setOpaque(false);
        titleStack.add(titleRow);
        titleStack.add(subtitleLabel);

        JPanel titleArea = new JPanel(new BorderLayout(14, 0));
        titleArea.setOpaque(false);
        if (headerLogo != null) {
            int logoH = 46;
            // Keeps the aspect ratio at a fixed height of 46 px. For example, a 200×100 image
            // gives 200 / 100 × 46 = 92 px wide.
            int logoW = (int)((double) headerLogo.getWidth(null) / headerLogo.getHeight(null) * logoH);
            Image scaledLogo = headerLogo.getScaledInstance(logoW, logoH, Image.SCALE_SMOOTH);
            JLabel logoLabel = new JLabel(new ImageIcon(scaledLogo));
            logoLabel.setOpaque(false);
            titleArea.add(logoLabel, BorderLayout.WEST);
        }
        titleArea.add(titleStack, BorderLayout.CENTER);
        header.add(titleArea, BorderLayout.WEST);

        // Rechts: Dark-Mode-Toggle + Sprachauswahl nebeneinander
        JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        rightPanel.setOpaque(false);

        // Mond-Label (links)
        JLabel moonLbl = new JLabel("\uD83C\uDF19");
        moonLbl.setFont(moonLbl.getFont().deriveFont(14f));
        moonLbl.setForeground(Theme.COLOR_ON_DARK_MUTED);

        // Toggle-Switch via JToggleButton + Custom Painting
        Color orangeToggle = new Color(0xFF, 0x5C, 0x00);
        Color grayDark     = new Color(0x50, 0x50, 0x50);
        // The button paints itself completely: a pill-shaped track plus a round white knob.
        // Borders, content fill and focus painting are switched off below so that only this
        // drawing shows.
        JToggleButton themeToggle = new JToggleButton() {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                int w = getWidth(), h = getHeight();
                // Hintergrund-Pillenform
                g2.setColor(isSelected() ? orangeToggle : grayDark);
                // Using the full height as the arc size gives fully rounded ends.
                g2.fillRoundRect(0, 0, w, h, h, h);
                // Knopf (Kreis)
                int pad = 3, ts = h - 2 * pad;
                int tx = isSelected() ? w - ts - pad : pad;
                g2.setColor(Color.WHITE);
                g2.fillOval(tx, pad, ts, ts);
                // Disposes the copy made by g.create, so the hint and color changes do not leak
                // into the caller's Graphics.
                g2.dispose();
            }
        };
        themeToggle.setPreferredSize(new Dimension(52, 26));
        themeToggle.setBorderPainted(false);
        themeToggle.setContentAreaFilled(false);
        themeToggle.setFocusPainted(false);
        themeToggle.setOpaque(false);
        // Selected = hell, nicht selected = dunkel.
        themeToggle.setSelected(!Theme.isDark);
        themeToggle.setToolTipText("Hell / Dunkel Modus");
        // Dark mode is the inverse of selection and is saved. Because applyTheme rebuilds the
        // layout, this button is discarded and a new one is built from the new Theme state.
        themeToggle.addActionListener(e -> applyTheme(!themeToggle.isSelected(), true));

        // Sonnen-Label (rechts)
        JLabel sunLbl = new JLabel("\u2600");
        sunLbl.setFont(sunLbl.getFont().deriveFont(14f));
        sunLbl.setForeground(Theme.COLOR_ON_DARK_MUTED);

        // Sprachauswahl
        java.util.List<String> availLangs = i18n.getAvailableLanguages();
        // When the active language is not in the list, indexOf returns −1 and the combo keeps its
        // default first entry.
        JComboBox<String> langCombo = new JComboBox<>(availLangs.toArray(new String[0]));
        int langIdx = availLangs.indexOf(i18n.getActiveLanguage());
        if (langIdx >= 0) langCombo.setSelectedIndex(langIdx);
        langCombo.setToolTipText(i18n.t("language.help"));
        langCombo.setPreferredSize(new Dimension(130, 30));
        // Registered after the initial setSelectedIndex, so the preselection does not trigger a
        // save or a rebuild.
        langCombo.addActionListener(e -> {
            String sel = (String) langCombo.getSelectedItem();
            if (sel != null) {
                i18n.setLanguage(sel);
                // Saves the language I18n reports as active after the switch, rather than the raw
                // combo value.
                store.settings.uiLanguage = i18n.getActiveLanguage();
                store.saveAll();
                subtitleLabel.setText(i18n.t("subtitle"));
                // Only the subtitle and the tabs are refreshed here. The other header texts and
                // tooltips stay as they were built.
                rebuildTabs();
            }
        });

        rightPanel.add(moonLbl);
        rightPanel.add(themeToggle);
        rightPanel.add(sunLbl);
        rightPanel.add(Box.createHorizontalStrut(6));
        rightPanel.add(langCombo);
        JButton updateBtn = new JButton(i18n.t("app.update.button"));
        updateBtn.setToolTipText(i18n.t("app.update.help"));
        updateBtn.setFocusPainted(false);
        updateBtn.setPreferredSize(new Dimension(96, 30));
        // The button is passed along so checkAppUpdate can disable it while a check is running.
        updateBtn.addActionListener(e -> checkAppUpdate(updateBtn));
        rightPanel.add(Box.createHorizontalStrut(4));
        rightPanel.add(updateBtn);
        // Hilfe-Button: öffnet den integrierten Hilfe-Dialog
        JButton helpBtn = new JButton("📖");
        helpBtn.setFont(helpBtn.getFont().deriveFont(16f));
        helpBtn.setToolTipText("Dokumentation & Hilfe öffnen");
        helpBtn.setFocusPainted(false);
        helpBtn.setPreferredSize(new Dimension(36, 30));
        // A new help dialog is created on every click.
        helpBtn.addActionListener(e -> new HelpDialog(this, i18n).setVisible(true));
        rightPanel.add(Box.createHorizontalStrut(4));
        rightPanel.add(helpBtn);
        header.add(rightPanel, BorderLayout.EAST);

        return header;
    }

    /**
     * Shows the support text as HTML inside an option dialog. Link clicks in the text and the
     * first option button both open the same contact page through openUrl.
     */
    private void showProjectSupportDialog() {
        JEditorPane message = new JEditorPane("text/html", supportHtml());
        message.setEditable(false);
        message.setOpaque(false);
        message.setFont(UIManager.getFont("Label.font"));
        message.setForeground(Theme.COLOR_ON_DARK);
        // Makes the pane use the font and foreground set above instead of the HTML defaults.
        message.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        message.addHyperlinkListener(e -> {
            // Reacts only to clicks; hover enter and exit events are ignored.
            if (e.getEventType() == javax.swing.event.HyperlinkEvent.EventType.ACTIVATED) {
                openUrl(e.getURL().toString());
            }
        });
        message.setPreferredSize(new Dimension(560, 210));

        Object[] options = {i18n.t("support.linkedin"), i18n.t("support.close")};
        int choice = JOptionPane.showOptionDialog(
                this,
                message,
                i18n.t("support.title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.INFORMATION_MESSAGE,
                null,
                options,
                options[0]);

        // Index 0 is the first option. The close option (1) and dismissing the window (−1) do
        // nothing.
        if (choice == 0) {
            openUrl("https://www.linkedin.com/in/example-profile/");
        }
    }

    /**
     * Translated texts are placed into the HTML unescaped. The {0} placeholder in the contact
     * message becomes an anchor whose text is the translated link name.
     */
    private String supportHtml() {
        return "<html><body style='font-family:sans-serif;font-size:12px;width:520px;'>"
                + "<p>" + i18n.t("support.message.1") + "</p>"
                + "<p>" + i18n.t("support.message.2") + "</p>"
                + "<p>" + i18n.t("support.message.contact").replace("{0}",
                "<a href='https://www.linkedin.com/in/example-profile/'>" + i18n.t("support.link.name") + "</a>")
                + "</p>"
                + "<p>" + i18n.t("support.message.3") + "</p>"
                + "</body></html>";
    }

    /**
     * Does nothing when Desktop is unsupported. If browsing throws, the address is shown in a
     * message dialog instead.
     */
    private void openUrl(String url) {
        try {
            if (java.awt.Desktop.isDesktopSupported()) {
                java.awt.Desktop.getDesktop().browse(java.net.URI.create(url));
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, url, i18n.t("support.title"), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Shows the absolute data directory of the store next to the shared status label.
     */
    private JPanel buildStatusBar() {
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 4));
        bar.setBackground(Theme.COLOR_HEADER_ACCENT);
        JLabel info = new JLabel("Invoice Forge  ·  Data: " + store.baseDir().toAbsolutePath());
        info.setForeground(Theme.COLOR_ON_DARK_MUTED);
        info.setFont(info.getFont().deriveFont(11f));
        bar.add(info);
        inboxStatusLabel.setFont(inboxStatusLabel.getFont().deriveFont(11f));
        inboxStatusLabel.setForeground(Theme.COLOR_ACCENT);
        bar.add(inboxStatusLabel);
        return bar;
    }


    /**
     * Applies a theme without saving the choice.
     */
    private void applyTheme(boolean dark) {
        applyTheme(dark, false);
    }

    /**
     * Order: Theme colors, then FlatLaf, then UIManager overrides from configureLaf, then a fresh
     * layout. Saving happens only when persist is true.
     */
    private void applyTheme(boolean dark, boolean persist) {
        if (dark) Theme.applyDark(); else Theme.applyLight();
        try {
            if (dark) FlatDarkLaf.setup(); else FlatLightLaf.setup();
        } catch (Exception ignored) {}
        if (persist) {
            store.settings.darkMode = dark;
            store.saveAll();
        }
        configureLaf();
        // Panels set explicit colors from Theme when they are built, so they are rebuilt.
        // Reinstalling the UI alone would not replace those explicit colors.
        buildLayout();
        // Reinstalls UI delegates across the frame's component tree under the new look-and-feel.
        SwingUtilities.updateComponentTreeUI(this);
        revalidate();
        repaint();
    }

    /**
     * Watches a fixed folder on the user's desktop. The fourth argument tells the watcher whether
     * a path is already among store.inboxItems, compared by equals on filePath, so known files are
     * not reported again.
     */
    private void startInboxWatcher() {
        String home = System.getProperty("user.home");
        if (home == null) return;
        Path inbox = Path.of(home, "Desktop", "Invoice-Forge Inbox");
        inboxWatcher = new InboxWatcher(
            inbox,
            this::onInboxItemDetected,
            this::showInboxError,
            path -> store.inboxItems.stream().anyMatch(i -> i.filePath.equals(path)));
        inboxWatcher.start();
        inboxPanel.setWatcher(inboxWatcher);
        inboxStatusLabel.setText(i18n.t("inbox.watching") + " " + inbox);
        // Stops the watcher when the window is closing.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override public void windowClosing(java.awt.event.WindowEvent e) {
                inboxWatcher.stop();
            }
        });
    }

    private void onInboxItemDetected(InboxItem item) {
        inboxPanel.addItem(item);
        // Index 10 is the inbox tab in the add order of rebuildTabs. Both places must change
        // together.
        tabs.setSelectedIndex(10);
        inboxPanel.selectItemById(item.id);
        inboxStatusLabel.setText(i18n.t("inbox.imported") + ": " + item.fileName);
        // Clears the notice once, after 8000 ms.
        javax.swing.Timer clear = new javax.swing.Timer(8000, e -> inboxStatusLabel.setText(""));
        clear.setRepeats(false); clear.start();
    }

    /**
     * Shows the error for 10000 ms, then clears the label whatever it shows by then.
     */
    private void showInboxError(String message) {
        inboxStatusLabel.setText("⚠ " + i18n.t("inbox.error") + ": " + message);
        javax.swing.Timer clear = new javax.swing.Timer(10000, e -> inboxStatusLabel.setText(""));
        clear.setRepeats(false); clear.start();
    }

    /**
     * The user picks a target directory. store.createBackup runs off the event thread, and done
     * reads the result with get, which rethrows any failure wrapped in an ExecutionException that
     * rootMessage unwraps.
     */
    private void createBackup() {
        AppLogger.info("Backup requested by user.");
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(i18n.t("data.backup.choose"));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        inboxStatusLabel.setText(i18n.t("data.backup.running"));
        SwingWorker<Path, Void> worker = new SwingWorker<>() {
            @Override protected Path doInBackground() throws Exception {
                return store.createBackup(chooser.getSelectedFile().toPath());
            }
            @Override protected void done() {
                try {
                    Path backup = get();
                    AppLogger.info("Backup completed: " + backup);
                    inboxStatusLabel.setText(i18n.t("data.backup.done"));
                    JOptionPane.showMessageDialog(SyviRaFrame.this,
                            i18n.t("data.backup.done") + "\n" + backup,
                            i18n.t("data.backup.button"),
                            JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception ex) {
                    AppLogger.error("Backup failed", ex);
                    inboxStatusLabel.setText("");
                    JOptionPane.showMessageDialog(SyviRaFrame.this,
                            i18n.t("data.backup.failed") + "\n" + rootMessage(ex),
                            i18n.t("data.backup.button"),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        worker.execute();
    }

    /**
     * The user picks a backup file and must confirm with Yes. Cancelling or closing either dialog
     * returns before anything changes.
     */
    private void restoreBackup() {
        AppLogger.warn("Restore requested by user.");
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setDialogTitle(i18n.t("data.restore.choose"));
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        int choice = JOptionPane.showConfirmDialog(this,
                i18n.t("data.restore.confirm"),
                i18n.t("data.restore.button"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        if (choice != JOptionPane.YES_OPTION) {
            return;
        }
        inboxStatusLabel.setText(i18n.t("data.restore.running"));
        SwingWorker<Void, Void> worker = new SwingWorker<>() {
            @Override protected Void doInBackground() throws Exception {
                store.restoreBackup(chooser.getSelectedFile().toPath());
                return null;
            }
            @Override protected void done() {
                try {
                    get();
                    AppLogger.warn("Restore completed.");
                    inboxStatusLabel.setText(i18n.t("data.restore.done"));
                    // Recreates every panel so they all load the restored store contents.
                    rebuildTabs();
                    JOptionPane.showMessageDialog(SyviRaFrame.this,
                            i18n.t("data.restore.done"),
                            i18n.t("data.restore.button"),
                            JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception ex) {
                    AppLogger.error("Restore failed", ex);
                    inboxStatusLabel.setText("");
                    JOptionPane.showMessageDialog(SyviRaFrame.this,
                            i18n.t("data.restore.failed") + "\n" + rootMessage(ex),
                            i18n.t("data.restore.button"),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        worker.execute();
    }

    /**
     * Asked at most once. The flag is saved whatever the answer, including a closed dialog. When
     * shortcuts are unavailable, the method returns before setting the flag, so the question can
     * come back on a later start.
     */
    private void maybeAskCreateDesktopShortcut() {
        if (store.settings.desktopShortcutPrompted) return;
        if (!WindowsShortcut.isAvailable()) return;
        int choice = JOptionPane.showConfirmDialog(
                this,
                i18n.t("shortcut.create.message"),
                i18n.t("shortcut.create.title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        store.settings.desktopShortcutPrompted = true;
        store.saveAll();
        if (choice == JOptionPane.YES_OPTION) {
            AppLogger.info("User accepted desktop shortcut creation.");
            createDesktopShortcutInBackground();
        }
    }

    /**
     * Creates the shortcut off the event thread and reports the resulting path, or the deepest
     * cause message on failure.
     */
    private void createDesktopShortcutInBackground() {
        inboxStatusLabel.setText(i18n.t("shortcut.creating"));
        SwingWorker<Path, Void> worker = new SwingWorker<>() {
            @Override protected Path doInBackground() throws Exception {
                return WindowsShortcut.createDesktopShortcut();
            }
            @Override protected void done() {
                try {
                    Path shortcut = get();
                    AppLogger.info("Desktop shortcut created: " + shortcut);
                    inboxStatusLabel.setText(i18n.t("shortcut.created"));
                    JOptionPane.showMessageDialog(SyviRaFrame.this,
                            i18n.t("shortcut.created") + "\n" + shortcut,
                            i18n.t("shortcut.create.title"),
                            JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception ex) {
                    AppLogger.error("Desktop shortcut creation failed", ex);
                    inboxStatusLabel.setText("");
                    JOptionPane.showMessageDialog(SyviRaFrame.this,
                            i18n.t("shortcut.failed") + "\n" + rootMessage(ex),
                            i18n.t("shortcut.create.title"),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        worker.execute();
    }

    /**
     * The button is disabled so checks cannot overlap. done re-enables it first, on success and on
     * failure alike.
     */
    private void checkAppUpdate(JButton updateBtn) {
        AppLogger.info("App update check requested.");
        updateBtn.setEnabled(false);
        inboxStatusLabel.setText(i18n.t("app.update.checking"));
        SwingWorker<AppUpdater.ReleaseInfo, Void> worker = new SwingWorker<>() {
            @Override protected AppUpdater.ReleaseInfo doInBackground() throws Exception {
                return AppUpdater.checkLatest();
            }
            @Override protected void done() {
                updateBtn.setEnabled(true);
                try {
                    AppUpdater.ReleaseInfo release = get();
                    AppLogger.info("App update check result: " + release.tagName() + " available=" + release.updateAvailable());
                    if (!release.updateAvailable()) {
                        inboxStatusLabel.setText(i18n.t("app.update.none"));
                        JOptionPane.showMessageDialog(
                                SyviRaFrame.this,
                                i18n.t("app.update.none") + "\n" + i18n.t("app.update.current").replace("{0}", AppUpdater.CURRENT_VERSION),
                                i18n.t("app.update.title"),
                                JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                    // The "checking" text stays on the label until the user answers. A No answer
                    // clears it in askDownloadAppUpdate.
                    askDownloadAppUpdate(release);
                } catch (Exception ex) {
                    AppLogger.error("App update check failed", ex);
                    inboxStatusLabel.setText("");
                    JOptionPane.showMessageDialog(
                            SyviRaFrame.this,
                            i18n.t("app.update.failed") + "\n" + i18n.t("app.update.failed.detail"),
                            i18n.t("app.update.title"),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        worker.execute();
    }

    /**
     * Fills {0} with the running version and {1} with the release tag, then downloads only on Yes.
     */
    private void askDownloadAppUpdate(AppUpdater.ReleaseInfo release) {
        String message = i18n.t("app.update.available")
                .replace("{0}", AppUpdater.CURRENT_VERSION)
                .replace("{1}", release.tagName());
        int choice = JOptionPane.showConfirmDialog(
                this,
                message,
                i18n.t("app.update.title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        if (choice == JOptionPane.YES_OPTION) {
            downloadAppUpdate(release);
        } else {
            inboxStatusLabel.setText("");
        }
    }

    private void downloadAppUpdate(AppUpdater.ReleaseInfo release) {
        AppLogger.info("Downloading app update: " + release.tagName());
        inboxStatusLabel.setText(i18n.t("app.update.downloading"));
        SwingWorker<AppUpdater.DownloadResult, Void> worker = new SwingWorker<>() {
            @Override protected AppUpdater.DownloadResult doInBackground() throws Exception {
                // The target folder sits under the user's Downloads directory.
                Path targetDir = Path.of(System.getProperty("user.home"), "Downloads", "Invoice-Forge-Updates");
                return AppUpdater.downloadPreferredAsset(release, targetDir);
            }
            @Override protected void done() {
                try {
                    AppUpdater.DownloadResult result = get();
                    AppLogger.info("App update downloaded: " + result.file());
                    inboxStatusLabel.setText(i18n.t("app.update.downloaded"));
                    JOptionPane.showMessageDialog(
                            SyviRaFrame.this,
                            i18n.t("app.update.downloaded") + "\n" + result.file(),
                            i18n.t("app.update.title"),
                            JOptionPane.INFORMATION_MESSAGE);
                    // Runs after the message dialog is closed and opens the folder containing the
                    // downloaded file.
                    openFolder(result.file().getParent());
                } catch (Exception ex) {
                    AppLogger.error("App update download failed", ex);
                    inboxStatusLabel.setText("");
                    JOptionPane.showMessageDialog(
                            SyviRaFrame.this,
                            i18n.t("app.update.failed") + "\n" + i18n.t("app.update.failed.detail"),
                            i18n.t("app.update.title"),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        worker.execute();
    }

    /**
     * Failures here are only logged; the user sees no message.
     */
    private void openFolder(Path folder) {
        try {
            if (java.awt.Desktop.isDesktopSupported()) {
                java.awt.Desktop.getDesktop().open(folder.toFile());
            }
        } catch (Exception ignored) {
            AppLogger.warn("Could not open folder: " + folder);
        }
    }

    /**
     * Two exclusive paths. A missing validator leads to an install offer, unless the user chose
     * "never" before. An installed validator leads to the daily update check.
     */
    private void runValidatorStartupAssistant() {
        if (!KositValidator.isAvailable()) {
            if (store.settings.askInstallValidator) {
                askInstallValidator();
            }
            return;
        }
        maybeCheckValidatorUpdates();
    }

    /**
     * Install runs a first-time install. "Later" saves nothing, so the question returns next
     * start, and closing the dialog (−1) behaves the same. "Never" (index 2) turns the prompt off
     * for good.
     */
    private void askInstallValidator() {
        Object[] options = {
                i18n.t("validator.start.install"),
                i18n.t("validator.start.later"),
                i18n.t("validator.start.never")
        };
        int choice = JOptionPane.showOptionDialog(
                this,
                i18n.t("validator.start.message"),
                i18n.t("validator.start.title"),
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[0]);
        if (choice == 0) {
            installValidatorInBackground(true);
        } else if (choice == 2) {
            store.settings.askInstallValidator = false;
            store.saveAll();
        }
    }

    /**
     * Runs at most once per calendar day by comparing ISO date strings. The date is saved before
     * the check starts, so a failed check is not retried on the same day.
     */
    private void maybeCheckValidatorUpdates() {
        if (!store.settings.checkValidatorUpdates) return;
        String today = LocalDate.now().toString();
        if (today.equals(store.settings.validatorLastUpdateCheck)) return;
        store.settings.validatorLastUpdateCheck = today;
        store.saveAll();

        SwingWorker<KositValidatorInstaller.UpdateInfo, Void> worker = new SwingWorker<>() {
            @Override protected KositValidatorInstaller.UpdateInfo doInBackground() throws Exception {
                return KositValidatorInstaller.checkForUpdates();
            }
            @Override protected void done() {
                try {
                    KositValidatorInstaller.UpdateInfo info = get();
                    if (info.updateAvailable()) {
                        askUpdateValidator(info);
                    }
                } catch (Exception ignored) {
                    // Startup updates are best-effort.
                }
            }
        };
        worker.execute();
    }

    /**
     * Shows the validator and configuration tags offered by the update check, and installs only on
     * Yes.
     */
    private void askUpdateValidator(KositValidatorInstaller.UpdateInfo info) {
        int choice = JOptionPane.showConfirmDialog(
                this,
                i18n.t("validator.update.message") + "\nKoSIT: " + info.validatorTag() + "\nXRechnung: " + info.configurationTag(),
                i18n.t("validator.update.title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        if (choice == JOptionPane.YES_OPTION) {
            AppLogger.info("User accepted validator update/install.");
            installValidatorInBackground(false);
        }
    }

    /**
     * firstInstall only chooses the title of the success dialog. On success, the saved versions
     * come from installer constants rather than from the result, and further install prompts are
     * turned off.
     */
    private void installValidatorInBackground(boolean firstInstall) {
        inboxStatusLabel.setText(i18n.t("validator.installing"));
        SwingWorker<KositValidatorInstaller.InstallResult, Void> worker = new SwingWorker<>() {
            @Override protected KositValidatorInstaller.InstallResult doInBackground() throws Exception {
                return KositValidatorInstaller.installOrUpdate();
            }
            @Override protected void done() {
                try {
                    KositValidatorInstaller.InstallResult result = get();
                    AppLogger.info("Validator install/update completed: " + result.installDir());
                    store.settings.validatorVersion = KositValidatorInstaller.VALIDATOR_VERSION;
                    store.settings.validatorConfigVersion = KositValidatorInstaller.XRECHNUNG_CONFIG_VERSION + " " + KositValidatorInstaller.XRECHNUNG_CONFIG_DATE;
                    store.settings.askInstallValidator = false;
                    store.saveAll();
                    inboxStatusLabel.setText(result.message());
                    JOptionPane.showMessageDialog(
                            SyviRaFrame.this,
                            result.message(),
                            firstInstall ? i18n.t("validator.install.done") : i18n.t("validator.update.done"),
                            JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception ex) {
                    AppLogger.error("Validator install/update failed", ex);
                    inboxStatusLabel.setText("");
                    JOptionPane.showMessageDialog(
                            SyviRaFrame.this,
                            i18n.t("validator.install.failed") + "\n" + i18n.t("validator.install.failed.detail"),
                            i18n.t("validator.install.failed"),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        worker.execute();
    }

    /**
     * SwingWorker.get wraps failures, so this walks to the deepest cause. When that cause has no
     * message, toString is used instead, for example the bare class name of an exception created
     * without text.
     */
    private static String rootMessage(Exception ex) {
        Throwable t = ex;
        while (t.getCause() != null) t = t.getCause();
        return t.getMessage() == null ? t.toString() : t.getMessage();
    }

    /**
     * Discards all panels and builds new ones over the same store and i18n. The add order below
     * fixes the indexes used by applyTabTitles, onInboxItemDetected (10) and openItemInEditor (4).
     * Most panels get refreshAll as their change callback, while DataSecurityPanel gets a full
     * rebuild.
     */
    private void rebuildTabs() {
        tabs.removeAll();

        dashboardPanel  = new DashboardPanel(store, i18n);
        businessPanel   = new BusinessPanel(store, i18n, this::refreshAll);
        customerPanel   = new CustomerPanel(store, i18n, this::refreshAll);
        catalogPanel    = new CatalogPanel(store, i18n, this::refreshAll);
        documentPanel   = new DocumentPanel(store, i18n, this::refreshAll);
        messagesPanel   = new MessagesPanel(store, i18n, this::refreshAll);
        reportsPanel    = new ReportsPanel(store, i18n, this::openReportRow);
        dataSecurityPanel = new DataSecurityPanel(store, i18n, this::rebuildTabs);
        offerPanel = new OfferPanel(store, i18n, this::refreshAll);
        deliveryNotesPanel = new DeliveryNotesPanel(store, i18n);
        inboxPanel = new InboxPanel(store, i18n, this::openItemInEditor);
        // A rebuilt inbox tab keeps the running watcher; on the first build it is not started yet.
        inboxPanel.setWatcher(inboxWatcher);
        // The lambda reads the reportsPanel field when it runs, so archiving an item reloads the
        // archive panel that is current at that time.
        inboxPanel.setOnArchived(() -> reportsPanel.reload());

        // Tabs start with empty titles; applyTabTitles fills them in by index.
        tabs.addTab("", dashboardPanel);
        tabs.addTab("", businessPanel);
        tabs.addTab("", customerPanel);
        tabs.addTab("", catalogPanel);
        tabs.addTab("", documentPanel);
        tabs.addTab("", messagesPanel);
        tabs.addTab("", reportsPanel);
        tabs.addTab("", dataSecurityPanel);
        tabs.addTab("", offerPanel);
        tabs.addTab("", deliveryNotesPanel);
        tabs.addTab("", inboxPanel);

        applyTabTitles();
    }

    /**
     * Skipped once completed. When business profiles already exist, the wizard is marked completed
     * and saved without being shown.
     */
    private void maybeRunSetupWizard() {
        if (store.settings.setupWizardCompleted) return;
        if (!store.businessProfiles.isEmpty()) {
            store.settings.setupWizardCompleted = true;
            store.saveAll();
            return;
        }
        SetupWizardDialog dialog = new SetupWizardDialog(this, store, i18n, this::refreshAll);
        dialog.setVisible(true);
    }

    /**
     * The indexes must match the add order in rebuildTabs. The closing refreshAll means every
     * rebuild also loads data into all new panels.
     */
    private void applyTabTitles() {
        tabs.setTitleAt(0,  i18n.t("tab.dashboard"));
        tabs.setTitleAt(1,  i18n.t("tab.business"));
        tabs.setTitleAt(2,  i18n.t("tab.customers"));
        tabs.setTitleAt(3,  i18n.t("tab.catalog"));
        tabs.setTitleAt(4,  i18n.t("tab.documents"));
        tabs.setTitleAt(5,  i18n.t("tab.messages"));
        tabs.setTitleAt(6,  i18n.t("tab.archive"));
        tabs.setTitleAt(7,  i18n.t("tab.data.security"));
        tabs.setTitleAt(8,  i18n.t("tab.offers"));
        tabs.setTitleAt(9,  i18n.t("tab.deliverynotes"));
        tabs.setTitleAt(10, i18n.t("tab.inbox"));
        refreshAll();
    }

    /**
     * The common change callback. Any panel that reports a change makes all eleven panels reload
     * from the store.
     */
    private void refreshAll() {
        dashboardPanel.reload();
        businessPanel.reload();
        customerPanel.reload();
        catalogPanel.reload();
        documentPanel.reload();
        messagesPanel.reload();
        reportsPanel.reload();
        dataSecurityPanel.reload();
        offerPanel.reload();
        deliveryNotesPanel.reload();
        inboxPanel.reload();
    }

    /** Opens a parsed InvoiceDocument from the inbox in the document editor tab. */
    private void openItemInEditor(InboxItem item) {
        // Items without a parsed document are ignored silently.
        if (item.parsedDoc == null) return;
        tabs.setSelectedIndex(4); // Documents tab
        documentPanel.openImportedDocument(item.parsedDoc);
    }

    /**
     * Öffnet den gewählten Archiv-Eintrag als Vorschau-Dialog.
     * Für ausgehende Rechnungen wird das Original-Dokument, für eingehende
     * Rechnungen ein frisch aus der gespeicherten Datei importiertes Dokument verwendet.
     */
    private void openReportRow(ReportsPanel.Row row) {
        InvoiceDocument doc = null;
        // Outgoing rows are matched by document number, and the first match wins if numbers
        // repeat.
        if (row.dir() == ReportsPanel.Dir.OUT) {
            // Ausgehende Rechnung: das Original-Dokument per Nummer suchen
            doc = store.documents.stream()
                    .filter(d -> d.number.equals(row.number()))
                    .findFirst().orElse(null);
            if (doc == null) {
                JOptionPane.showMessageDialog(this,
                        "Dokument '" + row.number() + "' nicht mehr gefunden.",
                        "Dokument öffnen", JOptionPane.WARNING_MESSAGE);
                return;
            }
        } else {
            // Eingehende Rechnung: Datei erneut importieren, um strukturierte Daten zu bekommen
            String path = row.filePath();
            if (path == null || path.isBlank()) {
                JOptionPane.showMessageDialog(this,
                        "Kein Dateipfad für '" + row.number() + "' gespeichert.",
                        "Dokument öffnen", JOptionPane.WARNING_MESSAGE);
                return;
            }
            Path file = Path.of(path);
            // Returns false both for a missing path and for a directory.
            if (!java.nio.file.Files.isRegularFile(file)) {
                JOptionPane.showMessageDialog(this,
                        "Datei nicht gefunden:\n" + path,
                        "Dokument öffnen", JOptionPane.WARNING_MESSAGE);
                return;
            }
            try {
                // Parsing failures are shown with the exception's own message, without unwrapping
                // causes.
                doc = com.syvira.export.ZUGFeRDInvoiceImporter.importFile(file);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this,
                        "Datei konnte nicht geöffnet werden:\n" + ex.getMessage(),
                        "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        // Both outgoing and incoming rows end in the same preview dialog.
        new DocumentPreviewDialog(this, store, i18n, doc).setVisible(true);
    }
}
