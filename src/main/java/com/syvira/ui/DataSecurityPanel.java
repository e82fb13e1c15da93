/*
 * Offers six data tools as cards in a two-column grid: backup, restore, invoice ZIP export, audit
 * log check and opening the data folder or log file. Backup, export and restore pick a target or
 * file with a chooser, run the store call on a SwingWorker background thread, and report the
 * result in the status label and a dialog from done on the event thread. The audit check and the
 * open actions run directly on the event thread. Failures are logged and shown through
 * showFailure, which reports the deepest cause message.
 */
package com.syvira.ui;

import com.syvira.i18n.I18n;
import com.syvira.store.AppStore;
import com.syvira.util.AppLogger;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.GridLayout;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

public class DataSecurityPanel extends BasePanel {
    /**
     * Called only after a restore completes without an exception, so the caller can reload data
     * that the restore replaced.
     */
    private final Runnable onRestore;
    /**
     * Shared by all actions; a running message is set before background work and replaced with the
     * done text or cleared on failure.
     */
    private final JLabel statusLabel = new JLabel();

    public DataSecurityPanel(AppStore store, I18n i18n, Runnable onRestore) {
        super(store, i18n);
        this.onRestore = onRestore;
        build();
    }

    @Override
    public void reload() {
        // Buttons call file actions directly; no table to refresh.
    }

    private void build() {
        add(section("data.security.title", "data.security.intro"), BorderLayout.NORTH);

        // Zero rows with two columns lets the grid add as many rows as the six cards need, three
        // here.
        JPanel grid = new JPanel(new GridLayout(0, 2, 12, 12));
        grid.setOpaque(false);
        grid.setBorder(new EmptyBorder(12, 0, 12, 0));
        grid.add(toolCard("data.backup.button", "data.backup.help", this::createBackup, true));
        grid.add(toolCard("data.restore.button", "data.restore.help", this::restoreBackup, false));
        grid.add(toolCard("data.invoices.export.button", "data.invoices.export.help", this::exportInvoicesZip, true));
        grid.add(toolCard("data.audit.verify.button", "data.audit.verify.help", this::verifyAuditLog, false));
        grid.add(toolCard("data.folder.open.button", "data.folder.open.help", () -> openPath(store.baseDir()), false));
        grid.add(toolCard("data.log.open.button", "data.log.open.help", () -> openPath(AppLogger.logFile()), false));

        statusLabel.setForeground(Theme.COLOR_ACCENT);
        statusLabel.setBorder(new EmptyBorder(8, 0, 0, 0));

        JPanel center = BusinessPanel.centerPanel();
        center.add(grid, BorderLayout.NORTH);
        center.add(statusLabel, BorderLayout.SOUTH);
        add(center, BorderLayout.CENTER);
    }

    private JPanel toolCard(String titleKey, String helpKey, Runnable action, boolean primary) {
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setOpaque(true);
        panel.setBackground(Theme.COLOR_SURFACE);
        panel.setBorder(new EmptyBorder(14, 14, 14, 14));
        JLabel title = new JLabel(i18n.t(titleKey));
        title.setFont(Theme.bold(15f));
        JTextArea help = new JTextArea(i18n.t(helpKey));
        help.setEditable(false);
        help.setLineWrap(true);
        help.setWrapStyleWord(true);
        help.setOpaque(false);
        help.setForeground(Theme.COLOR_MUTED);
        // The button reuses the title key, so its label matches the card heading.
        JButton btn = new JButton(i18n.t(titleKey));
        if (primary) {
            // Only has an effect when the installed look-and-feel reads this client property.
            btn.putClientProperty("JButton.buttonType", "primary");
        }
        btn.addActionListener(e -> action.run());
        panel.add(title, BorderLayout.NORTH);
        panel.add(help, BorderLayout.CENTER);
        panel.add(btn, BorderLayout.SOUTH);
        return panel;
    }

    private void createBackup() {
        AppLogger.info("Backup requested from Data & Security tab.");
        JFileChooser chooser = directoryChooser("data.backup.choose");
        // The chooser only selects a directory; the store decides the file name and returns the
        // path shown in the success dialog.
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        runPathWorker("data.backup.running", "data.backup.done", "data.backup.failed",
                () -> store.createBackup(chooser.getSelectedFile().toPath()));
    }

    private void exportInvoicesZip() {
        AppLogger.info("Invoice ZIP export requested.");
        JFileChooser chooser = directoryChooser("data.invoices.export.choose");
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        runPathWorker("data.invoices.export.running", "data.invoices.export.done", "data.invoices.export.failed",
                () -> store.exportInvoicesZip(chooser.getSelectedFile().toPath()));
    }

    private void restoreBackup() {
        AppLogger.warn("Restore requested from Data & Security tab.");
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setDialogTitle(i18n.t("data.restore.choose"));
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // Asked only after a file is chosen; cancelling either dialog leaves data untouched and
        // the status label unchanged.
        int choice = JOptionPane.showConfirmDialog(this, i18n.t("data.restore.confirm"),
                i18n.t("data.restore.button"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (choice != JOptionPane.YES_OPTION) {
            return;
        }
        statusLabel.setText(i18n.t("data.restore.running"));
        SwingWorker<Void, Void> worker = new SwingWorker<>() {
            @Override
            protected Void doInBackground() throws Exception {
                store.restoreBackup(chooser.getSelectedFile().toPath());
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    statusLabel.setText(i18n.t("data.restore.done"));
                    // Runs before the confirmation dialog, so the other views are refreshed by the
                    // time the user sees the message.
                    onRestore.run();
                    JOptionPane.showMessageDialog(DataSecurityPanel.this, i18n.t("data.restore.done"),
                            i18n.t("data.restore.button"), JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception ex) {
                    showFailure("data.restore.failed", ex);
                }
            }
        };
        worker.execute();
    }

    private void verifyAuditLog() {
        try {
            // Runs on the event thread, so the window does not respond until the check returns.
            String status = store.verifyAuditIntegrity();
            statusLabel.setText(status);
            JOptionPane.showMessageDialog(this, status, i18n.t("data.audit.verify.button"),
                    JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            showFailure("data.audit.verify.failed", ex);
        }
    }

    private void openPath(Path path) {
        try {
            // When the desktop is not supported nothing opens and no message is shown.
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(path.toFile());
            }
        } catch (Exception ex) {
            showFailure("data.open.failed", ex);
        }
    }

    private JFileChooser directoryChooser(String titleKey) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(i18n.t(titleKey));
        return chooser;
    }

    /**
     * Holds the shared flow for actions that produce a file: status text first, then the supplier
     * off the event thread, then a dialog naming the returned path or a failure report.
     */
    private void runPathWorker(String runningKey, String doneKey, String failedKey, CheckedPathSupplier supplier) {
        statusLabel.setText(i18n.t(runningKey));
        SwingWorker<Path, Void> worker = new SwingWorker<>() {
            @Override
            protected Path doInBackground() throws Exception {
                return supplier.get();
            }

            @Override
            protected void done() {
                try {
                    Path file = get();
                    statusLabel.setText(i18n.t(doneKey));
                    JOptionPane.showMessageDialog(DataSecurityPanel.this, i18n.t(doneKey) + "\n" + file,
                            i18n.t(doneKey), JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception ex) {
                    showFailure(failedKey, ex);
                }
            }
        };
        worker.execute();
    }

    private void showFailure(String key, Exception ex) {
        AppLogger.error(i18n.t(key), ex);
        // Clears the running text so a failed action does not keep showing its progress message.
        statusLabel.setText("");
        JOptionPane.showMessageDialog(this, i18n.t(key) + "\n" + rootMessage(ex),
                i18n.t(key), JOptionPane.ERROR_MESSAGE);
    }

    private static String rootMessage(Exception ex) {
        // Follows the cause chain to its end, e.g. an ExecutionException wrapping an IOException
        // with message "Disk full" yields "Disk full".
        Throwable t = ex;
        while (t.getCause() != null) {
            t = t.getCause();
        }
        // Falls back to toString, which at least names the exception class, when the deepest cause
        // has no message.
        return t.getMessage() == null ? t.toString() : t.getMessage();
    }

    @FunctionalInterface
    private interface CheckedPathSupplier {
        Path get() throws Exception;
    }
}
